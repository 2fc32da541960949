/*
 * Lists the user's own trail items under two tabs: posts from "trail/my_trail" (tab 0) and
 * followed items from "trail/my_att" (tab 1). Tapping a tab records currentTab, points the shared
 * list at the matching API and refreshes it. The API callback and the item listener both read
 * currentTab to decide tab-specific behavior. Opening an item's detail uses request code 1287, and
 * a successful result removes the returned id from the list.
 */
package cn.dordator.news.features.trail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.trail.support.LsTrailListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsScrollNavigation;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * TrailListPage版块
 *
 */
public class MyTrailActivity extends BaseActivity {


    List<Map<String, Object>> tabData;
    LsScrollNavigation navigation;
    LsSimpleAdapterList adapterList;
    /**
     * Index of the selected tab: 0 for posts, 1 for followed. Set only in the tab tap listener, so
     * it stays 0 until a tab is tapped.
     */
    int currentTab;

    LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {

        @Override
        public void onRequestStart(String api, int method, Object page) {

        }

        @Override
        public void onSuccess(String api, Result result) {
            // pager is final so the asynchronous callback below can read it after onSuccess
            // returns.
            final Result.CommonPager pager = (Result.CommonPager) result.makePager();
            if (pager.page == 1 && pager.total == 0) {
                // Tabs 0 and 1 each get their own empty-list toast for a first page with zero
                // total.
                if (currentTab == 0) {
                    UIHelper.showToast(getContext(), "还未发布过");
                } else if (currentTab == 1) {
                    UIHelper.showToast(getContext(), "还未关注过");
                }
            }
            // On the followed tab, a page with items starts an asset query over the page's ids.
            if (currentTab == 1 && pager.data != null && pager.data.size() > 0) {
                for (Map<String, Object> trail : pager.data) {
                    AppContext.assetsData.queryAsync(Q.pluck(pager.data, "id"), 0, new AssetsDataManager.OnQueryDone() {
                        @Override
                        public void onResult(Object result) {
                            LsTrailListAdapter adapter = (LsTrailListAdapter) adapterList.getAdapter();
                            // Treats the last pager.data.size() adapter items as the page just
                            // loaded. With 25 items and a 10-item page this passes subList(15,
                            // 25). Math.max keeps the start at 0 when the adapter holds fewer
                            // items than the page.
                            int startPos = adapter.getItems().size();
                            if (pager.data != null && pager.data.size() > 0) {
                                adapter.onPageDataReady(adapter.getItems().subList(Math.max(0, startPos - pager.data.size()), startPos));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure(String api, AjaxStatus status) {

        }

    };
    /**
     * Order matters here: currentTab is updated before the refresh starts, so onSuccess and the
     * good-click handler see the new tab.
     */
    LsScrollNavigation.OnTappedListener tabTapListener = new LsScrollNavigation.OnTappedListener() {

        @Override
        public void onTapped(Map<String, Object> tab) {
            UIHelper.showLoading(getContext());
            adapterList.resetRefresh();
            currentTab = navigation.getSelectedIndex();
            String api;
            if (currentTab == 1) {
                api = URLs.getApiUrl("trail/my_att");
            } else {
                api = URLs.getApiUrl("trail/my_trail");
            }
            adapterList.setApi(api);
            LsAPIPagerAdapter adapter = adapterList.getAdapterAs(LsAPIPagerAdapter.class);
            // Cancelling the request for the previous API keeps its pending response from filling
            // the newly selected tab.
            adapter.cancelRequest();
            adapterList.startRefresh(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getData();

        setActionBarContentView(R.layout.activity_mytrail);
        addActionBarItem(ActionBarItem.Type.TakePhoto);
        setTitle("我的爆料");

        // The order of tabData sets the tab indexes: "my posts" is 0 and "my follows" is 1,
        // matching the API choice in tabTapListener.
        tabData = new ArrayList<>();
        Map<String, Object> tab = new HashMap<>();
        tab.put("title", "我的发布");
        tabData.add(tab);

        tab = new HashMap<>();
        tab.put("title", "我的关注");
        tabData.add(tab);

        navigation = (LsScrollNavigation) aq.id(R.id.ls_nav).getView();
        navigation.setListener(tabTapListener);
        navigation.setData(tabData);

        adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
        // The list starts on the posts API because currentTab starts at 0.
        adapterList.setApi(URLs.getApiUrl("trail/my_trail"));
        adapterList.setCacheOptions("other_", 60 * 60 * 24 * 2, 10);
        adapterList.setApiEventListener(apiEventListener);
        adapterList.setUseScreenNotice(false);
        adapterList.setupView();
        adapterList.getListView().setSelector(android.R.color.transparent);
        adapterList.getListView().setDivider(getResources().getDrawable(android.R.color.transparent));
        adapterList.getListView().setDividerHeight(0);
    }

    @Override
    protected View getScrollableView() {
        return adapterList.getListView();
    }

    public void onHandlePostClicked(View view) {
        Q.openPage(getContext(), "trail_post0", "");
    }

    public ListAdapter onRunCreateAdapter() {
        LsTrailListAdapter lta = new LsTrailListAdapter(getContext());
        lta.setOnItemEventListener(new AttedTrailItemEventListener(getContext(), lta));
        return lta;
    }

    /**
     * Unlike a plain page open, this starts the detail for a result, so onActivityResult can react
     * when it returns.
     */
    public void onHandleItemClicked(Map<String, Object> item) {
        int id = ((Number) item.get("id")).intValue();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", Q.toSerializable(item));

        // 1287：详情页返回时在 onActivityResult 中识别
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Q.buildUri("trail", "id=" + id)).putExtras(bundle), 1287);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both RESULT_OK and code 1287 are required. A missing "id" extra becomes 0, and no row is
        // removed unless some row's id is 0.
        if (resultCode == RESULT_OK && requestCode == 1287) {
            int id = data.getIntExtra("id", 0);
            LsSimpleAdapter adapter = adapterList.getAdapterAs(LsSimpleAdapter.class);
            // The removal is wrapped in lockWrite/unlockWrite and followed by a redraw so the list
            // reflects the removed row.
            adapter.lockWrite();
            for (Iterator<Map<String, Object>> ite = adapter.getItems().iterator(); ite.hasNext(); ) {
                Map<String, Object> trail = ite.next();
                Number itemId = Q.getValue(trail, "id", Number.class);
                // Only the first row whose id matches is removed; rows without a numeric id are
                // skipped.
                if (itemId != null && itemId.intValue() == id) {
                    ite.remove();
                    break;
                }
            }
            adapter.unlockWrite();
            adapter.notifyDataSetChanged();
        }
        // super is called for every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int itemPosition) {
        switch (itemPosition) {
            case 0:
                onHandlePostClicked(null);
                break;
            default:
                break;
        }
        return true;
    }

    public void onRunRefresh() {
        UIHelper.showLoading(this);
    }

    /**
     * An inner class, not static, so it can read currentTab and adapterList of the enclosing
     * activity.
     */
    class AttedTrailItemEventListener extends LsTrailListAdapter.SimpleOnItemEventListener {

        public AttedTrailItemEventListener(Context context, LsTrailListAdapter adapter) {
            super(context, adapter);
        }

        @Override
        public void onHandleGoodClicked(View vg, int position) {
            super.onHandleGoodClicked(vg, position);
            // After the base good-click handling, on the followed tab the row at position is
            // dropped at once. position must be a valid index into the adapter's items.
            if (currentTab == 1) {
                LsAPIPagerAdapter adapter = adapterList.getAdapterAs(LsAPIPagerAdapter.class);
                adapter.lockWrite();
                adapter.getItems().remove(position);
                adapter.unlockWrite();
                adapter.notifyDataSetChanged();
            }
        }
    }
}
