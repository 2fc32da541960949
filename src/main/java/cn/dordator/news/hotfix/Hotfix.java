/*
 * Base for upgrade hotfixes: subclasses implement apply, and the default version range runs from
 * 1.0.0 to 999999.0.0.
 */
package cn.dordator.news.hotfix;

import cn.dordator.news.bean.Version;

public abstract class Hotfix {
	public Version getMinVersion() {
		return new Version("1.0.0");
	}
	public Version getMaxVersion() {
		return new Version("999999.0.0");
	}

	public abstract boolean apply(Version lastVersion, Version currentVersion);
}
