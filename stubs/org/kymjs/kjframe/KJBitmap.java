/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe;

import android.view.View;

/** Image loader; {@link Builder} collects what one image display needs. */
public class KJBitmap {

    /** The view, the image url and the resources shown while loading and on error. */
    public static class Builder {

        private View view;
        private String imageUrl;
        private int loadBitmapRes;
        private int errorBitmapRes;

        public Builder view(View view) {
            this.view = view;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder loadBitmapRes(int loadBitmapRes) {
            this.loadBitmapRes = loadBitmapRes;
            return this;
        }

        public Builder errorBitmapRes(int errorBitmapRes) {
            this.errorBitmapRes = errorBitmapRes;
            return this;
        }
    }
}
