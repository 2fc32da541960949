/*
 * Produces a blurred, optionally tinted copy of a view's current picture and shows it on another
 * view. with starts a builder whose color and async settings are read later, when Capture.into
 * runs. capture draws the view into a bitmap one eighth of its size. into blurs that bitmap in
 * place with two box-blur passes and shows it, either directly or through an AsyncTask that blurs
 * off the main thread and shows the result back on it.
 */
package cn.dordator.news.widget.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

/**
 * 把一个 View 当前的画面截下来，缩小后做模糊，叠一层颜色，再显示到目标 View 上：
 * Blurry.with(context).color(..).async().capture(view).into(target)。
 */
public class Blurry {

    /** 截图先缩小的倍数，缩小后再模糊既快又更糊 */
    private static final int SAMPLING = 8;
    /** 盒式模糊半径（缩小后的像素） */
    private static final int RADIUS = 3;

    private final Context context;
    /**
     * Zero means no tint is drawn.
     */
    private int color;
    private boolean async;

    private Blurry(Context context) {
        this.context = context;
    }

    public static Blurry with(Context context) {
        return new Blurry(context);
    }

    /**
     * 模糊后叠加的颜色（带透明度）。
     */
    public Blurry color(int color) {
        this.color = color;
        return this;
    }

    /**
     * 在后台线程做模糊，结果回到主线程再显示。
     */
    public Blurry async() {
        async = true;
        return this;
    }

    /**
     * 截下 view 当前的画面。view 还没有尺寸时截不到，into 什么也不做。
     */
    public Capture capture(View view) {
        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            // A 720 by 1280 view becomes 90 by 160; Math.max keeps a view under 8 px wide at one
            // pixel instead of a zero size, which createBitmap rejects.
            bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth() / SAMPLING),
                    Math.max(1, view.getHeight() / SAMPLING), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas lets the view draw at full size while landing in the small
            // bitmap.
            canvas.scale(1f / SAMPLING, 1f / SAMPLING);
            view.draw(canvas);
        }
        return new Capture(bitmap);
    }

    /**
     * 截下来的画面，into 时模糊并显示。
     */
    public class Capture {

        private final Bitmap bitmap;

        private Capture(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * 显示到 target：ImageView 换成模糊图，其他 View 作为背景。
         */
        public void into(final View target) {
            // Null when the view had no size at capture time.
            if (bitmap == null) {
                return;
            }
            // color and async come from the enclosing Blurry at this moment, so settings changed
            // after capture still apply.
            if (!async) {
                show(target, blur(bitmap, color));
                return;
            }
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return blur(bitmap, color);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // onPostExecute runs on the main thread, where views may be changed.
                    show(target, result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void show(View target, Bitmap blurred) {
            Drawable drawable = new BitmapDrawable(context.getResources(), blurred);
            if (target instanceof ImageView) {
                ((ImageView) target).setImageDrawable(drawable);
            } else {
                target.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * 横竖各做一遍盒式模糊，再叠上颜色。bitmap 本身被改写并返回。
     */
    private static Bitmap blur(Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // The first pass reads pixels into buffer along rows, and the second reads buffer back
        // into pixels along columns, so the result ends up in pixels.
        boxBlur(pixels, buffer, width, height, true);
        boxBlur(buffer, pixels, width, height, false);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (color != 0) {
            // drawColor paints over the blurred pixels, so a translucent color tints them rather
            // than replacing them.
            new Canvas(bitmap).drawColor(color);
        }
        return bitmap;
    }

    /**
     * 一维盒式模糊：每个像素取同一行（horizontal）或同一列上前后 RADIUS 个像素的平均。
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is cut at the edges: with RADIUS 3 the first pixel averages 4 pixels,
                // and a middle one averages 7.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int pixel = in[horizontal ? line * width + k : k * width + line];
                    // The unsigned shift keeps alpha in 0..255 even when its top bit makes the int
                    // negative.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                // Integer division drops fractions, so red values 10, 11 and 11 average to 10.
                out[horizontal ? line * width + i : i * width + line] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
