/*
 * Binds medal ranking rows, each showing a rank number, a nickname and a medal total, using the
 * item_medal_rank layout.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.R;
import cn.dordator.news.bean.medals.MedalRankList;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class MedalRankAdapter extends LsBaseRecyclerViewAdapter<MedalRankList.MedalRankItem> {

    public MedalRankAdapter(RecyclerView recyclerView,
                            Collection<MedalRankList.MedalRankItem> list) {
        super(recyclerView, list);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final MedalRankList.MedalRankItem item, int position, boolean isScrolling) {
        // The numeric rank and total are turned into strings before being shown.
        holder.setText(R.id.tv_id,item.getRank()+"");
        holder.setText(R.id.tv_user,item.getNickname());
        holder.setText(R.id.tv_count,item.getTotal()+"");

    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_medal_rank;
    }
}
