/*
 * Tab host that refuses to switch to one chosen tag: selecting that tag restores the tab shown
 * before, while other tags switch normally and are remembered.
 */
package cn.dordator.news.ui.base;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

public class LsFragmentTabHost extends FragmentTabHost {

	private String noChangeTag;
	private String currentTag;

	public LsFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onTabChanged(String tag)
	{
		if(tag.equals(noChangeTag))
		{
			// Re-selecting currentTag re-enters onTabChanged with that tag, which then takes the
			// normal branch.
			this.setCurrentTabByTag(currentTag);
		}else{
			super.onTabChanged(tag);
			currentTag = tag;
		}
	}
	
	public void setNoTabChangedTag(String tag) {
		this.noChangeTag = tag;
	}

}
