/*
 * Stand-in for the Youku player SDK (com.youku), which no registry serves: a plain stand-in; it
 * plays and downloads nothing.
 */
package com.youku.player;

import com.youku.player.base.YoukuBasePlayerManager;

/** Player settings that apply while playing. */
public class ApiManager {

    private static final ApiManager INSTANCE = new ApiManager();

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    /** Switches the picture quality; returns 0 when the quality is not available, as here always. */
    public int changeVideoQuality(VideoQuality quality, YoukuBasePlayerManager manager) {
        return 0;
    }
}
