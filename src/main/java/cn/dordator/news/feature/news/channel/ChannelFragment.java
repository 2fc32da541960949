package cn.dordator.news.feature.news.channel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.news.ChannelItem;
import cn.dordator.news.datamanage.ChannelManager;
import cn.dordator.news.feature.news.channel.helper.ItemDragHelperCallback;
import cn.dordator.news.feature.news.channel.helper.OnDragVHListener;
import cn.dordator.news.feature.news.channel.helper.OnItemMoveListener;
import cn.dordator.news.ui.base.LsBaseFragment;

import java.util.ArrayList;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * 栏目管理页面。上面是首页显示的栏目，长按拖动排序，编辑状态下点击移到下面；下面是未显示的栏目，点击加到上面。
 * 每次改动都由 ChannelManager 保存（"show"/"hide"），首页返回后据此重建栏目。不在编辑状态时点击上面的栏目，
 * 以结果 9009 和该栏目的 position 返回首页。第一个栏目固定，不能移除也不能拖动。
 */
public class ChannelFragment extends LsBaseFragment {

    private static final int SPAN_COUNT = 4;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FIXED = 1;
    private static final int TYPE_SHOWN = 2;
    private static final int TYPE_HIDDEN = 3;

    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ArrayList<ChannelItem> shownChannels;
    private ArrayList<ChannelItem> hiddenChannels;
    private boolean editing = false;

    @Override
    protected int getLayoutId() {
        // 页面不用布局文件，视图在 inflaterView 中创建
        return 0;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        this.inflater = inflater;
        recyclerView = new RecyclerView(activity);
        fragmentRootView = recyclerView;
        initTitle(fragmentRootView);
        return fragmentRootView;
    }

    @Override
    protected void initData() {
        super.initData();
        shownChannels = ChannelManager.loadSelectedChannels("show");
        hiddenChannels = ChannelManager.loadSelectedChannels("hide");
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        getTitleBuilder().setRightText("编辑");
        GridLayoutManager layoutManager = new GridLayoutManager(activity, SPAN_COUNT);
        // 两个标题各占一整行
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == TYPE_HEADER ? SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);
        itemTouchHelper = new ItemTouchHelper(new ItemDragHelperCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        if (v.getId() == getTitleBuilder().getRightTextId()) {
            editing = !editing;
            getTitleBuilder().setRightText(editing ? "完成" : "编辑");
            adapter.notifyDataSetChanged();
        }
    }

    private void saveChannels() {
        ChannelManager.saveChannels(shownChannels, "show");
        ChannelManager.saveChannels(hiddenChannels, "hide");
    }

    /**
     * 回到首页并选中该栏目
     */
    private void openChannel(int index) {
        Intent data = new Intent();
        data.putExtra("position", index);
        activity.setResult(9009, data);
        goBack();
    }

    /**
     * 位置 0 是"我的栏目"标题，其后是显示的栏目，再后是"更多栏目"标题和未显示的栏目。
     */
    private class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements OnItemMoveListener {

        @Override
        public int getItemCount() {
            return shownChannels.size() + hiddenChannels.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == shownChannels.size() + 1) {
                return TYPE_HEADER;
            }
            if (position == 1) {
                return TYPE_FIXED;
            }
            return position <= shownChannels.size() ? TYPE_SHOWN : TYPE_HIDDEN;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new TextView(activity);
            int padding = DensityUtils.dip2px(activity, 10);
            textView.setPadding(padding, padding, padding, padding);
            if (viewType == TYPE_HEADER) {
                return new HeaderHolder(textView);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            textView.setBackgroundResource(R.drawable.border_grey);
            GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = DensityUtils.dip2px(activity, 5);
            params.setMargins(margin, margin, margin, margin);
            textView.setLayoutParams(params);
            return new ChannelHolder(textView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView;
            int viewType = getItemViewType(position);
            if (viewType == TYPE_HEADER) {
                if (position == 0) {
                    textView.setText(editing ? "我的栏目  点击移除，长按拖动排序" : "我的栏目  点击进入栏目，长按拖动排序");
                } else {
                    textView.setText("更多栏目  点击添加栏目");
                }
            } else if (viewType == TYPE_HIDDEN) {
                textView.setText(hiddenChannels.get(position - shownChannels.size() - 2).getTitle());
            } else {
                textView.setText(shownChannels.get(position - 1).getTitle());
            }
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            ChannelItem item = shownChannels.remove(fromPosition - 1);
            shownChannels.add(toPosition - 1, item);
            notifyItemMoved(fromPosition, toPosition);
            saveChannels();
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    private class ChannelHolder extends RecyclerView.ViewHolder implements OnDragVHListener,
            View.OnClickListener, View.OnLongClickListener {

        ChannelHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int viewType = getItemViewType();
            if (viewType == TYPE_HIDDEN) {
                shownChannels.add(hiddenChannels.remove(position - shownChannels.size() - 2));
                saveChannels();
                adapter.notifyDataSetChanged();
            } else if (!editing) {
                openChannel(position - 1);
            } else if (viewType == TYPE_SHOWN) {
                hiddenChannels.add(0, shownChannels.remove(position - 1));
                saveChannels();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (getItemViewType() != TYPE_SHOWN) {
                return false;
            }
            itemTouchHelper.startDrag(this);
            return true;
        }

        @Override
        public void onItemSelected() {
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1f);
        }
    }
}
