/*
 * Shows a local image in an ImageView. It uses the thumbnail file when that path is non-empty and
 * the file exists, and the original image otherwise. Each path is decoded once at a power-of-two
 * sample size and kept in an LRU cache of at most 64 bitmaps.
 */
package cn.dordator.news.ui.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.dordator.news.AppContext;

/**
 * 本地图片的缩略图缓存：按 size（dip）缩小解码，保存在内存中；有缩略图文件时用它，否则用原图。
 */
public class BitmapCache {
	private final int size;
	private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(64);

	public BitmapCache(int size) {
		this.size = size;
	}

	public void display(ImageView view, String thumbnailPath, String imagePath, Runnable done) {
		String path = !TextUtils.isEmpty(thumbnailPath) && new java.io.File(thumbnailPath).exists() ? thumbnailPath : imagePath;
		Bitmap bitmap = path == null ? null : bitmaps.get(path);
		if (bitmap == null && path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int target = (int) (size * AppContext.displayMetrics.density);
			options.inSampleSize = 1;
			// Example: size 100 at density 2 gives target 200. A 1600×1200 image goes from sample
			// 1 to 2 to 4 and stops, because 1200/8 is 150, below 200. It decodes at 400×300.
			while (options.outWidth / (options.inSampleSize * 2) >= target && options.outHeight / (options.inSampleSize * 2) >= target)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null)
				bitmaps.put(path, bitmap);
		}
		// A null bitmap, from a null path or a failed decode, clears the view; done runs right
		// away in every case.
		view.setImageBitmap(bitmap);
		if (done != null)
			done.run();
	}
}
