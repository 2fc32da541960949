/*
 * Stand-in for the Tencent LiteAV live player (com.tencent.rtmp), which no registry serves: a plain
 * stand-in; it plays nothing and reports no events.
 */
package com.tencent.rtmp;

import android.os.Bundle;

/** Told the events and the network figures of a {@link TXLivePlayer}. */
public interface ITXLivePlayListener {

    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
