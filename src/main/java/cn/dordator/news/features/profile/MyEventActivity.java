/*
 * Shows the user's event list, paged from the "inner/user_events" API through an
 * LsSimpleAdapterList. onCreate sets the list's API, cache options, listener and notice flag, then
 * calls setupView and clears the divider and selector. Each successful page writes the response
 * total into the user's "event" stats in assetsManager, and a toast appears when the first page
 * reports no items. onResume reloads the list only after it has run at least once, and then only
 * if refreshIfExpired finds it stale.
 */
package cn.dordator.news.features.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.profile.support.UserEventAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

/**
 * 与我有关的
 */
public class MyEventActivity extends BaseActivity {

	private LsSimpleAdapterList adapterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_list);
		setTitle("与我有关");
		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		adapterList.setApi(URLs.getApiUrl("inner/user_events"));
		adapterList.setCacheOptions("other_", 172800, 10);
		adapterList.setApiEventListener(apiEventListener);
		adapterList.setUseScreenNotice(false);
		adapterList.setupView();
		adapterList.getListView().setDivider(
				getResources().getDrawable(android.R.color.transparent));
		adapterList.getListView().setSelector(android.R.color.transparent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips the refresh check until the list has run at least once.
		if (adapterList.getFirstRunCount() > 0) {
			adapterList.refreshIfExpired();
		}
	}

	@Override
	protected View getScrollableView() {
		return adapterList.getListView();
	}

	LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {

		@Override
		public void onSuccess(String api, Result paser) {
			// 更新统计数.
			AppContext.assetsManager.updateStats(
					AppContext.getLoginUid(), "event",
					Utils.toIntSafe(paser.getData_Map().get("total")),
					Utils.toIntSafe(paser.getData_Map().get("total")), 0);
			Result.CommonPager pager = (Result.CommonPager) paser.makePager();
			// Only an empty first page shows the notice, so later empty pages stay silent.
			if (pager.page == 1 && pager.total == 0) {
				UIHelper.showToast(getContext(), "暂无数据");
			}

		}

		@Override
		public void onRequestStart(String api, int pageIndex, Object cacheKey) {
		}

		@Override
		public void onFailure(String api, AjaxStatus status) {
		}
	};

	public ListAdapter onRunCreateAdapter() {
		return new UserEventAdapter(this);
	}

	public void onRunRefresh() {
		UIHelper.showLoading(this);
	}
}
