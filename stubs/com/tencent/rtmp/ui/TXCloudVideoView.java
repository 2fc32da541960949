/*
 * Stand-in for the Tencent LiteAV live player (com.tencent.rtmp), which no registry serves: a plain
 * stand-in; it plays nothing and reports no events.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view a live player draws into; this one stays empty. */
public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Releases the view when its screen closes. */
    public void onDestroy() {
        removeAllViews();
    }
}
