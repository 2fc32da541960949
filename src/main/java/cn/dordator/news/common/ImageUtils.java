/*
 * Static bitmap helpers that decode from a file or from assets, read a photo's EXIF rotation and
 * make a rotated copy. readRotationDegree followed by rotateBitmap turns a photo upright.
 */
package cn.dordator.news.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * 文件无法解码时返回 null。
	 */
	public static Bitmap decodeFile(File file) {
		// Decodes at full size with no downscaling.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * assets 中的图片，例如 loadAssetBitmap(ctx, "weather/d02.png")；不存在或无法解码时返回 null。
	 */
	public static Bitmap loadAssetBitmap(Context context, String path) {
		try {
			InputStream in = context.getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 照片文件 EXIF 中记录的旋转角度（0、90、180 或 270）；读不到时为 0。
	 */
	public static int readRotationDegree(String path) {
		try {
			// A missing tag counts as normal. Mirrored or transposed orientations also give 0.
			int orientation = new android.media.ExifInterface(path).getAttributeInt(
					android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case android.media.ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case android.media.ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case android.media.ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 按顺时针 degree 度旋转后的新图。
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		matrix.postRotate(degree);
		// Returns a new bitmap with filtering turned on; the source bitmap is not recycled.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
