/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe;

/** The shared KJHttp and KJBitmap, made on first use. */
public final class Core {

    private static KJHttp kjHttp;
    private static KJBitmap kjBitmap;

    private Core() {
    }

    public static synchronized KJHttp getKJHttp() {
        if (kjHttp == null) {
            kjHttp = new KJHttp();
        }
        return kjHttp;
    }

    public static synchronized KJBitmap getKJBitmap() {
        if (kjBitmap == null) {
            kjBitmap = new KJBitmap();
        }
        return kjBitmap;
    }
}
