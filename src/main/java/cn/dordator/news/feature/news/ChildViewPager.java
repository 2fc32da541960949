/*
 * A pager that claims every touch for itself and reports a tap to a listener instead of paging.
 * onInterceptTouchEvent takes every event from child views. onTouchEvent remembers where the
 * finger went down; on release at exactly that point it calls dispatchSingleTouch, and otherwise
 * the superclass swipe handling runs.
 */
package cn.dordator.news.feature.news;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.dordator.news.widget.HackyViewPager;

public class ChildViewPager extends HackyViewPager {
    PointF downPoint = new PointF();
    PointF currentPoint = new PointF();

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true sends every gesture, including taps on child views, to this pager's
        // onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        currentPoint.x = event.getX();
        currentPoint.y = event.getY();

        //单击事件的处理
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = event.getX();
            downPoint.y = event.getY();
        }

        boolean result;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {

        }
        // The points are compared with exact float equality, so any movement between down and up
        // is treated as a drag.
        if (event.getAction() == MotionEvent.ACTION_UP && downPoint.x == currentPoint.x && downPoint.y == currentPoint.y) {
            dispatchSingleTouch();
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    OnSingleTouchListener singleTouchListener;

    /**
     * This does nothing when no listener has been set.
     */
    public void dispatchSingleTouch() {
        if (singleTouchListener != null) {
            singleTouchListener.onSingleTouch();
        }
    }

    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        singleTouchListener = listener;
    }

    public interface OnSingleTouchListener {
        public void onSingleTouch();
    }
}
