/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in; no platform client is reached, so no share or sign-in completes.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Sign-in through the share platforms. No platform client counts as installed, and an
 * authorisation or profile request answers its listener on the main thread with onStart, then
 * onCancel.
 */
public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answerCancelled(platform, ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answerCancelled(platform, ACTION_GET_PROFILE, listener);
    }

    /** Results of platform screens; none is ever started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void answerCancelled(final SHARE_MEDIA platform, final int action,
            final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onCancel(platform, action);
            }
        });
    }
}
