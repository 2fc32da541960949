/*
 * Stand-in for the Tencent LiteAV live player (com.tencent.rtmp), which no registry serves: a plain
 * stand-in; it plays nothing and reports no events.
 */
package com.tencent.rtmp;

/** Buffering settings of a {@link TXLivePlayer}: cache time adjusted between a minimum and a maximum. */
public class TXLivePlayConfig {

    private boolean autoAdjustCacheTime;
    private float minAutoAdjustCacheTime;
    private float maxAutoAdjustCacheTime;

    public void setAutoAdjustCacheTime(boolean autoAdjust) {
        autoAdjustCacheTime = autoAdjust;
    }

    public void setMinAutoAdjustCacheTime(float seconds) {
        minAutoAdjustCacheTime = seconds;
    }

    public void setMaxAutoAdjustCacheTime(float seconds) {
        maxAutoAdjustCacheTime = seconds;
    }
}
