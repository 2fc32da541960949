/*
 * Parameterless success callback; VoteManager calls it after a vote is accepted.
 */
package cn.dordator.news.datamanage;

public interface OnSuccessHandler {
    void onSuccess();
}
