/*
 * Binds coin history entries, each showing a slash-formatted time, a detail text and a count built
 * from the entry's type and number, using the shared item_medal_record row layout.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.R;
import cn.dordator.news.bean.coins.CoinsList;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class CoinRecordAdapter extends LsBaseRecyclerViewAdapter<CoinsList.CoinItem> {

    public CoinRecordAdapter(RecyclerView recyclerView,
                             Collection<CoinsList.CoinItem> list) {
        super(recyclerView, list);
    }
    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final CoinsList.CoinItem item, int position, boolean isScrolling) {
        // The raw time value is turned into a string before Utils.formatDateTimeSlash formats it.
        holder.setText(R.id.tv_time,Utils.formatDateTimeSlash(item.getTime() + ""));
        holder.setText(R.id.tv_content,item.getDetail());
        holder.setText(R.id.tv_count,item.getType()+ item.getNumber());
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_medal_record;
    }
}
