/*
 * Configures ItemTouchHelper so list rows can be swiped toward the start edge and never dragged.
 * The constructor stores the item list and adapter given.
 */
package cn.dordator.news.widget;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import cn.dordator.news.bean.Entity;

import java.util.List;

public class SwipeDeleteItemCallback<T extends Entity> extends ItemTouchHelper.Callback {

    private List<T> items;

    private LsBaseRecyclerViewAdapter<T> adapter;

    public SwipeDeleteItemCallback(List<T> items, LsBaseRecyclerViewAdapter<T> adapter) {
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0 and the only swipe direction is START, which is left in left-to-right
        // layouts.
        return makeMovementFlags(0, ItemTouchHelper.START);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false reports that no move happened, so rows are never reordered.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }
}
