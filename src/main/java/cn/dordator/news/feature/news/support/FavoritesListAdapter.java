/*
 * Binds saved favorites into item_favorites_news rows showing an emoji-rendered title, a formatted
 * time and, in edit mode only, a checkbox. Each checkbox writes its state into the row's FavBean
 * and then reports to the check-all listener whether every item is now checked, so that listener
 * must be set before any box changes.
 */
package cn.dordator.news.feature.news.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.feature.user.FavoritesFragment;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class FavoritesListAdapter extends LsBaseRecyclerViewAdapter<FavBean> {
    /**
     * Read only during binding, so after setEditMode the list must be rebound for checkboxes to
     * appear or hide.
     */
    private boolean editMode = false;//是否处于编辑模式
    public boolean getEditMode() {
        return editMode;
    }

    public void setEditMode(boolean e) {
        editMode = e;
    }

    FavoritesFragment.OnCheckAllListener checkAllListener;

    public FavoritesListAdapter(RecyclerView recyclerView, Collection<FavBean> datas) {
        super(recyclerView, datas);
    }

    public void setCheckAllListener(FavoritesFragment.OnCheckAllListener listener) {
        checkAllListener = listener;
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_favorites_news;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, FavBean data, int position, boolean isScrolling) {
        bindCheckBox(holder, data);
        holder.setText(R.id.tv_title, InputHelper.displayEmoji(AppContext.getInstance().getResources(), data.getTitle()));
        holder.setText(R.id.tv_time, Utils.formatDateTimeSeconds(data.getTime() + ""));

    }


    private void bindCheckBox(LsBaseRecyclerAdapterHolder holder, final FavBean favBean) {
        //进入编辑模式，显示checkbox
        if (editMode)
            holder.getView(R.id.cb_favorites).setVisibility(View.VISIBLE);
        else
            holder.getView(R.id.cb_favorites).setVisibility(View.GONE);
        ((CheckBox) holder.getView(R.id.cb_favorites)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                favBean.setChecked(isChecked);
                checkAllListener.onCheckAllChanged(isAllChecked());
            }
        });
        if (favBean.isChecked())
            ((CheckBox) holder.getView(R.id.cb_favorites)).setChecked(true);
        else
            ((CheckBox) holder.getView(R.id.cb_favorites)).setChecked(false);

    }

    //判断是否全选
    private boolean isAllChecked() {
        // Scans until the first unchecked bean: with three items whose second is unchecked it
        // returns false after two checks; an empty list returns true.
        Collection<FavBean> favBeans = getItems();
        boolean flag = true;
        for (FavBean favBeen : favBeans) {
            if (!favBeen.isChecked()) {
                flag = false;
                break;
            }
        }
        return flag;
    }
}
