/*
 * Binds each category label to a row of the item_pop_list layout and shows only its title in
 * tv_content; clicks, data storage and view inflation are left to LsBaseRecyclerViewAdapter, which
 * calls convert for every bound row.
 */
package cn.dordator.news.feature.life.support;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.R;
import cn.dordator.news.bean.life.LifeSearchLabels;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class LifeCateAdapter extends LsBaseRecyclerViewAdapter<LifeSearchLabels.Labels> {

    public LifeCateAdapter(RecyclerView recyclerView, Collection<LifeSearchLabels.Labels> list) {
        super(recyclerView, list);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final LifeSearchLabels.Labels labels, final int position, boolean isScrolling) {
        holder.setText(R.id.tv_content, labels.getTitle());
    }

    @Override
    public int getLayoutId(int viewType) {
        // Every row uses this one layout, whatever viewType is passed in.
        return R.layout.item_pop_list;
    }
}
