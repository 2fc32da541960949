/*
 * An abstract compound tab page whose action bar home and item click handlers both return false,
 * leaving the clicks unhandled unless a subclass overrides them.
 */
package cn.dordator.news.widget;

import android.content.Context;

import greendroid.widget.ActionBarItem;

public abstract class GJTabFrame extends CombinedBaseView implements GJTabBar.ViewFrame {

	public GJTabFrame(Context context) {
		super(context);
	}

	@Override	
	public boolean onHandleActionBarItemClick(ActionBarItem sender, int position) {
		return false;
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		return false;
	}
}
