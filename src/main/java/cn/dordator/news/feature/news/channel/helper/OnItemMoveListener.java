package cn.dordator.news.feature.news.channel.helper;

/**
 * Implemented by the adapter; both values are adapter positions.
 */
public interface OnItemMoveListener {
	/**
	 * Item被拖拽的时候回调
	 *
	 * @param fromPosition 起始位置
	 * @param toPosition   目标位置
	 */
	void onItemMove(int fromPosition, int toPosition);
}
