/*
 * Callbacks a view holder gets as its drag begins and ends.
 */
package cn.dordator.news.feature.news.channel.helper;

public interface OnDragVHListener {
	/**
	 * Item被选中时候回调
	 */
	void onItemSelected();

	/**
	 * 动画结束后回调
	 */
	void onItemClear();
}
