/*
 * A GridLayoutManager that measures itself large enough to hold every item, using the size of the
 * item at position 0 for every cell. onMeasure calls measureItem once per item, and each call
 * fills the shared itemSize buffer. It then adds one cell per row (vertical) or per column
 * (horizontal), starting a new one at every multiple of the span count. An EXACTLY measure spec
 * overrides the computed size on that axis. With no items, both sides are 0 unless the spec is
 * EXACTLY.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class LsFullyGridLayoutManager extends GridLayoutManager {

    /**
     * Scratch buffer of {width, height} of one item including margins. It is overwritten by each
     * measureItem call and read straight after.
     */
    private int[] itemSize = new int[2];

    public LsFullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public LsFullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }


    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        int count = getItemCount();
        int span = getSpanCount();
        for (int i = 0; i < count; i++) {
            measureItem(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), itemSize);
            if (getOrientation() == HORIZONTAL) {
                // Horizontal: a new column of width itemSize[0] starts at each multiple of span.
                // For example, span 2 and 5 items add width at i = 0, 2 and 4, giving 3 columns;
                // the height is one item's height.
                if (i % span == 0) {
                    width = width + itemSize[0];
                }
                if (i == 0) {
                    height = itemSize[1];
                }
            } else {
                // Vertical: a new row starts at each multiple of span. For example, span 3 and 7
                // items add height at i = 0, 3 and 6, giving 3 rows; the width is one item's width
                // times 3.
                if (i % span == 0) {
                    height = height + itemSize[1];
                }
                if (i == 0) {
                    width = itemSize[0] * span;
                }
            }
        }
        // EXACTLY takes the given size. AT_MOST and UNSPECIFIED fall through and keep the computed
        // value.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        // Reports the size straight to the RecyclerView instead of using the parent's measurement.
        setMeasuredDimension(width, height);
    }

    private void measureItem(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] itemSize) {
        try {
            // position is used only for this bounds check; the view measured is always the one for
            // position 0.
            if (position >= getItemCount()) {
                return;
            }
            // 总是以第一个item的尺寸为准
            View view = recycler.getViewForPosition(0);

            if (view != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                // Child specs are derived from the given specs, the RecyclerView's padding and the
                // item's own layout width and height.
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        getPaddingLeft() + getPaddingRight(),
                        p.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        getPaddingTop() + getPaddingBottom(),
                        p.height);
                view.measure(childWidthSpec, childHeightSpec);
                // Margins are added after measuring, so each cell's size includes them.
                itemSize[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                itemSize[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                // The view is handed back to the recycler so the layout pass can reuse it.
                recycler.recycleView(view);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed; itemSize then keeps the values from the
            // previous call.
            e.printStackTrace();
        }

    }
}
