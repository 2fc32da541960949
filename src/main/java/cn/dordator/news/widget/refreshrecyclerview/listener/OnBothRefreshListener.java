package cn.dordator.news.widget.refreshrecyclerview.listener;

/**
 * Told when the list is pulled down past its top (refresh) and when it is scrolled to its last
 * item (load more).
 */
public interface OnBothRefreshListener {
	void onRefresh();

	void onLoadMore();
}
