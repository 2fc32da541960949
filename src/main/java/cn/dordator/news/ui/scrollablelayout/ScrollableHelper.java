package cn.dordator.news.ui.scrollablelayout;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * Tells a ScrollableLayout whether the scrollable view of the page it currently shows is at its
 * top, and passes a fling on to that view.
 */
public class ScrollableHelper {

	private ScrollableContainer currentContainer;
	private boolean scrollEnabled;

	/**
	 * The page whose scrollable view the layout follows from now on.
	 */
	public void setCurrentScrollableContainer(ScrollableContainer container) {
		this.currentContainer = container;
	}

	/**
	 * While set, the page counts as being at its top whatever its view shows, so the layout takes
	 * every drag itself; pages set it while they show no list (loading, error, no data).
	 */
	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	private View getScrollableView() {
		return currentContainer == null ? null : currentContainer.getRecyclerView();
	}

	public boolean isTop() {
		if (scrollEnabled) {
			return true;
		}
		View view = getScrollableView();
		if (view == null) {
			return true;
		}
		if (view instanceof RecyclerView) {
			RecyclerView recyclerView = (RecyclerView) view;
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
				if (first > 0) {
					return false;
				}
				View firstChild = recyclerView.getChildAt(0);
				return firstChild == null || firstChild.getTop() >= recyclerView.getPaddingTop();
			}
			return !recyclerView.canScrollVertically(-1);
		}
		if (view instanceof AbsListView) {
			AbsListView listView = (AbsListView) view;
			View firstChild = listView.getChildAt(0);
			return listView.getFirstVisiblePosition() == 0
					&& (firstChild == null || firstChild.getTop() >= listView.getPaddingTop());
		}
		if (view instanceof ScrollView) {
			return view.getScrollY() <= 0;
		}
		return !view.canScrollVertically(-1);
	}

	/**
	 * Continues an upward fling of the layout in the page's view.
	 */
	public void fling(int velocityY) {
		View view = getScrollableView();
		if (view instanceof RecyclerView) {
			((RecyclerView) view).fling(0, velocityY);
		} else if (view instanceof AbsListView) {
			((AbsListView) view).fling(velocityY);
		} else if (view instanceof ScrollView) {
			((ScrollView) view).fling(velocityY);
		}
	}

	/**
	 * A page inside a ScrollableLayout, giving the view that scrolls its content.
	 */
	public interface ScrollableContainer {
		View getRecyclerView();
	}
}
