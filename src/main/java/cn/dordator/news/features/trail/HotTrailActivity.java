/*
 * Shows the paged list of hot trail items loaded from the "trail/hot_trail" API. The layout's list
 * widget handles fetching and caching, and this activity supplies the adapter, item click handling
 * and refresh hook. The single action bar button opens the posting page.
 */
package cn.dordator.news.features.trail;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.trail.support.LsTrailListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import greendroid.widget.ActionBarItem;

import java.util.Map;

/**
 * TrailListPage版块
 *
 */
public class HotTrailActivity extends BaseActivity {

    LsSimpleAdapterList adapterList;

    /**
     * Only successful loads are acted on. A first page reporting zero total shows an empty-data
     * toast, and later empty pages stay silent.
     */
    LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {

        @Override
        public void onRequestStart(String api, int method, Object page) {

        }

        @Override
        public void onSuccess(String api, Result result) {
            Result.CommonPager pager = (Result.CommonPager) result.makePager();
            if (pager.page == 1 && pager.total == 0) {
                UIHelper.showToast(getContext(), "暂无数据");
            }
        }

        @Override
        public void onFailure(String api, AjaxStatus status) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.activity_mytrail);
        // This is the only action bar item, so it is the position 0 that
        // onHandleActionBarItemClick reacts to.
        addActionBarItem(ActionBarItem.Type.TakePhoto);
        setTitle("热点爆料");
        // The tab strip in the shared layout is hidden because this list has no tabs.
        aq.id(R.id.ls_nav).gone();


        adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
        adapterList.setApi(URLs.getApiUrl("trail/hot_trail"));
        // 60 * 60 * 24 * 2 evaluates to 172800.
        adapterList.setCacheOptions("other_", 60 * 60 * 24 * 2, 10);
        adapterList.setApiEventListener(apiEventListener);
        adapterList.setUseScreenNotice(false);
        // setupView runs after the API, cache options and listener are set, so it starts with that
        // configuration.
        adapterList.setupView();
        adapterList.getListView().setSelector(android.R.color.transparent);
        adapterList.getListView().setDivider(getResources().getDrawable(android.R.color.transparent));
        adapterList.getListView().setDividerHeight(0);
    }

    @Override
    protected View getScrollableView() {
        return adapterList.getListView();
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int itemPosition) {
        // Returns true for every position, including ones it ignores.
        switch (itemPosition) {
            case 0:
                onHandlePostClicked(null);
                break;
            default:
                break;
        }
        return true;
    }

    public void onHandlePostClicked(View view) {
        Q.openPage(getContext(), "trail_post0", "");
    }

    public ListAdapter onRunCreateAdapter() {
        LsTrailListAdapter lta = new LsTrailListAdapter(getContext());
        lta.setOnItemEventListener(new LsTrailListAdapter.SimpleOnItemEventListener(getContext(), lta));
        return lta;
    }

    /**
     * Expects "id" to be a Number and fails if it is missing. The row map goes along serialized so
     * the detail page has its data, and id 42 produces the query "id=42".
     */
    public void onHandleItemClicked(Map<String, Object> item) {
        int id = ((Number) item.get("id")).intValue();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", Q.toSerializable(item));
        Q.openPage(getContext(), "trail", "id=" + id, bundle);
    }

    public void onRunRefresh() {
        UIHelper.showLoading(this);
    }
}
