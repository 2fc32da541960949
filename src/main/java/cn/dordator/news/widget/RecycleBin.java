/*
 * Keeps detached item views for reuse, one SparseArray per view type, keyed by list position.
 * setViewTypeCount must be called first, because the scrap arrays are null until then.
 * scrapActiveViews moves every non-null active view into its type's pile, then trimScrapViews cuts
 * each pile down to the number of active slots. getScrapView prefers the view stored for the
 * requested position, and addScrapView stores a view directly.
 */
package cn.dordator.news.widget;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class RecycleBin {
	/**
	 * The same object as the first element of viewTypeArrays; with one view type, all views go
	 * here.
	 */
	private SparseArray<View> defaultScrapArray;
	private SparseArray<View>[] viewTypeArrays;
	private int viewTypeCount;

	private View[] activeViews = new View[0];
	private int[] activeViewTypes = new int[0];

	/**
	 * Takes a scrap view out of the array, preferring the one stored for the
	 * given position, otherwise the last one.
	 * 
	 * @param scrapViews
	 * @param position
	 * @return the removed view, or null if the array is empty
	 */
	static View pollViewFromArray(SparseArray<View> scrapViews, int position) {
		final int size = scrapViews.size();
		if (size > 0) {
			View result = null;
			for (int i = 0; i < size; i++) {
				int key = scrapViews.keyAt(i);
				result = scrapViews.get(key);
				if (key == position) {// 这里可以复用列表项
					scrapViews.remove(key);
					return result;
				}
			}
			// Last resort. Just get the last one.
			result = scrapViews.valueAt(size - 1);
			scrapViews.remove(scrapViews.keyAt(size - 1));
			return result;
		} else {
			return null;
		}
	}

	public void setViewTypeCount(int viewTypeCount) {
		// Each call replaces all piles with empty ones, dropping any views already scrapped.
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		}
		// noinspection unchecked
		SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new SparseArray<View>();
		}
		this.viewTypeCount = viewTypeCount;
		defaultScrapArray = scrapViews[0];
		viewTypeArrays = scrapViews;
	}

	protected boolean shouldRecycleViewType(int viewType) {
		return viewType >= 0;
	}

	public View getScrapView(int position, int viewType) {
		// With a single type, viewType is ignored; with several, an out-of-range type returns
		// null.
		if (this.viewTypeCount == 1) {
			return pollViewFromArray(defaultScrapArray, position);
		} else if (viewType >= 0 && viewType < viewTypeArrays.length) {
			return pollViewFromArray(viewTypeArrays[viewType], position);
		}
		return null;
	}

	@SuppressLint("NewApi")
	public void addScrapView(View scrap, int position, int viewType) {
		if (this.viewTypeCount == 1) {
			defaultScrapArray.put(position, scrap);
		} else {
			viewTypeArrays[viewType].put(position, scrap);
		}
		if (Build.VERSION.SDK_INT >= 14) {
			scrap.setAccessibilityDelegate(null);
		}
	}

	@SuppressLint("NewApi")
	public void scrapActiveViews() {
		final View[] activeViews = this.activeViews;
		final int[] activeViewTypes = this.activeViewTypes;
		final boolean multipleScraps = this.viewTypeCount > 1;

		SparseArray<View> scrapViews = this.defaultScrapArray;

		// Each slot is emptied and its type reset to -1 before the view is filed under its slot
		// index.
		for (int i = activeViews.length - 1; i >= 0; i--) {
			final View victim = activeViews[i];
			if (victim != null) {
				int whichScrap = activeViewTypes[i];

				activeViews[i] = null;
				activeViewTypes[i] = -1;

				// Views with a negative type are dropped rather than stored.
				if (shouldRecycleViewType(whichScrap)) {// 入筐
					if (multipleScraps) {
						scrapViews = this.viewTypeArrays[whichScrap];
					}
					scrapViews.put(i, victim);
					if (Build.VERSION.SDK_INT >= 14) {
						victim.setAccessibilityDelegate(null);
					}

				}
			}
		}
		trimScrapViews();
	}

	private void trimScrapViews() {

		final View[] activeViews = this.activeViews;
		final int viewTypeCount = this.viewTypeCount;
		final int activeViewCount = activeViews.length;

		final SparseArray<View>[] viewTypeArrays = this.viewTypeArrays;
		for (int i = 0; i < viewTypeCount; ++i) {
			final SparseArray<View> scrapPile = viewTypeArrays[i];
			final int size = scrapPile.size();
			// A pile with 7 views and 5 active slots loses its 2 highest keys; when the pile is
			// not larger than the slot count, extras is 0 or negative and nothing is removed.
			final int extras = size - activeViewCount;
			int index = size - 1;

			for (int j = 0; j < extras; j++) {
				scrapPile.remove(scrapPile.keyAt(index--));
			}

		}
	}
}
