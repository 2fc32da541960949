package cn.dordator.news.ui.scrollablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.OverScroller;

/**
 * Vertical layout whose first child is a header that scrolls away before the page below it
 * scrolls. The children after the header (a tab row, then the pages) stay the layout's height
 * tall, so once the header is gone the tab row sticks at the top. Dragging up first hides the
 * header; dragging down shows it again only when the current page, as told by the helper, is at
 * its top. setScrollHeadTop keeps that many pixels of the header shown when it is scrolled away.
 */
public class ScrollableLayout extends LinearLayout {

	private final ScrollableHelper helper = new ScrollableHelper();
	private final OverScroller scroller;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	private VelocityTracker velocityTracker;

	/** Part of the header that stays shown when the header is scrolled away. */
	private int headTop;
	private int maxY;
	private float downX;
	private float downY;
	private float lastY;
	private boolean dragging;

	public ScrollableLayout(Context context) {
		this(context, null);
	}

	public ScrollableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public ScrollableHelper getHelper() {
		return helper;
	}

	/**
	 * Keeps headTop pixels of the header shown when it is scrolled away.
	 */
	public void setScrollHeadTop(int headTop) {
		this.headTop = headTop;
		requestLayout();
	}

	/**
	 * True while the header is fully shown and the current page is at its top, so a pull down may
	 * start a refresh.
	 */
	public boolean canPullToRefresh() {
		return getScrollY() <= 0 && helper.isTop();
	}

	/**
	 * Called after a refresh: the header may have changed size, so the layout is measured again
	 * and the scroll kept within the new range.
	 */
	public void onRefreshComplete() {
		requestLayout();
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(0, getScrollY());
			}
		});
	}

	/**
	 * The header and the rows after it take their own height; the last child (the pages) takes
	 * what is left of the visible height once the header is scrolled away. The layout is taller
	 * than the visible height by the scroll range.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int last = getChildCount() - 1;
		while (last > 0 && getChildAt(last).getVisibility() == GONE) {
			last--;
		}
		int headerHeight = 0;
		int rowsHeight = 0;
		for (int i = 0; i < last; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, unspecified, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (i == 0) {
				headerHeight = childHeight;
			} else {
				rowsHeight += childHeight;
			}
		}
		maxY = Math.max(0, headerHeight - headTop);
		if (last > 0) {
			View pages = getChildAt(last);
			MarginLayoutParams lp = (MarginLayoutParams) pages.getLayoutParams();
			int pagesHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom() - headTop
					- rowsHeight - lp.topMargin - lp.bottomMargin);
			pages.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight()
					+ lp.leftMargin + lp.rightMargin, lp.width),
					MeasureSpec.makeMeasureSpec(pagesHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height + maxY);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, Math.max(0, Math.min(maxY, y)));
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollTo(getScrollX() + x, getScrollY() + y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastY = downY;
			dragging = false;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			obtainVelocityTracker().clear();
			velocityTracker.addMovement(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			obtainVelocityTracker().addMovement(ev);
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
				boolean up = dy < 0;
				if ((up && getScrollY() < maxY) || (!up && getScrollY() > 0 && helper.isTop())) {
					dragging = true;
					lastY = ev.getY();
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		obtainVelocityTracker().addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				scrollBy(0, (int) (lastY - ev.getY()));
				lastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityY = (int) -velocityTracker.getYVelocity();
				if (Math.abs(velocityY) > minimumVelocity) {
					scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, maxY);
					postInvalidateOnAnimation();
				}
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollTo(0, y);
			if (y >= maxY && scroller.getCurrVelocity() > 0 && scroller.getFinalY() >= maxY) {
				// The header is gone while the fling goes on upwards: the page keeps it.
				helper.fling((int) scroller.getCurrVelocity());
				scroller.abortAnimation();
				return;
			}
			postInvalidateOnAnimation();
		}
	}

	private VelocityTracker obtainVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		return velocityTracker;
	}
}
