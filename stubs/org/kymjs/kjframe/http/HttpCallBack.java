/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.http;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Receives the outcome of one request on the main thread, in the order onPreStart, then onLoading
 * (downloads), then onSuccess or onFailure, then onFinish.
 */
public abstract class HttpCallBack {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Before the request is sent. */
    public void onPreStart() {
    }

    /** The response body as UTF-8 text. */
    public void onSuccess(String t) {
    }

    /** The response headers and body; passes the body on to {@link #onSuccess(String)}. */
    public void onSuccess(Map<String, String> headers, byte[] t) {
        onSuccess(new String(t, UTF_8));
    }

    /** errorNo is the HTTP status, or -1 when no answer came. */
    public void onFailure(int errorNo, String strMsg) {
    }

    /** Download progress: count is the whole length (-1 when unknown), current the bytes so far. */
    public void onLoading(long count, long current) {
    }

    /** After onSuccess or onFailure. */
    public void onFinish() {
    }
}
