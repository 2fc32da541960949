/*
 * Binds a grid of medals, choosing an icon for each medal by its id from two fixed tables, a
 * full-color one for medals held and a gray one for medals not held. The count badge appears only
 * for held medals that allow multiples. Both tables are public and static, so other code can look
 * up the same icons by id.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.medals.MedalList;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class MyMedalListAdapter extends LsBaseRecyclerViewAdapter<MedalList.MedalItem> {

    /**
     * Maps medal ids 1 to 10 to full-color icons; grayMedalIcons below uses the same ids for the
     * gray forms.
     */
    public static final SparseIntArray selectedMedalIcons = new SparseIntArray() {
        {
            put(1, R.mipmap.medal_weighty_advice);
            put(2, R.mipmap.medal_hundred_responses);
            put(3, R.mipmap.medal_opinion_leaders);
            put(4, R.mipmap.medal_specific);
            put(5, R.mipmap.medal_building_expert);
            put(6, R.mipmap.medal_night_day);
            put(7, R.mipmap.medal_rise_up_early);
            put(8, R.mipmap.medal_sofa);
            put(9, R.mipmap.medal_identity);
            put(10, R.mipmap.medal_share);
        };
    };
    public static final SparseIntArray grayMedalIcons = new SparseIntArray() {
        {
            put(1, R.mipmap.medal_weighty_advice_gray);
            put(2, R.mipmap.medal_hundred_responses_gray);
            put(3, R.mipmap.medal_opinion_leaders_gray);
            put(4, R.mipmap.medal_specific_gray);
            put(5, R.mipmap.medal_building_expert_gray);
            put(6, R.mipmap.medal_night_day_gray);
            put(7, R.mipmap.medal_rise_up_early_gray);
            put(8, R.mipmap.medal_sofa_gray);
            put(9, R.mipmap.medal_identity_gray);
            put(10, R.mipmap.medal_share_gray);
        };
    };

    public MyMedalListAdapter(RecyclerView recyclerView, Collection<MedalList.MedalItem> list) {
        super(recyclerView, list);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final MedalList.MedalItem item, int position, boolean isScrolling) {
        // A medal whose id has no entry in selectedMedalIcons gets no binding at all, neither icon
        // nor name.
        if (MyMedalListAdapter.selectedMedalIcons.indexOfKey(item.getId()) >= 0) {
            // A count above zero counts as earned. For example, count 3 with multi 1 shows the
            // color icon and a visible "3"; with multi 0 the number is hidden.
            if (item.getCount() > 0) {
                holder.setImageResource2(R.id.iv_img,MyMedalListAdapter.selectedMedalIcons.get(item.getId()));
                holder.setText(R.id.tv_num,item.getCount()+"");
                holder.getView(R.id.tv_num).setVisibility(item.getMulti()==0? View.GONE:View.VISIBLE);
            } else {
                // A count of zero or less shows the gray icon and hides the count.
                holder.setImageResource2(R.id.iv_img,MyMedalListAdapter.grayMedalIcons.get(item.getId()));
                holder.getView(R.id.tv_num).setVisibility(View.GONE);
            }
            holder.setText(R.id.tv_name,item.getName());

        }
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_medal;
    }
}
