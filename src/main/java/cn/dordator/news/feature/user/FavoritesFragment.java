/*
 * Shows the user's favorites in a paged recycler list. Logged-in users load them from the
 * "favorite" server endpoint, and guests load a locally cached JSON array; both paths pass a JSON
 * string to parseJsonAsync, and parseList turns such a body into a FavList. Guest items are sorted
 * newest-time-first, and paging is pinned to one page. A title-bar button toggles edit mode, in
 * which item clicks toggle check flags instead of opening links. The select-all box and the delete
 * button read and write those same flags on the adapter's items. Deleting asks for confirmation,
 * removes the checked items from the adapter list, then hands them to FavoriteManager.
 */
package cn.dordator.news.feature.user;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.FavList;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.news.support.FavoritesListAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LsCache;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;

public class FavoritesFragment extends LsBaseListRecyclerViewFragment<FavBean> {
    @BindView(id = R.id.cb_select_all_favorite)
    CheckBox cbSelectAll;
    @BindView(id = R.id.tv_favorite_delete)
    TextView tvDelete;
    @BindView(id = R.id.ll_check_favorites)
    LinearLayout llCheckFavorites;

    @Override
    protected void initExtraViews() {
        // Empty-state text for a list with no favorites; it means "no content yet".
        this.emptyLayout.setNoDataContent("暂无内容");
        super.initExtraViews();

    }

    @Override
    protected ListEntityInterface<FavBean> parseList(String responseBody) throws HttpResponseResultException {

        // Logged-in bodies are server responses and go through Parser.parseEntity. Guest bodies
        // are a bare JSON array, so they are parsed here with parseArray.
        ListEntityInterface<FavBean> parsedResponse = null;
        if (UserManager.isLoggedIn()) {
            parsedResponse = Parser.parseEntity(new FavList(),
                    responseBody);
        } else {
            FavList favList = new FavList();
            parsedResponse = favList;
            try {
                JSONArray jsonArray = new JSONArray(responseBody);
                favList.parseArray(jsonArray);
            } catch (JSONException e) {
                // A malformed guest string is only printed, and the FavList is still returned
                // instead of failing the load.
                e.printStackTrace();
            }
            // --游客登录收藏排序
            if(!UserManager.isLoggedIn() && favList.getItems() != null) {
                // Sorts in place by getTime, descending, because o2 is compared against o1. For
                // example, items with times 5 and 9 end up ordered 9, 5, and equal times keep
                // their order because Collections.sort is stable.
                Collections.sort(favList.getItems(), new Comparator<Object>() {
                    @Override
                    public int compare(Object o, Object o2) {
                        return this.compareDescending((FavBean)o, (FavBean)o2);
                    }
                    public int compareDescending(FavBean o1, FavBean o2) {
                        Integer o1Number = o1.getTime();
                        return Integer.valueOf(o2.getTime()).compareTo(o1Number);
                    }
                });
            }

        }
        return parsedResponse;
    }

    @Override
    protected void showData(List<FavBean> data) {
        // Guest favorites are one local array, so paging is fixed at page 1 of 1.
        if (!UserManager.isLoggedIn()) {// 游客无法加载
            currentPage = 1;
            totalPage = 1;
        }
        getTitleBuilder().setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode cannot be entered while the list has zero items.
                if (adapter.getItemCount() == 0)//当没有收藏时点击编辑无效
                    return;
                // The visibility of the checkbox bar is the edit-mode state. GONE enters edit mode
                // with the "取消" label, and VISIBLE leaves it with the "编辑" label;
                // notifyDataSetChanged redraws the items in the new mode.
                if (llCheckFavorites.getVisibility() == View.GONE) {
                    llCheckFavorites.setVisibility(View.VISIBLE);
                    getTitleBuilder().setRightText("取消");
                    ((FavoritesListAdapter) adapter).setEditMode(true);
                    adapter.notifyDataSetChanged();
                } else if (llCheckFavorites.getVisibility() == View.VISIBLE) {
                    llCheckFavorites.setVisibility(View.GONE);
                    getTitleBuilder().setRightText("编辑");
                    ((FavoritesListAdapter) adapter).setEditMode(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        cbSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the select-all box's state onto every loaded item, then re-evaluates
                // whether delete is enabled.
                for (FavBean favBean : adapter.getItems()
                        ) {
                    favBean.setChecked(cbSelectAll.isChecked());
                }
                updateDeleteButton();
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
        super.showData(data);
    }

    /**
     * Shows the delete confirmation on the shared dialog builder after clearing its custom view.
     * The "取消" button's listener does nothing, and "确定" performs the deletion.
     */
    private void cancelParserTask() {
        NiftyDialogBuilder.getInstance(activity).clearCustomView();
        NiftyDialogBuilder.showTwoButtonDialog(activity, "你确定删除吗？", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array is sized to all items, not only the checked ones, so slots past the
                // checked count stay 0. For example, 5 items with 2 checked give [idA, idB, 0, 0,
                // 0].
                int[] deleteIds = new int[adapter.getItemCount()];
                ArrayList<FavBean> checkedFavBeans = new ArrayList<FavBean>();
                for (FavBean favBean : adapter.getItems()
                        ) {
                    if (favBean.isChecked()) {
                        checkedFavBeans.add(favBean);
                    }
                }
                for (int i = 0; i < checkedFavBeans.size(); i++) {
                    deleteIds[i] = checkedFavBeans.get(i).getId();
                }

                // Checked items leave the adapter's list before FavoriteManager is called. The
                // edit bar and title are reset only in onSucceed.
                adapter.getItems().removeAll(checkedFavBeans);
                FavoriteManager.removeFavorites(checkedFavBeans, deleteIds, new FavoriteManager.OnSucceedHandler() {
                    @Override
                    public void onSucceed() {
                        showToast("删除成功");
                        llCheckFavorites.setVisibility(View.GONE);
                        getTitleBuilder().setRightText("编辑");
                        ((FavoritesListAdapter) adapter).setEditMode(false);
                        adapter.notifyDataSetChanged();
                        // The empty state is shown only when both the adapter count is zero and
                        // isListEmpty holds.
                        if (adapter.getItemCount() == 0 && isListEmpty()) {
                            emptyLayout.setErrorType(EmptyLayout.NODATA);
                        }
                    }
                });
            }
        });

    }

    /**
     * Returns true as soon as one checked item is found, after wiring the delete button to the
     * confirmation dialog and coloring it active. With no checked item, the button's listener is
     * removed and it is greyed out.
     */
    private boolean updateDeleteButton() {
        for (FavBean favBean : adapter.getItems()
                ) {
            if (favBean.isChecked()) {
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelParserTask();
                    }
                });
                tvDelete.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
                return true;
            }
        }
        tvDelete.setOnClickListener(null);
        tvDelete.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
        return false;
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        getTitleBuilder().setRightText("编辑");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_list_recyclerview_favorites;
    }

    @Override
    protected LsBaseRecyclerViewAdapter<FavBean> createAdapter() {
        // The adapter's check-all callback keeps cbSelectAll in step with per-item toggles.
        // setChecked does not fire the box's OnClickListener, so this does not loop back into
        // select-all.
        FavoritesListAdapter adapter = new FavoritesListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList());
        adapter.setCheckAllListener(new OnCheckAllListener() {
            @Override
            public void onCheckAllChanged(boolean checkAll) {
                cbSelectAll.setChecked(checkAll);
            }
        });
        return adapter;
    }

    @Override
    protected void loadPage(int Page) {
        // Logged-in users get a GET request with the page number. Success forwards the body to
        // parseJsonAsync, and failure calls onLoadFailed before the base callbacks run.
        if (UserManager.isLoggedIn()) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("page", Page);
            HttpCallBack httpCallBack = new HttpCallBack() {
                @Override
                public void onSuccess(String s) {
                    parseJsonAsync(s);
                    super.onSuccess(s);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    onLoadFailed();
                    super.onFailure(errorNo, strMsg);
                }
            };
            requestGet("favorite", params, true, httpCallBack);
        } else {
            // Guests without a cached "fav" array get "[]", so the usual parse path still runs and
            // yields an empty list.
            if (LsCache.get(activity).getAsJSONArray("fav") != null) {
                parseJsonAsync(FavoriteManager.getGuestFavoritesJson());
            } else {
                parseJsonAsync("[]");//返回空的JSON数组
            }
        }
    }

    @Override
    protected void onItemClicked(View view, FavBean model, int position) {
        // In edit mode a click toggles the item's check; otherwise it opens the item's link. The
        // delete button is re-evaluated in both cases.
        if (((FavoritesListAdapter) adapter).getEditMode()) {
            model.setChecked(!model.isChecked());
            adapter.notifyDataSetChanged();
        } else {
            LinkUtils.openLink(activity, model.getLink());
        }
        updateDeleteButton();
    }

    /**
     * Lets the adapter report whether every item is checked, so the select-all box can mirror it.
     */
    public interface OnCheckAllListener {
        void onCheckAllChanged(boolean checkAll);

    }


}
