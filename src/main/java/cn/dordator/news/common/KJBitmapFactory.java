/*
 * Keeps one lazily created KJBitmap taken from Core.getKJBitmap and hands it out for the single
 * SIMPLE type.
 */
package cn.dordator.news.common;

import org.kymjs.kjframe.Core;
import org.kymjs.kjframe.KJBitmap;

public class KJBitmapFactory {
    /**
     * Null until the first getInstance call; after that, every call returns the same object.
     */
    private static KJBitmap instance;

    public static enum KJBitmapType {
        SIMPLE
    }

    private static KJBitmap getBitmap(KJBitmapType type) {
        KJBitmap httpInstance = null;
        switch (type) {
            case SIMPLE:
                httpInstance = getInstance();
                break;
            default:
                httpInstance = getInstance();
                break;
        }
        return httpInstance;
    }

    private static KJBitmap getInstance() {
        if (instance == null) {
            instance = Core.getKJBitmap();
        }
        return instance;
    }


}
