/*
 * The instance initializer sets pageIndex during construction, so it is already in place when
 * onCreate runs.
 */
package cn.dordator.news.ui;

import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.SimpleBackPage;

/**
 * 设置中“关于”打开的页面：kjframe 版的关于页（AboutUsFragment）。
 */
public class AboutActivity extends LsSimpleBackActivity {
	{
		pageIndex = SimpleBackPage.ABOUT_US.getId();
	}
}
