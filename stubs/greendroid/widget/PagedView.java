/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows the pages of a {@link PagedAdapter} side by side, one screen wide each, and turns them by
 * horizontal swipes or by {@link #scrollToPage}/{@link #smoothScrollToPage}. The listener hears
 * when a swipe starts and ends and when the current page changes.
 */
public class PagedView extends ViewGroup {

    public interface OnPagedViewChangeListener {

        void onStartTracking(PagedView pagedView);

        void onStopTracking(PagedView pagedView);

        void onPageChanged(PagedView pagedView, int previousPage, int newPage);
    }

    private static final int SCROLL_DURATION = 300;

    private PagedAdapter mAdapter;
    private OnPagedViewChangeListener mOnPageChangeListener;
    private int mCurrentPage;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private float mStartMotionX;
    private float mStartMotionY;
    private float mLastMotionX;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillPages();
        }

        @Override
        public void onInvalidated() {
            fillPages();
        }
    };

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setAdapter(PagedAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        removeAllViews();
        mCurrentPage = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        fillPages();
        scrollTo(0, 0);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void scrollToPage(int page) {
        moveToPage(page, false);
    }

    public void smoothScrollToPage(int page) {
        moveToPage(page, true);
    }

    /** One child per page, the existing children offered to the adapter for reuse. */
    private void fillPages() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View page = mAdapter.getView(i, old, this);
            if (page != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(page, i);
            }
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        if (mCurrentPage >= count) {
            mCurrentPage = Math.max(0, count - 1);
            scrollTo(mCurrentPage * getWidth(), 0);
        }
        requestLayout();
    }

    private void moveToPage(int page, boolean smooth) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, count - 1));
        if (page != mCurrentPage) {
            int previous = mCurrentPage;
            mCurrentPage = page;
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageChanged(this, previous, page);
            }
        }
        int targetX = page * getWidth();
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        if (smooth) {
            mScroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0, SCROLL_DURATION);
            invalidate();
        } else {
            scrollTo(targetX, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            int childHeight = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom());
            childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        int height = tallest + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = i * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScroller.abortAnimation();
        scrollTo(mCurrentPage * w, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartMotionX = mLastMotionX = event.getX();
                mStartMotionY = event.getY();
                mIsBeingDragged = !mScroller.isFinished();
                if (mIsBeingDragged) {
                    mScroller.abortAnimation();
                    startTracking();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartMotionX = mLastMotionX = event.getX();
                mStartMotionY = event.getY();
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(event);
                }
                if (mIsBeingDragged) {
                    float x = event.getX();
                    int maxX = (getChildCount() - 1) * getWidth();
                    int newX = (int) Math.max(0, Math.min(maxX, getScrollX() + mLastMotionX - x));
                    mLastMotionX = x;
                    scrollTo(newX, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    int target;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && velocity > mMinimumVelocity) {
                        target = mCurrentPage - 1;
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && velocity < -mMinimumVelocity) {
                        target = mCurrentPage + 1;
                    } else {
                        target = getWidth() == 0 ? mCurrentPage : (getScrollX() + getWidth() / 2) / getWidth();
                    }
                    smoothScrollToPage(target);
                    mIsBeingDragged = false;
                    if (mOnPageChangeListener != null) {
                        mOnPageChangeListener.onStopTracking(this);
                    }
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    private void checkStartDrag(MotionEvent event) {
        float dx = Math.abs(event.getX() - mStartMotionX);
        float dy = Math.abs(event.getY() - mStartMotionY);
        if (dx > mTouchSlop && dx > dy) {
            mIsBeingDragged = true;
            mLastMotionX = event.getX();
            startTracking();
        }
    }

    private void startTracking() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onStartTracking(this);
        }
    }
}
