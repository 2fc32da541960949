/*
 * Binds gift exchange records, each showing the gift name, the record date and the cost. It shows
 * the honors block only when the record carries honors.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.coins.GiftExchangeRecordList;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class GiftExchangeRecordAdapter extends LsBaseRecyclerViewAdapter<GiftExchangeRecordList.GiftExchangeRecordItem> {


    public GiftExchangeRecordAdapter(RecyclerView recyclerView, Collection<GiftExchangeRecordList.GiftExchangeRecordItem> list) {
        super(recyclerView, list);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final GiftExchangeRecordList.GiftExchangeRecordItem item, int position, boolean isScrolling) {

        holder.setText(R.id.tv_name,item.getGiftName());
        holder.setText(R.id.tv_time,item.getRecordDate());
        holder.setText(R.id.tv_price,item.getCost()+"");
        // Every bind sets the ll_medals visibility, so a recycled row that showed honors is hidden
        // again when the count is zero or negative.
        if (item.getHonors()>0) {
            holder.getView(R.id.ll_medals).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_num,item.getHonors() + "");
        } else {
            holder.getView(R.id.ll_medals).setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_gift_record;
    }
}
