/*
 * A BaseAdapter over the list it is given, which it keeps rather than copies. Item ids come from
 * each item's getId, converted by Utils.toLongSafe, and subclasses supply the row views. Changes
 * made through getItems are shown after notifyDataSetChanged.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.dordator.news.bean.Identifiable;
import cn.dordator.news.common.Utils;

import java.util.List;

public abstract class LsBaseListAdapter<T extends Identifiable<?>> extends
		BaseAdapter {

	private final List<T> items;
	private final Context context;

	public LsBaseListAdapter(List<T> items, Context context) {
		this.items = items;
		this.context = context;
	}

	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return Utils.toLongSafe(items.get(position).getId());
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public Context getContext() {
		return context;
	}

}
