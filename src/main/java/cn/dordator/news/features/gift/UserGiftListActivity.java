/*
 * Shows the user's gifts in two tabs, the ones that can be exchanged and the ones already
 * exchanged, using a single list whose API URL is swapped when a tab is tapped. onCreate builds
 * the tab items, sets up the list with caching and the first tab's URL, and registers a receiver
 * for balance change events. onDestroy unregisters that receiver. When a matching event arrives,
 * the list is force-refreshed so the exchangeable set follows the new balance. Each call to the
 * receiver is reported to a tracking aspect through a static join point that is built once when
 * the class loads.
 */
package cn.dordator.news.features.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.gift.support.GiftListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsScrollNavigation;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserGiftListActivity extends BaseActivity {
	/**
	 * The tab titles are kept in order. Index 1 is the exchanged tab, which matches the index
	 * check in tabListener.
	 */
	List<Map<String, Object>> tabItems;
	LsScrollNavigation tabNav;
	LsSimpleAdapterList adapterList;
	// 广播接收的切面连接点
	private static JoinPoint.StaticPart receiveStaticPart = null;
	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("UserGiftListActivity.java", UserGiftListActivity.class);
		receiveStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onReceive", "cn.dordator.news.features.gift.UserGiftListActivity$1",
						"android.content.Context:android.content.Intent", "context:intent", "", "void"), 81);
	}

	private BroadcastReceiver userMoneyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Tracking runs before the event check, so every broadcast delivered here is reported,
			// including ones that cause no refresh.
			JoinPoint joinPoint = Factory.makeJP(receiveStaticPart, this, this, context, intent);
			TrackBroadCast.aspectOf().onReceive(receiveStaticPart, joinPoint);
			// 用户余额变化时刷新可兑换列表
			if (intent != null && intent.getData() != null && 772 == Q.getEventCode(intent.getData())) {
				adapterList.startRefresh(true);
			}
		}
	};
	/**
	 * This is the first tab's URL; the query parameter limits the list to gifts the user can
	 * exchange.
	 */
	private final String apiUrl = URLs.getApiUrl("gift/list") + "?user_can_exchange=1";
	/**
	 * Tapping a tab resets the refresh state and sets the tab's URL (index 1 gives the exchanged
	 * list, anything else the exchangeable one). It then cancels any request still running for the
	 * previous URL before forcing a new load.
	 */
	LsScrollNavigation.OnTappedListener tabListener = new LsScrollNavigation.OnTappedListener() {

		@Override
		public void onTapped(Map<String, Object> item) {
			UIHelper.hideSoftInput(getContext());
			adapterList.resetRefresh();
			String url = tabNav.getSelectedIndex() == 1 ? URLs.getApiUrl("gift/userExchanged") : apiUrl;
			adapterList.setApi(url);
			adapterList.getAdapterAs(LsAPIPagerAdapter.class).cancelRequest();
			adapterList.startRefresh(true);
		}
	};
	/**
	 * As on the gift list screen, the toast appears only when the first page reports a total of
	 * zero.
	 */
	LsAPIPagerAdapter.OnAPIEventListener apiListener = new LsAPIPagerAdapter.OnAPIEventListener() {

		@Override
		public void onSuccess(final String url, Result o) {
			Result.CommonPager pager = (Result.CommonPager) o.makePager();
			if (pager.page == 1 && pager.total == 0) {
				UIHelper.showToast(getContext(), "暂无数据");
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
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_user_gift_list);
		setTitle("我的兑换");

		// Each tab is a map with a "title" key, which is the shape passed to
		// LsScrollNavigation.setData.
		tabItems = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", "可兑换");
		tabItems.add(item);
		item = new HashMap<String, Object>();
		item.put("title", "已兑换");
		tabItems.add(item);

		tabNav = (LsScrollNavigation) aq.id(R.id.ls_nav).getView();
		tabNav.setListener(tabListener);
		tabNav.setData(tabItems);

		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		// The cache lifetime is 2 * 24 * 3600 = 172800 seconds, which is two days, stored under
		// the "other_" prefix.
		adapterList.setCacheOptions("other_", 2 * 24 * 3600, 1);
		adapterList.setApi(apiUrl);
		adapterList.setApiEventListener(apiListener);
		adapterList.setUseScreenNotice(false);
		adapterList.setCanSelect(false);
		adapterList.setHasDivider(false);
		adapterList.setupView();

		// Registration comes after adapterList is assigned, because the receiver calls
		// startRefresh on it. It is paired with the unregister call in onDestroy.
		Q.registerReceiver(this, 772, "user_money_changed", userMoneyReceiver);
	}

	@Override
	protected View getScrollableView() {
		return adapterList.getListView();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy, so no broadcast reaches it while
		// the activity is being torn down.
		Q.unregisterReceiver(this, userMoneyReceiver);
		super.onDestroy();
	}

	public void onRunRefresh() {
		UIHelper.hideSoftInput(this);
	}

	/**
	 * Both tabs use the same two-per-row adapter; only the API URL differs.
	 */
	public ListAdapter onRunCreateAdapter() {
		return new GiftListAdapter(this);
	}
}
