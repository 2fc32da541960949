/*
 * Lets a RecyclerView reorder items by dragging only, with swipe turned off. ItemTouchHelper asks
 * getMovementFlags which directions an item may move in and calls onMove each time the dragged
 * item passes another. It brackets each drag with onSelectedChanged and clearView, which forward
 * to view holders that implement OnDragVHListener.
 */
package cn.dordator.news.feature.news.channel.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemDragHelperCallback extends ItemTouchHelper.Callback {

	@Override
	public boolean isLongPressDragEnabled() {
		// Long press never starts a drag, so a drag begins only when code calls startDrag on the
		// ItemTouchHelper.
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		int swipeFlags = 0;
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// Grids also allow left and right moves, because a neighbouring cell can sit beside an
		// item; a linear list moves only up and down.
		if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
			dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		}
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// Items of different view types never swap: returning false leaves both in place.
		if (source.getItemViewType() != target.getItemViewType()) {
			return false;
		}

		// The new order reaches the data only through an adapter that implements
		// OnItemMoveListener.
		if (recyclerView.getAdapter() instanceof OnItemMoveListener) {
			((OnItemMoveListener) recyclerView.getAdapter()).onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		}
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// The view holder is null while idle, so the state is checked first; with swipe disabled,
		// any other state here is a drag.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof OnDragVHListener) {
			OnDragVHListener itemTouchHelperViewHolder = (OnDragVHListener) viewHolder;
			itemTouchHelperViewHolder.onItemSelected();
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

		if (viewHolder instanceof OnDragVHListener) {
			OnDragVHListener itemTouchHelperViewHolder = (OnDragVHListener) viewHolder;
			itemTouchHelperViewHolder.onItemClear();
		}
		super.clearView(recyclerView, viewHolder);
	}

}
