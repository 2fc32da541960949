/*
 * Stand-in for the Tencent GDT ads SDK (com.qq.e.ads), which no registry serves: a plain stand-in;
 * it shows nothing and reports that no ad came.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A banner ad slot. It stays empty: each loadAD() answers onNoAD on the main thread. */
public class BannerView extends FrameLayout {

    private static final int ERROR_NO_AD = 5004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AbstractBannerADListener listener;
    private int refreshSeconds;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    /** Seconds between reloads; no ad ever comes to reload. */
    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        final AbstractBannerADListener target = listener;
        if (target == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onNoAD(ERROR_NO_AD);
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
