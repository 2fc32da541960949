/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in; no platform client is reached, so no share completes, and a sign-in completes only
 * with an identity that a test's own call to setIdentity hands it.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in through the share platforms. A platform counts as installed only while a test has set
 * an identity for it; an authorisation or profile request then answers its listener on the main
 * thread with onStart, then onComplete with that identity, and otherwise with onStart, then
 * onCancel.
 */
public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;
    private static final Map<SHARE_MEDIA, Map<String, String>> identities = new HashMap<>();

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** The profile (openid, uid, screen_name, ...) that sign-in on the platform hands back; null for none. */
    public static synchronized void setIdentity(SHARE_MEDIA platform, Map<String, String> identity) {
        identities.put(platform, identity);
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        synchronized (UMShareAPI.class) {
            return identities.get(platform) != null;
        }
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_GET_PROFILE, listener);
    }

    /** Results of platform screens; none is ever started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void answer(final SHARE_MEDIA platform, final int action,
            final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final Map<String, String> identity;
        synchronized (UMShareAPI.class) {
            identity = identities.get(platform);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                if (identity != null) {
                    listener.onComplete(platform, action, new HashMap<>(identity));
                } else {
                    listener.onCancel(platform, action);
                }
            }
        });
    }
}
