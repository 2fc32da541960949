/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Adapter over a collection: each row is inflated from one layout and filled by convert. */
public abstract class KJAdapter<T> extends BaseAdapter {

    protected Collection<T> mDatas;
    private final int mItemLayoutId;

    public KJAdapter(AbsListView view, Collection<T> data, int itemLayoutId) {
        this.mDatas = data;
        this.mItemLayoutId = itemLayoutId;
    }

    /** Fills the row's views from item. */
    public abstract void convert(AdapterHolder helper, T item);

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        List<T> list = mDatas instanceof List ? (List<T>) mDatas : new ArrayList<T>(mDatas);
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterHolder holder = AdapterHolder.get(convertView, parent, mItemLayoutId, position);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }
}
