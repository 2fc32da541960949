/*
 * Compares the device's API level with a required minimum, so newer platform calls can be guarded.
 */
package cn.dordator.news.common;

import android.os.Build;

/**
 * 系统版本判断
 */
public final class PlatformCompat {

	private PlatformCompat() {
	}

	/**
	 * 当前系统的 API 级别是否不低于 level
	 */
	public static boolean isApiLevelAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}
}
