/*
 * Displays images into ImageViews through two loaders. The display methods funnel into
 * displayWithListener, which tints the view, tags it with the URL, gives the URL a scheme and
 * hands it to Universal Image Loader with shared options, while displayWithGlide passes the URL
 * straight to Glide. The options, built once in the static block, show no_img while loading and
 * for empty or failed loads, cache in memory and on disk and decode to RGB_565.
 */
package cn.dordator.news.common;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderUtil {
    private static DisplayImageOptions displayOptions = null;

    static {
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_img)
                .showImageForEmptyUri(R.drawable.no_img)
                .showImageOnFail(R.drawable.no_img).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE).considerExifParams(true).build();
    }

    public static void displayUrl(String url, ImageView imageView) {
        // Routes the URL through URLs.toCdnUrl first; displayImage skips that step.
        displaySized(URLs.toCdnUrl(url), imageView, 0, 0);
    }

    public static void displayImage(String url, ImageView imageView) {
        displaySized(url, imageView, 0, 0);
    }


    public static void displaySized(String url, final ImageView imageView, int height,
                                    int width) {
        displayWithListener(url, imageView, height, width, null);
    }

    public static void displayWithListener(String url, final ImageView imageView, int height,
                                           int width, ImageLoadingListener listener) {
        imageView.setColorFilter(
                AppContext.getInstance().getResources().getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY);
        // The tag is the URL as passed in, before the scheme step below, so it can differ from the
        // URL actually loaded.
        imageView.setTag(url);

        // Paths without a known scheme are treated as local files
        if (url.startsWith("http://") || url.startsWith("file:")
                || url.startsWith("https://")) {
        } else {
            if (url.startsWith("/")) {
                url = "file://" + url;
            } else {
                url = "file:///" + url;
            }
        }
        // With no caller listener, a default one shows noimg_small when loading starts; its other
        // callbacks do nothing.
        if (listener == null)
            listener = new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageResource(R.drawable.noimg_small);
                }
            };
        ImageLoader.getInstance().displayImage(url, imageView, displayOptions, listener);
    }

    public static void displayWithGlide(String url, ImageView imageView, RequestListener<String, GlideDrawable> listener) {
        imageView.setColorFilter(
                AppContext.getInstance().getResources().getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY);

        // Glide receives the URL unchanged, without CDN rewriting, scheme handling, the view tag
        // or the shared options; the listener is handed on as given.
        Glide.with(imageView.getContext()).load(url).listener(listener).into(imageView);
    }
}
