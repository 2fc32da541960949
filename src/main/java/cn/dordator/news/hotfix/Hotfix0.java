/*
 * apply compares lastVersion with 2.1.0 and, when it is lower, calls clearDataDir and then
 * AppContext.reset; it returns true either way.
 */
package cn.dordator.news.hotfix;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Version;
import cn.dordator.news.common.Utils;

import java.io.File;

/**
 * 从2.1.0之前的版本升级时，清空应用数据
 */
public class Hotfix0 extends Hotfix {

	@Override
	public boolean apply(Version lastVersion, Version currentVersion) {
		if (lastVersion.compareTo(new Version("2.1.0")) < 0) {
			clearDataDir();
			AppContext.reset();
		}
		return true;
	}

	public void clearDataDir() {
		File cache = AppContext.context.getCacheDir();
		// The data directory is taken as the parent of the cache directory, so the cache directory
		// itself is among the entries deleted.
		File appDataDir = new File(cache.getParent());
		if (appDataDir.exists()) {
			String[] children = appDataDir.list();// 删除数据目录下除lib和app_config外的所有内容
			for (String s : children) {
				if (!s.equals("lib") && !s.equals("app_config")) {
					Utils.deleteRecursively(new File(appDataDir, s));
				}
			}
		}
	}
}
