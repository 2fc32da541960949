/*
 * Binds search results to one row layout showing each item's title and publish time. The time is
 * turned into text by concatenation before Utils.formatDateTimeSlash formats it, so that method
 * receives a string whatever type getPublishedAt() returns.
 */
package cn.dordator.news.feature.news.support;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.R;
import cn.dordator.news.bean.news.NewsSearchList;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

/**********************************************************
 *
 * Description： 新闻站内查询列表
 *
 **********************************************************
 */
public class NewsSearchAdapter extends LsBaseRecyclerViewAdapter<NewsSearchList.NewsSearchItem> {
    public NewsSearchAdapter(RecyclerView rv, Collection<NewsSearchList.NewsSearchItem> arrays) {
        super(rv, arrays);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final NewsSearchList.NewsSearchItem searchItem, int position, boolean isScrolling) {
        holder.setText(R.id.tv_title, searchItem.getTitle());
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash(searchItem.getPublishedAt()+""));
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_news_search;
    }

}
