package cn.dordator.news.ui.stickheader.caching;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Provides the views for headers.
 */
public interface HeaderProvider {

    /**
     * Returns the header view for the item at the specified position.
     *
     * @param parent       The RecyclerView for which the header is needed.
     * @param itemPosition The position of the list item for which a header is needed.
     * @return A header view.
     */
    View getHeader(RecyclerView parent, int itemPosition);

    /**
     * Removes all cached header views.
     */
    void clear();
    
}
