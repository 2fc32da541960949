package cn.dordator.news.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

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
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 照片文件记录的旋转角度（0、90、180 或 270）。
	 */
	public static int readRotation(String path) throws IOException {
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * 转过 degrees 度的图片；为 0 时就是原图。
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
