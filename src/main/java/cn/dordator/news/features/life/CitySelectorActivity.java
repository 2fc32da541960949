/*
 * Lets the user pick a city, either from a list loaded from R.raw.anhuicity or from the located
 * city shown in the list header. A pick is stored with AppContext.setCurrentCity, the
 * "location_city_changed" action goes out, and the screen closes. onRunFirstFix fills the list and
 * asks for a location update. The action-bar item asks again and shows gps_hud as a "locating"
 * state, which locationReceiver ends by writing the latest city and hiding gps_hud. headerView,
 * created in onRunCreateListHeader, is read by the receiver and by both header handlers.
 */
package cn.dordator.news.features.life;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ResourceUtils;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.AQuery;

import greendroid.widget.ActionBarItem;

import java.util.List;
import java.util.Map;

public class CitySelectorActivity extends BaseActivity {

	LsSimpleAdapterList adapterList;
	View headerView;
	/**
	 * Handles the "location_success" action named with it in onCreate; the city is read from
	 * AppContext, not from the intent, and hiding gps_hud lets onHandleGPSCityClicked accept
	 * clicks again.
	 */
	BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Q.createQuery(headerView).id(R.id.gps_city)
					.text(AppContext.getCity(false));
			Q.createQuery(headerView).id(R.id.gps_hud).gone();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("选择城市");
		addActionBarItem("定位");
		this.setActionBarContentView(R.layout.activity_cityselector);
		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		adapterList.setCacheOptions(null, 0, 0);
		// The whole list is set at once in onRunFirstFix, so loading more and refreshing are
		// switched off.
		adapterList.setCanLoadMore(false);
		adapterList.setCanRefresh(false);
		adapterList.setupView();
		Q.registerReceiver(this,
				2, "location_success", locationReceiver);
	}
	
	@Override
	protected void onDestroy() {
		Q.unregisterReceiver(this, locationReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("rawtypes")
	public ListAdapter onRunCreateAdapter() {
		LsSimpleAdapter adapter = new LsSimpleAdapter(this);
		adapter.setItemLayout(R.layout.item_city);
		// Each row's map must supply "title", the same key onHandleItemClicked reads back.
		adapter.setMapping(new String[] { "title" },
				new int[] { android.R.id.text1 });

		return adapter;
	}

	public void onRunCreateListHeader(ListView lv) {
		headerView = getLayoutInflater().inflate(
				R.layout.v_cityselector_header, lv, false);
		Q.createQuery(headerView).id(R.id.gps_button)
				.clicked(this, "onHandleGPSCityClicked");
		lv.addHeaderView(headerView);
	}

	@SuppressWarnings("unchecked")
	public void onRunFirstFix() {
		LsSimpleAdapter adapter = (LsSimpleAdapter) adapterList.getAdapter();
		adapter.setData(ResourceUtils.loadFromRaw(this, R.raw.anhuicity,
				List.class));
		adapter.notifyDataSetChanged();
		
		Q.runCommand(this, "daemon", "location", "cmd=update");
	}

	public void onHandleGPSCityClicked(View v) {
		final String city = AppContext.getCity(false);
		// A click counts only when no lookup is running and a city is known; right after the
		// action item is tapped gps_hud is visible, so clicks do nothing until locationReceiver
		// hides it.
		if (Q.createQuery(headerView).id(R.id.gps_hud).getView()
				.getVisibility() != View.VISIBLE
				&& !TextUtils.isEmpty(city)) {
			hasExtra(city);
			finish();
		}
	}

	public void onHandleItemClicked(Map<String, String> item) {
		// Rows without a non-empty "title" are ignored and the screen stays open.
		if (item != null && !TextUtils.isEmpty(item.get("title"))) {
			hasExtra(item.get("title"));
			finish();
		}
	}

	/**
	 * The city is stored before the action is sent, so it is already in AppContext when the
	 * broadcast goes out.
	 */
	private void hasExtra(String city) {
		AppContext.setCurrentCity(city);
		final String action = "location_city_changed";
		Q.sendBroadcast(CitySelectorActivity.this, action);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item,
			int position) {
		// Position 0 is the only item, added in onCreate; every position still returns true.
		if (position == 0) {
			Q.createQuery(headerView).id(R.id.gps_city)
					.text("正在定位...");
			Q.createQuery(headerView).id(R.id.gps_hud).visible();
			Q.runCommand(this, "daemon", "location", "cmd=update");
		}
		return true;
	}
	
}
