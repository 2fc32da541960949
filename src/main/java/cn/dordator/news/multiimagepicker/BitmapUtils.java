/*
 * Decodes a local image in two passes: the first reads only its bounds to get the size, the second
 * does a subsampled decode.
 */
package cn.dordator.news.multiimagepicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 选图上传用的图片工具
 */
public class BitmapUtils {

	/** 压缩后图片宽高的上限（像素） */
	private static final int MAX_SIZE = 1000;

	/**
	 * 读取本地图片，按 2 的倍数缩小到宽高都不超过 {@link #MAX_SIZE}
	 */
	public static Bitmap compressImage(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int sampleSize = 1;
		// Doubles until both sides fit; e.g. for 3000x2000, 3000/2 = 1500 is too large, then
		// 3000/4 = 750 and 2000/4 = 500, giving sampleSize 4.
		while ((options.outWidth / sampleSize) > MAX_SIZE || (options.outHeight / sampleSize) > MAX_SIZE) {
			sampleSize *= 2;
		}
		// New options, so inJustDecodeBounds is off and pixels are returned; the stream is
		// reopened because the first one was consumed and closed.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		in = new BufferedInputStream(new FileInputStream(path));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
