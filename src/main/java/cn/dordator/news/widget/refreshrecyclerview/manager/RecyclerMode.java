package cn.dordator.news.widget.refreshrecyclerview.manager;

/**
 * Which ends of a RefreshRecyclerView react: BOTH pull-to-refresh and load-more, TOP only the
 * pull, BOTTOM only load-more, NONE neither.
 */
public enum RecyclerMode {
	BOTH, TOP, BOTTOM, NONE
}
