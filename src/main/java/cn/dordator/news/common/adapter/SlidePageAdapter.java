/*
 * Shows one page per element of a collection. Each page comes from the layout layoutId through an
 * AdapterHolder and is filled by the subclass's bindItem. Views are reused through the recycling
 * base class, and setData swaps the collection and refreshes every page.
 */
package cn.dordator.news.common.adapter;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.kymjs.kjframe.widget.AdapterHolder;

public abstract class SlidePageAdapter<T> extends RecyclingPagerAdapter {

	/**
	 * 数据源
	 * 
	 */
	protected Collection<T> data;

	protected LayoutInflater inflater;
	protected ViewPager viewPager;
	protected final int layoutId;// 布局ID

	/**
	 * Callback
	 * 
	 */
	public interface OnSlidImageItemClickListener<T> {
		void onItemClick(View view, T data);
	}

	public SlidePageAdapter(ViewPager viewPager, Collection<T> data,
			int layoutId) {
		this.inflater = LayoutInflater.from(viewPager.getContext());
		this.viewPager = viewPager;
		this.data = data;
		this.layoutId = layoutId;
	}

	public void setData(Collection<T> data) {
		// A null collection becomes an empty list, so getCount returns 0 instead of failing; the
		// constructor does no such replacement, so data given there must be non-null.
		if (data == null) {
			data = new ArrayList<T>(0);
		}

		this.data = data;

		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View recycleView, ViewGroup container) {
		AdapterHolder holder = createHolder(position, recycleView, container);
		bindItem(holder, getItem(position), position);

		return holder.getConvertView();
	}

	/**
	 * A List is indexed directly, while a Set is copied into a new list on every call, so page
	 * order follows the set's iterator; any other collection type yields null.
	 */
	public T getItem(int position) {
		if (data instanceof List) {
			return ((List<T>) data).get(position);
		} else if (data instanceof Set) {
			// slow mode
			return new ArrayList<T>(data).get(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	private AdapterHolder createHolder(int position, View convertView,
			ViewGroup parent) {

		return AdapterHolder.get(convertView, parent, layoutId, position);
	}

	public abstract void bindItem(AdapterHolder holder, T data, int position);

}
