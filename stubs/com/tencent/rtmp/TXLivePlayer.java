/*
 * Stand-in for the Tencent LiteAV live player (com.tencent.rtmp), which no registry serves: a plain
 * stand-in; it plays nothing and reports no events.
 */
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

/** A live stream player. It keeps its settings and plays nothing: startPlay answers -1. */
public class TXLivePlayer {

    private TXCloudVideoView playerView;
    private TXLivePlayConfig config;
    private ITXLivePlayListener playListener;
    private int renderMode;
    private boolean hardwareDecode;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setConfig(TXLivePlayConfig config) {
        this.config = config;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public boolean enableHardwareDecode(boolean enable) {
        hardwareDecode = enable;
        return false;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        playListener = listener;
    }

    /** Starts playing the URL as the given stream type; returns 0 when started, -1 when not. */
    public int startPlay(String playUrl, int playType) {
        return -1;
    }

    /** Stops playing; clearLastFrame empties the view. */
    public int stopPlay(boolean clearLastFrame) {
        if (clearLastFrame && playerView != null) {
            playerView.removeAllViews();
        }
        return 0;
    }
}
