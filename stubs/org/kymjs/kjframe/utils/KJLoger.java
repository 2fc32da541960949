/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.utils;

import android.util.Log;

/** Debug logging under the "kjframe" tag. */
public final class KJLoger {

    private static final String TAG = "kjframe";

    private KJLoger() {
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void state(String packName, String state) {
        Log.d(TAG, packName + ": " + state);
    }
}
