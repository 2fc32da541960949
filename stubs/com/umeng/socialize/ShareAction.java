/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in; no platform client is reached. It records what each share would have sent, and a
 * share counts as done; no sign-in completes.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One share to one platform, built up with setPlatform, withText, withMedia and setCallback.
 * {@link #share()} records the share and answers the callback on the main thread with onStart,
 * then onResult.
 */
public class ShareAction {

    /** Every share asked for, oldest first: "platform | text | title | description | link". */
    public static final List<String> SHARED = new ArrayList<>();

    private SHARE_MEDIA platform;
    private String text;
    private BaseMediaObject media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        final UMShareListener listener = callback;
        final SHARE_MEDIA target = platform;
        synchronized (SHARED) {
            SHARED.add(platform + " | " + text + " | " + media);
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(target);
                listener.onResult(target);
            }
        });
    }
}
