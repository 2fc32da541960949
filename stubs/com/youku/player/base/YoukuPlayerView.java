/*
 * Stand-in for the Youku player SDK (com.youku), which no registry serves: a plain stand-in; it
 * plays and downloads nothing.
 */
package com.youku.player.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The player's screen area. It takes the small-screen layout when initialized and tells the
 * manager that the player is ready.
 */
public class YoukuPlayerView extends FrameLayout {

    private LinearLayout.LayoutParams smallScreenLayoutParams;
    private LinearLayout.LayoutParams fullScreenLayoutParams;

    public YoukuPlayerView(Context context) {
        super(context);
    }

    public YoukuPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSmallScreenLayoutParams(LinearLayout.LayoutParams params) {
        smallScreenLayoutParams = params;
    }

    public void setFullScreenLayoutParams(LinearLayout.LayoutParams params) {
        fullScreenLayoutParams = params;
    }

    public void initialize(YoukuBasePlayerManager manager) {
        if (smallScreenLayoutParams != null) {
            setLayoutParams(smallScreenLayoutParams);
        }
        manager.onInitializationSuccess(new YoukuPlayer());
    }
}
