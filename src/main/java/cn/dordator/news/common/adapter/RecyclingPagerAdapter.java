/*
 * Base PagerAdapter that reuses page views. destroyItem detaches a page and hands it to a
 * RecycleBin as scrap for its view type, and instantiateItem offers a scrap view of the same type
 * to the subclass's getView before attaching the result. Because getItemPosition always answers
 * POSITION_NONE, notifyDataSetChanged first scraps the active views and then makes the pager
 * rebuild every page through this path.
 */
package cn.dordator.news.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.widget.RecycleBin;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

	static final int NO_RECYCLE = -1;

	private final RecycleBin recycleBin;

	public RecyclingPagerAdapter() {
		this(new RecycleBin());
	}

	RecyclingPagerAdapter(RecycleBin recycleBin) {
		this.recycleBin = recycleBin;
		// getViewTypeCount runs inside the constructor, before subclass fields are assigned, so
		// overrides must return a value that does not depend on instance state.
		recycleBin.setViewTypeCount(getViewTypeCount());

	}

	@Override
	public void notifyDataSetChanged() {
		recycleBin.scrapActiveViews();
		super.notifyDataSetChanged();
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		int viewType = getItemViewType(position);
		View view = null;

		if (viewType != NO_RECYCLE) {
			View scrapView = recycleBin.getScrapView(position, viewType);
			view = getView(position, scrapView, container);
		} else {
			view = getView(position, null, container);
		}
		container.addView(view);
		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		int viewType = getItemViewType(position);
		if (viewType != NO_RECYCLE) {
			recycleBin.addScrapView(view, position, viewType);
		}
	}

	@Override
	public final boolean isViewFromObject(View view, Object o) {
		return view == o;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * @return {@link #NO_RECYCLE} to not recycle the page
	 */
	public int getItemViewType(int position) {
		return 0;
	}

	public abstract View getView(int position, View recycleView, ViewGroup container);

}
