/*
 * Reads JSON into the requested type, either from a file in the app's private storage or from a
 * raw resource. Both use the app's shared mapper, and both return null when reading or parsing
 * fails.
 */
package cn.dordator.news.common;

import android.content.Context;

import cn.dordator.news.AppContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取程序私有文件和 res/raw 中的 JSON 数据
 */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	/**
	 * 程序私有目录中 JSON 文件 name 的内容；文件不存在或解析不了时返回 null。
	 */
	public static <T> T loadFromFile(Context context, String name, Class<T> type) {
		File file = context.getFileStreamPath(name);
		// getFileStreamPath only resolves a path. A missing file or a directory returns null
		// before any parsing.
		if (!file.isFile())
			return null;
		try {
			return AppContext.jsonMapper.readValue(file, type);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * res/raw 中 JSON 资源 resId 的内容；解析不了时返回 null。
	 */
	public static <T> T loadFromRaw(Context context, int resId, Class<T> type) {
		try {
			InputStream in = context.getResources().openRawResource(resId);
			try {
				return AppContext.jsonMapper.readValue(in, type);
			} finally {
				// The stream is closed in finally whether parsing succeeds or throws.
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
