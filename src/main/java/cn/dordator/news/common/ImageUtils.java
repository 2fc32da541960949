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
}
