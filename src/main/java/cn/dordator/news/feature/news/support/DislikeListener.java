/*
 * Declares one no-argument callback, onDislike, for reporting a dislike.
 */
package cn.dordator.news.feature.news.support;

public interface DislikeListener {
    void onDislike();
}
