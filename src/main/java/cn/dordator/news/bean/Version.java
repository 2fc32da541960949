/*
 * Parses a dotted version into one int per segment and compares segment by segment, which lets
 * initAppData place the previous version inside each hotfix's range.
 */
package cn.dordator.news.bean;

/**
 * 版本号，如 "2.1.0"。按点分隔的各段数字依次比较，缺少的段按 0 计，所以 "2.1" 与 "2.1.0" 相等。
 */
public class Version implements Comparable<Version> {
	private final int[] parts;

	public Version(String version) {
		String[] items = version.split("\\.");
		parts = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			try {
				// A segment that is not a number counts as 0: "2.x.5" gives [2,0,5], and an empty
				// string gives [0].
				parts[i] = Integer.parseInt(items[i]);
			} catch (NumberFormatException e) {
				parts[i] = 0;
			}
		}
	}

	@Override
	public int compareTo(Version other) {
		// Compares up to the longer length. "2.1" against "2.1.1" compares 0 with 1 at the third
		// segment and returns -1.
		int n = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < n; i++) {
			int a = i < parts.length ? parts[i] : 0;
			int b = i < other.parts.length ? other.parts[i] : 0;
			if (a != b)
				return a < b ? -1 : 1;
		}
		return 0;
	}
}
