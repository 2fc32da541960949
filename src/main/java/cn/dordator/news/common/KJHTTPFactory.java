/*
 * Hands out cached KJHttp clients by type: SIMPLE reuses Core.getKJHttp and UPLOADIMG a separately
 * constructed KJHttp, each created on first request and kept in a static field. getHttp sends
 * every type to createHttp, which on creation builds a new HttpConfig, sets the static
 * HttpConfig.TIMEOUT and attaches the config.
 */
package cn.dordator.news.common;

import org.kymjs.kjframe.Core;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpConfig;

public class KJHTTPFactory {
    private static KJHttp simpleHttp;
    private static KJHttp uploadHttp;

    public static enum KJHttpType {
        SIMPLE, UPLOADIMG
    }

    public static KJHttp getHttp(KJHttpType type) {
        KJHttp httpInstance = null;
        switch (type) {
            case SIMPLE:
                httpInstance = createHttp(type);
                break;
            case UPLOADIMG:
                httpInstance = createHttp(type);
                break;
            default:
                httpInstance = createHttp(type);
                break;
        }
        return httpInstance;
    }

    private static KJHttp createHttp(KJHttpType type) {
        KJHttp simpleHttp = null;
        switch (type) {
            case SIMPLE:
                if (KJHTTPFactory.simpleHttp == null) {
                    KJHTTPFactory.simpleHttp = Core.getKJHttp();
                    HttpConfig config = new HttpConfig();
                    // Runs only when the client is first created: 30000 here for SIMPLE, 120000
                    // below for UPLOADIMG.
                    HttpConfig.TIMEOUT = 30000;
                    KJHTTPFactory.simpleHttp.setConfig(config);
                }
                simpleHttp = KJHTTPFactory.simpleHttp;

                break;
            case UPLOADIMG:
                if (uploadHttp == null) {
                    uploadHttp = new KJHttp();
                    HttpConfig config = new HttpConfig();
                    HttpConfig.TIMEOUT = 120000;
                    uploadHttp.setConfig(config);
                }
                simpleHttp = uploadHttp;
                break;
            default:
                simpleHttp = KJHTTPFactory.simpleHttp == null ? KJHTTPFactory.simpleHttp = new KJHttp() : KJHTTPFactory.simpleHttp;
                break;
        }
        return simpleHttp;
    }

}
