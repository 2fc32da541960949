/*
 * Reuses HotLineListAdapter for hotline items on a user's homepage and passes both constructor
 * forms straight through. It overrides two binding hooks so rows show neither the category label
 * nor the action bar.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.home.support.HotLineListAdapter;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;

import java.util.Collection;

public class HomepageTrailAdapter extends HotLineListAdapter {
    public HomepageTrailAdapter(RecyclerView recyclerView, Collection<HotLineList.HotLineItem> list, boolean showCategory, OnHotlineClickListener onHotlineClickListener) {
        super(recyclerView, list, showCategory, onHotlineClickListener);
    }

    public HomepageTrailAdapter(RecyclerView recyclerView, Collection<HotLineList.HotLineItem> list, OnHotlineClickListener onHotlineClickListener) {
        super(recyclerView, list, onHotlineClickListener);
    }

    /**
     * The category text is ignored, and ll_category_name is hidden on every row whatever
     * showCategory was passed.
     */
    @Override
    protected void bindCategory(String categoryText, LsBaseRecyclerAdapterHolder holder, HotLineList.HotLineItem item, int position, boolean isScrolling) {
        holder.getView(R.id.ll_category_name).setVisibility(View.GONE);
    }

    /**
     * Both the quick bar and the like block are set to GONE on every bind, so these rows offer no
     * actions.
     */
    @Override
    protected void bindActionBar(LsBaseRecyclerAdapterHolder holder, HotLineList.HotLineItem item, int position, boolean isScrolling) {
        holder.getView(R.id.trail_quickbar).setVisibility(View.GONE);
        holder.getView(R.id.ll_like).setVisibility(View.GONE);
    }
}
