/*
 * Stand-in for the Umeng auto-update SDK (com.umeng.update), which no registry serves: a plain
 * stand-in; it asks no server and finds no new version.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Update checks. Each check answers the listener on the main thread with status 1 (no new
 * version), so no update dialog is ever due.
 */
public final class UmengUpdateAgent {

    private static final int STATUS_NO_UPDATE = 1;

    private static boolean updateOnlyWifi = true;
    private static boolean updateAutoPopup = true;
    private static UmengUpdateListener updateListener;

    private UmengUpdateAgent() {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void update(Context context) {
        final UmengUpdateListener listener = updateListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(STATUS_NO_UPDATE, null);
            }
        });
    }

    /** Shows the dialog for a found version; with no version ever found, there is nothing to show. */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
