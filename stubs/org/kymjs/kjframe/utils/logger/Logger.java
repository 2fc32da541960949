/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.utils.logger;

import android.util.Log;

/** Logs under a tag chosen per call: {@code Logger.t(tag).e(throwable, message)}. */
public final class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger t(String tag) {
        return new Logger(tag);
    }

    public void e(Throwable throwable, String message) {
        Log.e(tag, message, throwable);
    }
}
