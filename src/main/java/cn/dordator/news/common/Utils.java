/*
 * Null-tolerant conversion of arbitrary objects to text, numbers and booleans, recursive file
 * deletion, and small callback interfaces.
 */
package cn.dordator.news.common;

import java.io.File;

public class Utils {
	public static String toStringSafe(Object obj) {
		return obj == null ? "" : String.valueOf(obj);
	}

	/**
	 * Parses through Double, so "3.7" gives 3; null or non-numeric input falls back to 0.
	 */
	public static int toIntSafe(Object obj) {
		int result = 0;
		try {
			result = Double.valueOf(obj.toString()).intValue();
		} catch (Exception e) {
		}
		return result;
	}

	public static long toLongSafe(Object obj) {
		long result = 0;
		try {
			result = Double.valueOf(obj.toString()).longValue();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * True only for text equal to "true" ignoring case; null gives false.
	 */
	public static boolean toBooleanSafe(Object obj) {
		boolean result = false;
		try {
			result = Boolean.valueOf(obj.toString());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Children are deleted first because only an empty directory can be deleted; the first failure
	 * stops the walk and returns false.
	 */
	public static boolean deleteRecursively(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		try {
			return dir.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 回调接口
	 * 
	 */
	public static interface Callback {
	}

	/**
	 * 一参数的回调接口
	 * 
	 */
	public static interface Args1Callback {
	}

	/**
	 * 无结果的回调接口
	 * 
	 */
	public static interface VoidCallback {
		public void invoke();
	}
}
