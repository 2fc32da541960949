/*
 * Returns a KJBitmap.Builder preset with the view, the image URL and image_default as both the
 * loading and the error image; the caller completes the builder.
 */
package cn.dordator.news.common;

import android.view.View;

import cn.dordator.news.R;

import org.kymjs.kjframe.KJBitmap;

public class KJBitmapBuilder {
    private static KJBitmap.Builder createDefaultBuilder(View view, String url) {
        return new KJBitmap.Builder().view(view).loadBitmapRes(R.drawable.image_default).errorBitmapRes(R.drawable.image_default).imageUrl(url);
    }

    public static KJBitmap.Builder createBuilder(View view, String url) {
        return new KJBitmap.Builder().view(view).loadBitmapRes(R.drawable.image_default).errorBitmapRes(R.drawable.image_default).imageUrl(url);
    }
}
