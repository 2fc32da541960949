/*
 * Holds the rows in items and turns each map into a row view on request. Callers set the row
 * layout and the key-to-id mapping first. They then fill the list with setData or appendData,
 * which both run the optional itemProcessor on each map before storing it under the write lock.
 * getView inflates a row the first time, calls resetView on a recycled one, then lets bindView
 * fill each mapped child. The lock methods are public so outside code can hold the same lock while
 * it works with items.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.news.ViewBinders;
import cn.dordator.news.common.Q;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 以 Map 列表为数据的列表适配器：每行用 itemLayout 生成，setMapping 的键和视图 id 按位置一一对应，
 * 值先交给 ViewBinder（默认 ViewBinders.defaultBinder），它不处理时按 SimpleAdapter 的规则绑定
 * （Checkable 取布尔值，TextView 显示文字，ImageView 取资源 id 或图片地址）。
 */
public class LsSimpleAdapter extends BaseAdapter {

	/**
	 * 数据放入适配器时对每一项调用，position 为该项在整个列表中的位置。
	 */
	public interface ItemProcessor {
		void process(int position, Map<String, Object> item);
	}

	protected Context context;
	protected List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	protected int itemLayout;
	protected String[] from = new String[0];
	protected int[] to = new int[0];
	protected SimpleAdapter.ViewBinder viewBinder = ViewBinders.defaultBinder;
	protected ItemProcessor itemProcessor;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public LsSimpleAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 地址的缓存键后缀，同一地址总是同一个键。
	 */
	public static String hashKey(String url) {
		// Uses String.hashCode in hex, so "abc" gives 17862; a negative hash gives eight hex
		// digits, and different addresses can share a key.
		return Integer.toHexString(url.hashCode());
	}

	public void setItemLayout(int itemLayout) {
		this.itemLayout = itemLayout;
	}

	public void setMapping(String[] from, int[] to) {
		this.from = from;
		this.to = to;
	}

	public void setViewBinder(SimpleAdapter.ViewBinder viewBinder) {
		this.viewBinder = viewBinder;
	}

	public void setItemProcessor(ItemProcessor itemProcessor) {
		this.itemProcessor = itemProcessor;
	}

	public void setData(List<Map<String, Object>> data) {
		lockWrite();
		try {
			// A fresh list instead of clearing the old one, so a list obtained earlier from
			// getItems keeps its old contents.
			items = new ArrayList<Map<String, Object>>();
			addItems(data);
		} finally {
			unlockWrite();
		}
	}

	public void appendData(List<Map<String, Object>> data) {
		lockWrite();
		try {
			addItems(data);
		} finally {
			unlockWrite();
		}
	}

	private void addItems(List<Map<String, Object>> data) {
		if (data == null)
			return;
		for (Map<String, Object> item : data) {
			if (itemProcessor != null)
				itemProcessor.process(items.size(), item);
			items.add(item);
		}
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}

	public void lockRead() {
		lock.readLock().lock();
	}

	public void unlockRead() {
		lock.readLock().unlock();
	}

	public void lockWrite() {
		lock.writeLock().lock();
	}

	public void unlockWrite() {
		lock.writeLock().unlock();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with attachToRoot false leaves adding the row to the list view; resetView runs
		// only for recycled rows.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(itemLayout, parent, false);
		else
			resetView(convertView);
		bindView(position, convertView);
		return convertView;
	}

	/**
	 * 复用的行视图在重新绑定之前调用，子类在这里清除上一行留下的状态。
	 */
	protected void resetView(View convertView) {
	}

	protected void bindView(int position, View convertView) {
		Map<String, Object> item = getItem(position);
		// from and to are paired by index; a mapped id missing from this row is skipped.
		for (int i = 0; i < from.length; i++) {
			View view = convertView.findViewById(to[i]);
			if (view == null)
				continue;
			Object data = item.get(from[i]);
			String text = data == null ? "" : data.toString();
			// A binder returning true has fully handled the view; missing data reaches it as null
			// with empty text.
			if (viewBinder != null && viewBinder.setViewValue(view, data, text))
				continue;
			// Checkable is tested before TextView because a check box is both, and a Boolean
			// should set its checked state rather than its text.
			if (view instanceof Checkable && data instanceof Boolean)
				((Checkable) view).setChecked((Boolean) data);
			else if (view instanceof TextView)
				((TextView) view).setText(text);
			else if (view instanceof ImageView && data instanceof Integer)
				((ImageView) view).setImageResource((Integer) data);
			else if (view instanceof ImageView)
				Q.createQuery(view).image(text);
		}
	}
}
