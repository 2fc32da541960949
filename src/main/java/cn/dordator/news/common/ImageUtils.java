package cn.dordator.news.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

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
}
