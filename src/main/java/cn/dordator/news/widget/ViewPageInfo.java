package cn.dordator.news.widget;

import android.os.Bundle;

/**
 * One page of a ViewPageFragmentAdapter: the tab title, a tag, the fragment class to instantiate
 * and the arguments it gets.
 */
public class ViewPageInfo {

	public final String title;
	public final String tag;
	public final Class<?> fragmentClass;
	public final Bundle args;

	public ViewPageInfo(String title, String tag, Class<?> fragmentClass, Bundle args) {
		this.title = title;
		this.tag = tag;
		this.fragmentClass = fragmentClass;
		this.args = args;
	}
}
