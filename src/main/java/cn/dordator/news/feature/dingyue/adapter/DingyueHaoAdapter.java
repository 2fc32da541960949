/*
 * Binds subscription accounts to rows showing an icon, a title and a subscribe button whose
 * colours and label follow the item's subscribed flag. getItems answers with
 * DingyueManager.getSubscribedHaos(), not with anything this adapter holds. A click on the button
 * is handed to the listener through onRightClickAt with the item and the position it was bound at.
 * The unsubscribable flag changes only the label of subscribed rows.
 */
package cn.dordator.news.feature.dingyue.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;
import java.util.List;

public class DingyueHaoAdapter extends LsBaseRecyclerViewAdapter<DingyueHao> {
    /**
     * Set only by the four-argument constructor. When true, subscribed rows read 退订 (unsubscribe)
     * instead of 已订阅 (subscribed); unsubscribed rows read 订阅 either way.
     */
    private boolean unsubscribable = false;
    /**
     * This adapter calls only onRightClickAt; onRightClick is never invoked here.
     */
    public interface onRightClickListener {
        void onRightClick(DingyueHao dingyueHao);

        void onRightClickAt(DingyueHao dingyueHao, int pos);
    }

    onRightClickListener rightClickListener;

    public DingyueHaoAdapter(RecyclerView recyclerView, Collection<DingyueHao> entity, onRightClickListener listener) {
        super(recyclerView, entity);
        this.rightClickListener = listener;
    }

    public DingyueHaoAdapter(RecyclerView recyclerView, Collection<DingyueHao> entity, onRightClickListener listener, boolean isUnsubscribable) {
        super(recyclerView, entity);
        this.rightClickListener = listener;
        this.unsubscribable = isUnsubscribable;
    }

    @Override
    public List<DingyueHao> getItems() {
        // Any caller reading items through this method gets the manager's subscribed list,
        // whatever collection was given to the constructor.
        return DingyueManager.getSubscribedHaos();
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder helper, final DingyueHao item, final int position, boolean totalCount) {
        helper.setImageUrl(R.id.iv_dingyue_icon, item.getIcon());
        helper.setText(R.id.tv_dingyuehao_name, item.getTitle());
        Button button = (Button) helper.getView(R.id.tv_dingyuehao);

        // Text colour, border and label are all set in both branches, so a recycled button never
        // keeps its previous state.
        if (item.isSubscribed()) {
            button.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
            button.setBackgroundResource(R.drawable.border_dingyue_grey);
            if (unsubscribable) {
                button.setText("退订");
            } else {
                button.setText("已订阅");
            }
        } else {
            button.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
            button.setBackgroundResource(R.drawable.border_dingyue);
            button.setText("订阅");
        }
        // The anonymous listener captures item and position at bind time, so the reported position
        // is the one this row had when it was last bound.
        helper.getView(R.id.tv_dingyuehao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightClickListener.onRightClickAt(item, position);
            }
        });
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.dingyuehao_item;
    }
}
