/*
 * Shows the list of gifts that can be exchanged, loaded from the gift list API, with the user's
 * current fortune balance shown above it. onCreate points the list widget at the API and attaches
 * apiListener, which shows a toast when the first page comes back empty. The rows come from the
 * adapter returned by onRunCreateAdapter, which puts two products in each row. onResume reloads
 * the balance every time the screen returns, and the single action bar item opens the user's own
 * exchanges through runAfterLogin.
 */
package cn.dordator.news.features.gift;

import android.content.Intent;
import android.net.Uri;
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
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.gift.support.GiftListAdapter;
import cn.dordator.news.features.profile.support.ProfileManager;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import greendroid.widget.ActionBarItem;

import java.util.Map;

public class GiftListActivity extends BaseActivity {
	LsSimpleAdapterList adapterList;
	/**
	 * Only onSuccess acts. A first page whose total is zero means there is nothing to exchange, so
	 * a toast is shown instead of a blank list; empty later pages are ignored.
	 */
	LsAPIPagerAdapter.OnAPIEventListener apiListener = new LsAPIPagerAdapter.OnAPIEventListener() {

		@Override
		public void onSuccess(final String url, Result o) {
			Result.CommonPager pager = (Result.CommonPager) o.makePager();
			if (pager.page == 1 && pager.total == 0) {
				UIHelper.showToast(getContext(), "没有可以兑换的物品");
			}
		}

		@Override
		public void onFailure(final String url, AjaxStatus status) {
		}

		@Override
		public void onRequestStart(final String apiUrl, int opCode, final Object param) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_gift_list);
		setTitle("万家币兑换");
		addActionBarItem("我的");

		// The API URL, the listener and the notice setting are all applied before setupView builds
		// the list.
		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		adapterList.setApi(URLs.getApiUrl("gift/list"));
		adapterList.setApiEventListener(apiListener);
		adapterList.setUseScreenNotice(false);
		adapterList.setupView();
		// The transparent divider and selector remove row separators and the row press highlight,
		// because each row holds two images that get their own click effect in the adapter.
		adapterList.getListView().setDivider(getResources().getDrawable(android.R.color.transparent));
		adapterList.getListView().setSelector(android.R.color.transparent);

		UIHelper.applyClickEffect(
				aq.id(R.id.how).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Q.openUri(getContext(), Uri.parse("lsapp://cn.dordator.news/news?id=1966690"), null);
					}
				}).getView());
	}

	@Override
	protected View getScrollableView() {
		return adapterList.getListView();
	}

	/**
	 * Any action bar item returns true, and "我的" is the only one added. The navigation to
	 * UserGiftListActivity is wrapped in runAfterLogin.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		runAfterLogin(new Utils.VoidCallback() {

			@Override
			public void invoke() {
				Q.startActivity(getContext(), new Intent(), ".features.gift.UserGiftListActivity");
			}
		});
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The balance is reloaded on every resume, so coming back from an exchange shows the
		// current value. The uid is read from the stored property through toIntSafe, and a
		// logged-out user sees 0 without any query.
		if (AppContext.isLogin()) {
			AppContext.assetsManager.loadStats(Utils.toIntSafe(AppContext.getProperty("app.data.user_uid")), new AssetsDataManager.OnQueryDone() {

				@Override
				public void onResult(Object cursor) {
					// The query result is cast to a map, and the "fortune" entry is read through
					// ProfileManager for display.
					Map<String, Object> u = Q.cast(cursor);
					aq.id(R.id.count).text((CharSequence) ("我有 " + ProfileManager.getValue(u, "fortune")));
				}
			});
		} else {
			aq.id(R.id.count).text("我有 0");
		}
	}

	/**
	 * Supplies GiftListAdapter, which merges each two products of a loaded page into one list row.
	 */
	public ListAdapter onRunCreateAdapter() {
		return new GiftListAdapter(this);
	}
}
