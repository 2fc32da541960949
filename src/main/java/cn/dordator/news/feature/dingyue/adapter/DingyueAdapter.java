/*
 * Binds subscription categories to a RecyclerView, showing each category's name and marking one
 * selected row with a different underline background.
 */
package cn.dordator.news.feature.dingyue.adapter;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.R;
import cn.dordator.news.bean.dingyue.Dingyue;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class DingyueAdapter extends LsBaseRecyclerViewAdapter<Dingyue> {
    /**
     * Index of the highlighted row, starting at the first row. setSelectedPosition only stores the
     * value and redraws nothing, so the new highlight shows only after rows are bound again.
     */
    int selectedPosition = 0;

    public DingyueAdapter(RecyclerView recyclerView, Collection<Dingyue> entity) {
        super(recyclerView, entity);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder helper, Dingyue item, int position, boolean totalCount) {
        helper.setText(R.id.tv_dingyue, item.getName());
        // Both branches set a background, so a recycled row never keeps the highlight it had at
        // another position.
        if (position == selectedPosition) {
            helper.getView(R.id.ll_dingyue).setBackgroundResource(R.drawable.edt_bottom_line);
        } else
            helper.getView(R.id.ll_dingyue).setBackgroundResource(R.drawable.edt_bottom_line_grey);

    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.dingyue_item;
    }
}
