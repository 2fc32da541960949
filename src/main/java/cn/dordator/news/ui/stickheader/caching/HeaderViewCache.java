/*
 * Builds, measures and caches one header view per header id, so a header can be drawn again
 * without creating it anew. getHeader looks up the adapter's id for a position. On a miss it has
 * the adapter create and bind a holder, sizes the holder's view against the RecyclerView and
 * stores it. clear empties the map, so the next request rebuilds each header.
 */
package cn.dordator.news.ui.stickheader.caching;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.ui.stickheader.StickyRecyclerHeadersAdapter;
import cn.dordator.news.ui.stickheader.util.OrientationProvider;

/**
 * Caches the header views for the current list.
 */
public class HeaderViewCache implements HeaderProvider {

    /**
     * Keyed by adapter header id, not by position, so all positions sharing an id get the same
     * view instance.
     */
    private final LongSparseArray<View> headerViews = new LongSparseArray<>();
    private final StickyRecyclerHeadersAdapter adapter;
    private final OrientationProvider orientationProvider;

    public HeaderViewCache(StickyRecyclerHeadersAdapter adapter,
                           OrientationProvider orientationProvider) {
        this.adapter = adapter;
        this.orientationProvider = orientationProvider;
    }

    @Override
    public View getHeader(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);

        View headerView = headerViews.get(headerId);

        if (headerView == null) {
            RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
            // The view is bound with the first position that asks for its id; later positions with
            // that id show that binding until clear is called.
            adapter.onBindHeaderViewHolder(holder, position);
            headerView = holder.itemView;

            // getChildMeasureSpec below reads width and height from the layout params, so a view
            // without any is given WRAP_CONTENT first.
            if (headerView.getLayoutParams() == null) {
                headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            int widthSpec, heightSpec;

            // Only the axis across the scroll direction is fixed: exact width and free height in a
            // vertical list, the reverse in a horizontal one.
            if (orientationProvider.getOrientation(parent) == LinearLayoutManager.VERTICAL) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
            }

            // Padding comes off the parent size: with width 1080 and 16 on each side, a
            // MATCH_PARENT header gets exactly 1048.
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    headerView.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    headerView.getLayoutParams().height);

            headerView.measure(childWidth, childHeight);
            // Laid out at the origin; its place on screen comes from the canvas translation
            // applied when it is drawn.
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

            headerViews.put(headerId, headerView);
        }
        return headerView;
    }

    @Override
    public void clear() {
        headerViews.clear();
    }
}
