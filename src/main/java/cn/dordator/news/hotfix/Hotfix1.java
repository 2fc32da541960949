/*
 * Sets the trail-comment popup property to "enabled" only when the previous version is below
 * 2.1.0; apply returns true in both cases.
 */
package cn.dordator.news.hotfix;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Version;

/**
 * 从2.1.0之前的版本升级时，开启trail评论消息弹出
 */
public class Hotfix1 extends Hotfix {

	@Override
	public boolean apply(Version lastVersion, Version currentVersion) {
		if (lastVersion.compareTo(new Version("2.1.0")) < 0) {
			AppContext.setProperty("app.conf.pop_message_trail_comment", "enabled");
		}
		return true;
	}
}
