/*
 * Reuses LifeListAdapter for life items on a user's homepage. The only change is that the
 * quick-action bar is hidden on every row instead of binding the answer buttons.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.home.support.LifeListAdapter;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;

import java.util.Collection;

public class HomepageLifeAdapter extends LifeListAdapter {
    public HomepageLifeAdapter(RecyclerView recyclerView, Collection<LifeItem> list, ClickListener listener) {
        super(recyclerView, list, listener);
    }

    public HomepageLifeAdapter(RecyclerView recyclerView, Collection<LifeItem> list, ClickListener listener, boolean selectMode) {
        super(recyclerView, list, listener, selectMode);
    }

    /**
     * Replaces the parent's answer-button binding; every row gets trail_quickbar set to GONE and
     * no buttons are wired.
     */
    @Override
    protected void bindAnswerButtons(LsBaseRecyclerAdapterHolder holder, LifeItem item, int position, boolean isScrolling) {
        holder.getView(R.id.trail_quickbar).setVisibility(View.GONE);
    }
}
