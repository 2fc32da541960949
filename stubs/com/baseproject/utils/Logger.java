/*
 * Stand-in for the Youku player SDK's logger (com.baseproject.utils), which no registry serves: the
 * member the app calls, written from its caller.
 */
package com.baseproject.utils;

import android.util.Log;

/** Debug logging through android.util.Log. */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
