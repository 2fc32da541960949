/*
 * Stand-in for the Youku player SDK (com.youku), which no registry serves: a plain stand-in; it
 * plays and downloads nothing.
 */
package com.youku.player.base;

/** Plays videos by id; this one plays nothing. */
public class YoukuPlayer {

    YoukuPlayer() {
    }

    public void playVideo(String vid) {
    }

    public void playLocalVideo(String vid) {
    }
}
