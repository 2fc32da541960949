/*
 * Binds a collection of OfflineNewsItem objects to a RecyclerView through the base adapter,
 * inflating item_offline_news for every row whatever the view type.
 */
package cn.dordator.news.bean.offline.support;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.R;
import cn.dordator.news.bean.offline.OfflineNewsItem;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class OfflineNewsListAdapter extends LsBaseRecyclerViewAdapter<OfflineNewsItem> {
    public OfflineNewsListAdapter(RecyclerView recyclerView, Collection<OfflineNewsItem> datas) {
        super(recyclerView, datas);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, OfflineNewsItem item, int position, boolean isScrolling) {
        // Only the title reaches the row; the other item fields are not bound, and position and
        // isScrolling play no part.
        holder.setText(R.id.tv_title, item.getTitle());

    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_offline_news;
    }


}
