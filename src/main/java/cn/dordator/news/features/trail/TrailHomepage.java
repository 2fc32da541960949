/*
 * A tab page with one navigation bar and one list view shared by three lists. A tab tap sets
 * currentList, points the list at "trail/" plus that name and clears that name's new-item count.
 * currentList starts as the first list. refreshIfNeeded forces a refresh when the current list has
 * new items, and otherwise falls back to the expiry-based refresh in onFrameSelected.
 */
package cn.dordator.news.features.trail;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListAdapter;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.features.trail.support.LsTrailListAdapter;
import cn.dordator.news.widget.CombinedBaseView;
import cn.dordator.news.widget.GJTabBar;
import cn.dordator.news.widget.LsScrollNavigation;
import cn.dordator.news.widget.LsSimpleAdapterList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页的爆料标签：爆料、话题、问答三个列表，导航条切换。每个列表的新内容数是用户统计中同名的一项
 * （list_trail、list_subject、list_ask），列表显示后即记为已读。
 */
public class TrailHomepage extends CombinedBaseView implements GJTabBar.ViewFrame {

	/**
	 * Each entry is {tab title, list name}; the name is both the API path suffix and the new-item
	 * counter key.
	 */
	private static final String[][] LISTS = { { "爆料", "list_trail" }, { "话题", "list_subject" }, { "问答", "list_ask" } };

	LsScrollNavigation navigation;
	LsSimpleAdapterList adapterList;
	String currentList;

	LsScrollNavigation.OnTappedListener tabTapListener = new LsScrollNavigation.OnTappedListener() {
		@Override
		public void onTapped(Map<String, Object> item) {
			currentList = (String) item.get("name");
			adapterList.setApi(URLs.getApiUrl("trail/" + currentList));
			AppContext.assetsManager.resetAddon(currentList, AppContext.getLoginUid());
		}
	};

	public TrailHomepage(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_mytrail;
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		List<Map<String, Object>> tabs = new ArrayList<Map<String, Object>>();
		for (String[] list : LISTS) {
			Map<String, Object> tab = new HashMap<String, Object>();
			tab.put("title", list[0]);
			tab.put("name", list[1]);
			tabs.add(tab);
		}
		// Lets the first list load before any tab is tapped, with the matching API path and
		// counter key.
		currentList = LISTS[0][1];
		navigation = (LsScrollNavigation) query.id(R.id.ls_nav).getView();
		navigation.setListener(tabTapListener);
		navigation.setData(tabs);
		adapterList = (LsSimpleAdapterList) query.id(R.id.adapter_list).getView();
		adapterList.setEventTarget(this);
		adapterList.setApi(URLs.getApiUrl("trail/" + currentList));
		// Cache prefix "other_" with two durations: 60*60*24*2 = 172800 and 10*60 = 600.
		adapterList.setCacheOptions("other_", 60 * 60 * 24 * 2, 10 * 60);
		adapterList.setupView();
	}

	public ListAdapter onRunCreateAdapter() {
		LsTrailListAdapter adapter = new LsTrailListAdapter(getContext());
		adapter.setOnItemEventListener(new LsTrailListAdapter.SimpleOnItemEventListener(getContext(), adapter));
		return adapter;
	}

	/**
	 * 问答打开 ask 页，爆料和话题打开 trail 页。
	 */
	public void onHandleItemClicked(Map<String, Object> item) {
		// The id may arrive as any Number type and is passed on as an "id=" query; the whole item
		// goes along serialized under "data".
		int id = ((Number) item.get("id")).intValue();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", Q.toSerializable(item));
		Q.openPage(getContext(), "ask".equals(item.get("clazz")) ? "ask" : "trail", "id=" + id, bundle);
	}

	/**
	 * 有新内容时（标签上有角标）立即刷新当前列表，并记为已读。
	 */
	public void refreshIfNeeded() {
		// sumAddon over just currentList gives its new-item count. After a forced refresh that
		// count is reset, so the next call falls back to the expiry check.
		if (AppContext.assetsManager.sumAddon(AppContext.getLoginUid(), new String[] { currentList }) > 0) {
			adapterList.startRefresh(true);
			AppContext.assetsManager.resetAddon(currentList, AppContext.getLoginUid());
		} else {
			onFrameSelected();
		}
	}

	@Override
	public void onFrameSelected() {
		adapterList.refreshIfExpired();
	}
}
