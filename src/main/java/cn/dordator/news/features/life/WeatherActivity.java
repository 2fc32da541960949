/*
 * Shows a weather forecast screen: a TodayWeather header above a list of the days that follow.
 * loadWeatherData reads the "life_weather_data" cache map inside a Runnable passed to Q.execute.
 * It binds the whole map to the header and turns the forecast list, minus its first entry, into
 * list rows after processForecast adds display keys. All view updates go through runOnUiThread.
 * onRunRefresh only passes the "update_weather" command to Q, and data is reloaded when
 * weatherUpdatedReceiver fires; a city change starts a new list refresh.
 */
package cn.dordator.news.features.life;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.features.life.support.LsWeatherListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import greendroid.widget.ActionBarItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WeatherActivity extends BaseActivity {

	LsSimpleAdapterList listAdapter;
	TodayWeather todayWeather;
	/**
	 * After reloading the cache this calls resetRefresh, so a refresh begun by onRunRefresh or
	 * cityChangedReceiver stays open until this receiver runs.
	 */
	BroadcastReceiver weatherUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadWeatherData();
			listAdapter.resetRefresh();
		}
	};

	/**
	 * A city change does not read the cache here; it only calls startRefresh(true) on the list.
	 */
	BroadcastReceiver cityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			listAdapter.startRefresh(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("天气预报");
		addActionBarItem("城市");
		setActionBarContentView(R.layout.activity_weather);
		// The list is configured before setupView: no cache options, no load-more and no
		// selection, so it stays a fixed set of forecast rows.
		listAdapter = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		listAdapter.setCacheOptions(null, 0, 0);
		listAdapter.setCanLoadMore(false);
		listAdapter.setCanSelect(false);
		listAdapter.setupView();
		// Both receivers are given back to Q in onDestroy, before super.onDestroy, which ties them
		// to this activity's lifetime.
		Q.registerReceiver(this, 769,
				"weather_updated", weatherUpdatedReceiver);
		Q.registerReceiver(this, 3, "location_city_changed",
				cityChangedReceiver);
	}

	@Override
	protected void onDestroy() {
		Q.unregisterReceiver(this, weatherUpdatedReceiver);
		Q.unregisterReceiver(this, cityChangedReceiver);
		super.onDestroy();
	}

	public ListAdapter onRunCreateAdapter() {
		return new LsWeatherListAdapter(this);
	}

	/**
	 * The header is wrapped in a FrameLayout so TodayWeather gets layout params built against that
	 * wrapper. It is added as not selectable. todayWeather stays null until this runs, and
	 * loadWeatherData's UI runnable depends on it.
	 */
	public void onRunCreateListHeader(ListView listView) {
		FrameLayout wrapper = new FrameLayout(this);
		todayWeather = new TodayWeather(this);
		todayWeather.setLayoutParams(Q.createLayoutParams(wrapper));
		wrapper.addView(todayWeather);
		listView.setHeaderDividersEnabled(false);
		listView.addHeaderView(wrapper, null, false);
	}

	public void onRunRefresh() {
		Q.runCommand(this, "daemon", "update_weather");
	}

	public void onRunFirstFix() {
		loadWeatherData();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (position) {
		case 0:
			// 城市
			Q.openPage(this, "city_selector", null);
			break;
		}
		return true;
	}

	/**
	 * The forecast list is copied before entry 0 is removed, so the list inside the cached map
	 * keeps every entry. The entry maps are not copied, so the keys processForecast adds land in
	 * them too. For example, a forecast of 5 entries gives 4 list rows.
	 */
	private void loadWeatherData() {
		Q.execute(new Runnable() {
			@Override
			public void run() {
				final Map weatherData = AppContext.getCache("life_weather_data",
						Map.class);
				if (weatherData != null) {
					final List<Map<String, Object>> forecast = Q
							.cast(weatherData.get("forecast"));
					// A forecast that is present but empty binds nothing and starts no refresh;
					// only a null cache map starts one.
					if (forecast != null && forecast.size() > 0) {
						final List<Map<String, Object>> remaining = new LinkedList<Map<String, Object>>(
								forecast);
						remaining.remove(0);
						processForecast(remaining);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								todayWeather.bindWeather(weatherData);
								((LsSimpleAdapter) listAdapter.getAdapter())
										.setData(remaining);
								((LsSimpleAdapter) listAdapter.getAdapter())
										.notifyDataSetChanged();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listAdapter.startRefresh(true);
						}
					});
				}
			}
		});
	}

	/**
	 * Adds the _date, _pic and _text keys that the adapter maps onto each row. Dates start from
	 * tomorrow: i begins at 0 and the offset is i + 1, so forecast entry 1 gets offset 1. The icon
	 * comes from the day map only (night is null), which gives a "d" code whenever the day map has
	 * an icon. Empty fallbacks make an entry with no temperatures show "".
	 */
	private void processForecast(List<Map<String, Object>> forecast) {
		int i = 0;
		for (Map<String, Object> daily : forecast) {
			Map<String, Object> day = Q.cast(daily.get("day"));
			Map<String, Object> night = Q.cast(daily.get("night"));
			LsWeatherListAdapter.getIconCode(day, night);
			daily.put("_date", Format.FMT_DATE_DAY_AND_WEEK
					.format(DateUtils.getDateByDayOffset(i + 1)));
			daily.put("_pic",
					ImageUtils.loadAssetBitmap(this, "weather/"
							+ LsWeatherListAdapter.getIconCode(day, null)
							+ ".png"));
			daily.put("_text", LsWeatherListAdapter
					.formatTemperatureRange(day, night, "", ""));
			i++;
		}
	}
}
