/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.http;

/** Settings shared by every KJHttp. */
public class HttpConfig {

    /** Connect and read timeout of each request, in milliseconds. */
    public static int TIMEOUT = 5000;

    /** Cache folder, relative to the storage root. */
    public static String CACHEPATH = "KJFrame/cache";
}
