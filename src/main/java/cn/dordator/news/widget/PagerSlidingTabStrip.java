package cn.dordator.news.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontally scrolling row of tabs bound to a ViewPager. Each tab's tag holds its position. A
 * tap on a tab tells the OnClickTabListener and selects that page; in only mode the pager is left
 * alone and the tap goes to the listener given with setOnClickListener instead, with the tab as
 * the view. An optional sliding block is drawn behind the current tab (or behind the child of it
 * named by setDrawBlockChildViewId) and follows the pager while it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private ViewPager viewPager;
	private int currentPosition;
	private float currentPositionOffset;
	private boolean onlyMode;
	private OnClickListener tabClickListener;
	private OnClickTabListener onClickTabListener;
	private OnPagerChangeLis onPagerChange;
	private ScrollViewListener scrollViewListener;
	private Drawable slidingBlockDrawable;
	private int drawBlockChildViewId;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.viewPager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (onlyMode) {
					return;
				}
				currentPosition = position;
				currentPositionOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				if (!onlyMode) {
					clearSelection();
					setCurrentPosition(position);
					View tab = getTabView(position);
					if (tab != null) {
						tab.setSelected(true);
					}
					scrollToTab(position, 0);
				}
				if (onPagerChange != null) {
					onPagerChange.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Appends a tab. Its tag is set to its position, and the tab at the current position is shown
	 * selected.
	 */
	public void addTab(View tab) {
		int position = tabsContainer.getChildCount();
		tab.setTag(position);
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if (onClickTabListener != null) {
					onClickTabListener.onTabClick(v, position);
				}
				if (onlyMode) {
					if (tabClickListener != null) {
						tabClickListener.onClick(v);
					}
				} else if (viewPager != null) {
					viewPager.setCurrentItem(position);
				}
			}
		});
		tab.setSelected(position == currentPosition);
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Removes count tabs from index on; the tabs after them get their new positions as tags.
	 */
	public void removeTab(int index, int count) {
		tabsContainer.removeViews(index, Math.min(count, tabsContainer.getChildCount() - index));
		for (int i = index; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setTag(i);
		}
		if (currentPosition >= tabsContainer.getChildCount()) {
			currentPosition = Math.max(0, tabsContainer.getChildCount() - 1);
		}
		invalidate();
	}

	public void removeAllTabs() {
		tabsContainer.removeAllViews();
		currentPosition = 0;
		currentPositionOffset = 0;
		invalidate();
	}

	public View getTabView(int position) {
		return tabsContainer.getChildAt(position);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Moves the sliding block to the tab at position; the tabs' selected states are left to the
	 * caller.
	 */
	public void setCurrentPosition(int position) {
		this.currentPosition = position;
		this.currentPositionOffset = 0;
		invalidate();
	}

	/**
	 * Scrolls the row so the tab at position, moved by offset pixels, sits in the middle.
	 */
	public void scrollToTab(int position, int offset) {
		View tab = getTabView(position);
		if (tab == null) {
			return;
		}
		int scrollX = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
		smoothScrollTo(Math.max(0, scrollX), 0);
	}

	public void clearSelection() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setSelected(false);
		}
	}

	public void setOnlyMode(boolean onlyMode) {
		this.onlyMode = onlyMode;
	}

	/**
	 * The listener receives taps on the tabs in only mode, with the tapped tab as the view.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.tabClickListener = listener;
	}

	public void setOnClickTabListener(OnClickTabListener onClickTabListener) {
		this.onClickTabListener = onClickTabListener;
	}

	public void setOnPagerChange(OnPagerChangeLis onPagerChange) {
		this.onPagerChange = onPagerChange;
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void setSlidingBlockDrawable(Drawable slidingBlockDrawable) {
		this.slidingBlockDrawable = slidingBlockDrawable;
		invalidate();
	}

	public void setDrawBlockChildViewId(int drawBlockChildViewId) {
		this.drawBlockChildViewId = drawBlockChildViewId;
		invalidate();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (slidingBlockDrawable == null || tabsContainer.getChildCount() == 0
				|| currentPosition >= tabsContainer.getChildCount()) {
			return;
		}
		int[] bounds = blockBounds(tabsContainer.getChildAt(currentPosition));
		float left = bounds[0];
		float right = bounds[2];
		if (currentPositionOffset > 0 && currentPosition < tabsContainer.getChildCount() - 1) {
			int[] next = blockBounds(tabsContainer.getChildAt(currentPosition + 1));
			left += (next[0] - left) * currentPositionOffset;
			right += (next[2] - right) * currentPositionOffset;
		}
		slidingBlockDrawable.setBounds((int) left, bounds[1], (int) right, bounds[3]);
		slidingBlockDrawable.draw(canvas);
	}

	/**
	 * Bounds of the block for a tab, in this view's content coordinates: the whole tab, or the
	 * child named by drawBlockChildViewId when the tab has one.
	 */
	private int[] blockBounds(View tab) {
		int left = tabsContainer.getLeft() + tab.getLeft();
		int top = tabsContainer.getTop() + tab.getTop();
		View child = drawBlockChildViewId != 0 ? tab.findViewById(drawBlockChildViewId) : null;
		if (child != null && child != tab) {
			int childLeft = left;
			int childTop = top;
			View v = child;
			while (v != tab && v != null) {
				childLeft += v.getLeft();
				childTop += v.getTop();
				v = (View) v.getParent();
			}
			return new int[] { childLeft, childTop, childLeft + child.getWidth(),
					childTop + child.getHeight() };
		}
		return new int[] { left, top, left + tab.getWidth(), top + tab.getHeight() };
	}

	public interface OnClickTabListener {
		void onTabClick(View tab, int position);
	}

	public interface OnPagerChangeLis {
		void onPageSelected(int position);
	}

	public interface ScrollViewListener {
		void onScrollChanged(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
	}
}
