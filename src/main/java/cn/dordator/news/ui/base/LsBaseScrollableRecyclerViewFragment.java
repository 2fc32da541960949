/*
 * List fragment that acts as a ScrollableHelper.ScrollableContainer, with its helper assigned from
 * outside through setScrollableHelper.
 */
package cn.dordator.news.ui.base;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.ui.scrollablelayout.ScrollableHelper;

public abstract class LsBaseScrollableRecyclerViewFragment<T extends Entity>
		extends LsBaseListRecyclerViewFragment<T> implements ScrollableHelper.ScrollableContainer {
	/**
	 * Null until setScrollableHelper is called.
	 */
	protected ScrollableHelper scrollableHelper;

	public void setScrollableHelper(ScrollableHelper scrollableHelper) {
		this.scrollableHelper = scrollableHelper;
	}
}
