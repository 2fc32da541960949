package cn.dordator.news.ui.stickheader;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose items are grouped under headers. Items with the same header id share one
 * header; a negative id means the item has no header.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * Returns the header id of the item at the given position.
     */
    long getHeaderId(int position);

    /**
     * Creates a view holder for a header view.
     */
    VH onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * Binds the header of the item at the given position.
     */
    void onBindHeaderViewHolder(VH holder, int position);

    /**
     * The number of items; positions at or past it get no header.
     */
    int getItemCount();
}
