/*
 * Reports each vertical scroll position, and the start and end of every touch gesture, to one
 * callbacks object. On the down event, dispatchTouchEvent records whether the gesture began inside
 * the ignore rect, plus the scroll position and that dragging began. On up or cancel it compares
 * the position with the one at down to choose the direction. onScrollChanged passes on the new
 * position with both flags, then clears firstScroll, so only the first change after a down is
 * marked first.
 */
package cn.dordator.news.widget.ObservableScrollView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 把滚动位置和手指按下、抬起报告给 ObservableScrollViewCallbacks 的 ScrollView。
 * 可以设一块忽略触摸的区域：从那里开始的触摸整个交给下面的 View。
 */
public class ObservableScrollView extends ScrollView {

    private ObservableScrollViewCallbacks callbacks;
    private Rect ignoreTouchRect;
    private boolean ignoringTouch;
    private boolean firstScroll;
    private boolean dragging;
    private int downScrollY;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * 忽略触摸的区域，按内容坐标算（随内容一起滚动）。
     */
    public void setIgnoreTouchRect(Rect ignoreTouchRect) {
        this.ignoreTouchRect = ignoreTouchRect;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture, on the down event; the touch y is shifted by scrollY so
            // the rect is matched in content coordinates.
            ignoringTouch = ignoreTouchRect != null
                    && ignoreTouchRect.contains((int) ev.getX(), (int) ev.getY() + getScrollY());
        }
        if (ignoringTouch) {
            // Declining the down event means the later events of this gesture aren't delivered
            // here, and nothing is reported for it.
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            dragging = true;
            firstScroll = true;
            downScrollY = getScrollY();
            if (callbacks != null) {
                callbacks.onDownMotionEvent();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            if (callbacks != null) {
                int scrollY = getScrollY();
                // A scroll position of 200 at down and 350 at up gives UP; equal positions give
                // STOP.
                ScrollState state = scrollY > downScrollY ? ScrollState.UP
                        : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP;
                callbacks.onUpOrCancelMotionEvent(state);
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            // Scrolling that continues after the finger lifts, as in a fling, arrives here with
            // dragging false.
            callbacks.onScrollChanged(t, firstScroll, dragging);
        }
        firstScroll = false;
    }
}
