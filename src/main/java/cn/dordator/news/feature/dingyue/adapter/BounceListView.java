/*
 * A ListView that replaces the vertical over-scroll limit with a fixed distance converted from dp
 * to pixels, and reports the scroll offset to a listener on every over-scroll pass. Each
 * constructor stores the context and then computes the pixel limit from the display density.
 * overScrollBy then hands that limit to the framework in place of maxOverScrollY. The horizontal
 * limit passes through unchanged.
 */
package cn.dordator.news.feature.dingyue.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

public class BounceListView extends ListView {

    /**
     * Kept only so initOverScrollOffset can read the display density.
     */
    private Context context;
    /**
     * Vertical over-scroll limit in dp, turned into pixels once per instance.
     */
    private static final int OVER_SCROLL_DP = 102;
    // 滑出的距离回调
    private onOverScrollListener overScrollListener;

    /**
     * overScrollBy calls this listener without checking it, so it has to be set before the list
     * can scroll.
     */
    public void setOverScrollListener(onOverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    public BounceListView(Context context) {
        super(context);
        this.context = context;
        initOverScrollOffset();
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initOverScrollOffset();
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initOverScrollOffset();
    }

    /**
     * OverScroll 总的滑出距离
     */
    private int overScrollOffset;

    private void initOverScrollOffset() {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: density 2.0 gives 204 px, density 1.5 gives 153 px, and
        // density 2.625 gives 267 px (267.75 truncated).
        overScrollOffset = (int) (OVER_SCROLL_DP * density);
    }

    @Override
    protected synchronized boolean overScrollBy(int deltaX,
                                                int deltaY,
                                                int scrollX,
                                                int scrollY,
                                                int scrollRangeX,
                                                int scrollRangeY,
                                                int maxOverScrollX,
                                                int maxOverScrollY,
                                                boolean isTouchEvent) {

        Log.d("zhe", "deltaY = " + deltaY);
        Log.d("zhe", "scrollY = " + scrollY);
        Log.d("zhe", "scrollRangeY = " + scrollRangeY);
        Log.d("zhe", "maxOverScrollY = " + maxOverScrollY);
        // Reports the offset passed in for this pass, before the framework applies deltaY, so
        // listeners see the previous step's position.
        overScrollListener.onOverScroll(scrollY);
        // 第8个参数是最大滑出距离，修改此参数，控制滑出距离
        return super.overScrollBy(
                deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX, overScrollOffset,
                isTouchEvent);
    }


    public interface onOverScrollListener {
        void onOverScroll(int scrollY);
    }
}
