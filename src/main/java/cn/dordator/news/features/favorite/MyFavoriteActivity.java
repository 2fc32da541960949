/*
 * Shows the logged-in user's saved news from the local favorite store in a list without
 * pull-to-refresh, and lets the user check and delete entries. onRunFirstFix loads the list
 * asynchronously, formats each row's time and hands it to the adapter made in onRunCreateAdapter.
 * One action-bar item steps through the titles delete, select all and cancel, and its current
 * content description decides what a tap does. The cancel and delete buttons show only in edit
 * mode. Deleting asks for confirmation, removes each checked row and then reloads the list.
 */
package cn.dordator.news.features.favorite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.favorite.support.FavoriteListAdapter;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import java.util.List;
import java.util.Map;

/**
 * 我的收藏
 */
public class MyFavoriteActivity extends BaseActivity {

    private LsSimpleAdapterList listAdapter;
    private greendroid.widget.ActionBarItem selectAllItem;
    private FavoriteListAdapter favoriteAdapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActionBarContentView(R.layout.activity_myfavorite);
        setTitle("我的收藏");
        listAdapter = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
        listAdapter.setCacheOptions(null, 0, 0);
        listAdapter.setCanRefresh(false);
        listAdapter.setupView();
        // This item's title is the page's edit state, read back in onHandleActionBarItemClick.
        selectAllItem = addActionBarItem(R.string.btn_delete);

        aq.id(R.id.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });

        // The dialog is built once and reused for every delete.
        final AlertDialog dialog = UIHelper.createDialogBuilder((Context) getActivity()).setMessage("您确定要删除已选收藏吗?")
                .setTitle(R.string.app_name)
                .setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Iterates the adapter's live checked set, so it sees exactly what is
                        // checked when OK is pressed.
                        for (Map<String, Object> item : favoriteAdapter.getCheckedItems()) {
                            AppContext.favoriteManager.removeFavorite(item, AppContext.getLoginUid());
                        }
                        // Reloads the list so the removed rows disappear.
                        onRunFirstFix();
                    }
                })
                .create();
        aq.id(R.id.delete).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked the tap is ignored and no dialog opens.
                if (favoriteAdapter.getCheckedItems().size() > 0)
                    dialog.show();
            }
        });
    }

    @Override
    protected View getScrollableView() {
        return listAdapter.getListView();
    }

    /**
     * Leaving edit mode puts the item's title back to delete, and entering sets it to select all.
     * Both directions clear the checked set through setEditable.
     */
    private void setEditMode(boolean state) {
        aq.id(R.id.operator_container).visibility(state ? View.VISIBLE : View.GONE);
        setItemTitle(selectAllItem, state ? R.string.btn_select_all : R.string.btn_delete);
        favoriteAdapter.setEditable(state);
    }

    private void loadFavorites() {
        AppContext.favoriteManager.queryFavorites(AppContext.getLoginUid(), new AssetsDataManager.OnQueryDone() {
            @Override
            public void onResult(Object data) {
                List result = (List) data;
                LsSimpleAdapter adapter = listAdapter.getAdapterAs(LsSimpleAdapter.class);
                // Must run before setData so the "_time" and "_is_editing" keys exist when rows
                // bind.
                formatItems(result);
                adapter.setData(result);
                adapter.notifyDataSetChanged();
                // An empty result still replaces the old rows, so the list is cleared before the
                // toast shows.
                if (result.size() <= 0)
                    UIHelper.showToast(getContext(), "尚未收藏任何新闻");
            }
        });
    }

    @Override
    public boolean onHandleActionBarItemClick(greendroid.widget.ActionBarItem item, int position) {
        // With no rows the tap changes nothing, but it is still reported as handled.
        if (favoriteAdapter.getCount() > 0) {
            // Compares the content description with the three string resources to pick a state. A
            // value matching none of them leaves the tap without effect.
            CharSequence title = selectAllItem.getContentDescription();
            if (getResources().getString(R.string.btn_delete).equals(title)) {
                // Delete starts disabled because entering edit mode clears every check.
                aq.id(R.id.delete).enabled(false);
                setEditMode(true);
            } else if (getResources().getString(R.string.btn_select_all).equals(title)) {
                favoriteAdapter.selectAll();
                // After select all, the next tap of the same item clears the selection.
                setItemTitle(selectAllItem, R.string.btn_cancel);
                aq.id(R.id.delete).enabled(true);
            } else if (getResources().getString(R.string.btn_cancel).equals(title)) {
                favoriteAdapter.clearChecked();
                setItemTitle(selectAllItem, R.string.btn_select_all);
                aq.id(R.id.delete).enabled(false);
            }
        }

        return true;
    }

    /**
     * Adds display-only keys to each row map in place.
     */
    private void formatItems(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            item.put("_time",
                    Format.FMT_DATE_DAY.format(Q.getValue(item, "time", Number.class).longValue() * 1000L));
            // Gives the adapter's checkbox mapping a value; the actual visibility and checked
            // state are set in getView.
            item.put("_is_editing", false);
        }
    }

    public ListAdapter onRunCreateAdapter() {
        favoriteAdapter = new FavoriteListAdapter(getContext(), new FavoriteListAdapter.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Map<String, Object> item, CompoundButton button, boolean checked) {
                // Re-evaluated on each toggle, so unchecking the last row disables delete again.
                aq.id(R.id.delete).enabled(favoriteAdapter.getCheckedItems().size() > 0);
            }
        });
        return favoriteAdapter;
    }

    public void onRunFirstFix() {
        loadFavorites();
    }

    public void onHandleItemClicked(Map<?, ?> item) {
        // Passes the whole loaded list along with the tapped item.
        LsNewsListAdapter.openNewsItem(this, item, ((LsSimpleAdapter) listAdapter.getAdapter()).getItems());
    }
}
