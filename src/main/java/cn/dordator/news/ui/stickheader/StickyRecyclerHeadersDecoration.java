/*
 * Reserves room in front of every item that opens a header group and draws the headers over the
 * list. getItemOffsets asks hasNewHeader whether an item opens a group and, if so, adds the
 * header's size plus margins to its top inset in vertical lists or its left inset in horizontal
 * ones. onDrawOver walks the visible children and draws each group-opening header in that gap. For
 * the first child it draws its group's header pinned to the list's start, and getHeaderOffset
 * pushes that header back as the next one arrives. Header views come from the header provider
 * built on the adapter and are painted by the renderer.
 */
package cn.dordator.news.ui.stickheader;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.ui.stickheader.calculation.DimensionCalculator;
import cn.dordator.news.ui.stickheader.caching.HeaderProvider;
import cn.dordator.news.ui.stickheader.caching.HeaderViewCache;
import cn.dordator.news.ui.stickheader.rendering.HeaderRenderer;
import cn.dordator.news.ui.stickheader.util.LinearLayoutOrientationProvider;
import cn.dordator.news.ui.stickheader.util.OrientationProvider;

/**
 * Draws section headers over a RecyclerView with a LinearLayoutManager. Each item that starts a
 * new header id gets room for its header in front of it; the header of the first visible item
 * sticks to the start of the list until the next header pushes it out.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    /**
     * Header ids and the item count are read from this adapter on every check; nothing is stored
     * between calls.
     */
    private final StickyRecyclerHeadersAdapter adapter;
    private final OrientationProvider orientationProvider;
    private final HeaderProvider headerProvider;
    private final HeaderRenderer renderer;
    private final DimensionCalculator dimensionCalculator;
    /**
     * Scratch rectangles refilled by initMargins on each use; nextMargins is kept apart so reading
     * the next header's margins does not overwrite the current header's margins, which are still
     * needed to compute the sticky header's bottom.
     */
    private final Rect margins = new Rect();
    private final Rect nextMargins = new Rect();

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        this.adapter = adapter;
        // One orientation provider is shared with the header provider and the renderer, so all
        // three read the orientation the same way.
        this.orientationProvider = new LinearLayoutOrientationProvider();
        this.headerProvider = new HeaderViewCache(adapter, orientationProvider);
        this.renderer = new HeaderRenderer(orientationProvider);
        this.dimensionCalculator = new DimensionCalculator();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // Views with no adapter position, and items that don't open a group, keep the zero insets
        // set by the base class.
        if (position == RecyclerView.NO_POSITION || !hasNewHeader(position)) {
            return;
        }
        View header = headerProvider.getHeader(parent, position);
        dimensionCalculator.initMargins(margins, header);
        if (isVertical(parent)) {
            // Example: a header 40 px tall with a 4 px top margin and a 2 px bottom margin gives
            // the item a 46 px gap above it, where onDrawOver paints the header.
            outRect.top = header.getHeight() + margins.top + margins.bottom;
        } else {
            outRect.left = header.getWidth() + margins.left + margins.right;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // Only the first visible child draws its header when the item merely has one; later
            // children draw only at group starts. Example: items 0 to 2 have id 5 and item 3 has
            // id 6. If item 1 is the first child, the header of group 5 is drawn for it, and item
            // 3 draws group 6's header in front of itself.
            boolean sticky = i == 0;
            if (sticky ? hasHeader(position) : hasNewHeader(position)) {
                View header = headerProvider.getHeader(parent, position);
                Rect offset = getHeaderOffset(parent, child, header, sticky, i);
                renderer.draw(parent, canvas, header, offset);
            }
        }
    }

    /**
     * Where the header of child is drawn: just in front of the child, or, for the sticky header,
     * at the start of the list but never past the next header.
     */
    private Rect getHeaderOffset(RecyclerView parent, View child, View header, boolean sticky, int childIndex) {
        dimensionCalculator.initMargins(margins, header);
        Rect offset = new Rect();
        if (isVertical(parent)) {
            offset.left = parent.getPaddingLeft() + margins.left;
            // Places the header inside the gap reserved by getItemOffsets: the header ends a
            // bottom margin above the child, and its top margin fills the rest of the gap.
            offset.top = child.getTop() - header.getHeight() - margins.bottom;
            if (sticky) {
                // Start of the list is the top padding when the layout manager clips to padding,
                // else 0, plus the header's top margin. Max pins the header there once its child
                // scrolls past. Example: with child top -30, header 40 and no margins, -70 becomes
                // 0.
                int start = (parent.getLayoutManager().getClipToPadding() ? parent.getPaddingTop() : 0) + margins.top;
                offset.top = Math.max(offset.top, start);
                View next = findNextHeaderedChild(parent, childIndex);
                if (next != null) {
                    View nextHeader = headerProvider.getHeader(parent, parent.getChildAdapterPosition(next));
                    dimensionCalculator.initMargins(nextMargins, nextHeader);
                    // nextTop is where the next header's gap begins, and bottom is where the
                    // sticky header's gap ends. Example: sticky header at 0, 40 tall, with no
                    // margins gives bottom 40. A next child at 60 with a 40 px header gives
                    // nextTop 20, so the sticky header moves up by 20 to -20.
                    int nextTop = next.getTop() - nextHeader.getHeight() - nextMargins.bottom - nextMargins.top;
                    int bottom = offset.top + header.getHeight() + margins.bottom;
                    if (nextTop < bottom) {
                        offset.top -= bottom - nextTop;
                    }
                }
            }
        } else {
            // Horizontal case is the same as the vertical one with left and right in place of top
            // and bottom.
            offset.top = parent.getPaddingTop() + margins.top;
            offset.left = child.getLeft() - header.getWidth() - margins.right;
            if (sticky) {
                int start = (parent.getLayoutManager().getClipToPadding() ? parent.getPaddingLeft() : 0) + margins.left;
                offset.left = Math.max(offset.left, start);
                View next = findNextHeaderedChild(parent, childIndex);
                if (next != null) {
                    View nextHeader = headerProvider.getHeader(parent, parent.getChildAdapterPosition(next));
                    dimensionCalculator.initMargins(nextMargins, nextHeader);
                    int nextLeft = next.getLeft() - nextHeader.getWidth() - nextMargins.right - nextMargins.left;
                    int right = offset.left + header.getWidth() + margins.right;
                    if (nextLeft < right) {
                        offset.left -= right - nextLeft;
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Looks only at the children after the sticky one. It returns null when no other group start
     * is on screen, and then the sticky header is not pushed.
     */
    private View findNextHeaderedChild(RecyclerView parent, int childIndex) {
        for (int i = childIndex + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && hasNewHeader(position)) {
                return child;
            }
        }
        return null;
    }

    private boolean hasHeader(int position) {
        // Positions at or past the item count and items with a negative id have no header.
        return position < adapter.getItemCount() && adapter.getHeaderId(position) >= 0;
    }

    /**
     * True when the item has a header and its header id differs from the item before it.
     */
    private boolean hasNewHeader(int position) {
        if (!hasHeader(position)) {
            return false;
        }
        // Item 0 always opens a group when it has a header. Otherwise the id is compared with the
        // previous item's, even when that id is negative. Example: ids -1 then 3 make item 1 open
        // a group.
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private boolean isVertical(RecyclerView parent) {
        return orientationProvider.getOrientation(parent) == LinearLayoutManager.VERTICAL;
    }
}
