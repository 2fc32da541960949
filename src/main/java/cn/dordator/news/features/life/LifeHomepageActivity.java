/*
 * Builds the "life" home screen from one map that feeds a slider, a top-news block and a
 * service-news block. loadHomeData takes the map from the "life_home_data" cache, or from
 * R.raw.lifenav when the cache is empty, and applyHomeData pushes it into the three views.
 * onResume reloads it and calls the "life/home" API when the cache is over two hours old.
 * onHandleAPISuccess caches a non-empty answer and applies it, and lastDataHash lets applyHomeData
 * skip a map identical to the last one shown.
 */
package cn.dordator.news.features.life;

import android.os.Bundle;
import android.widget.ScrollView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ResourceUtils;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.features.news.NewsSlider;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsSimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LifeHomepageActivity extends BaseActivity {

	NewsSlider slider;
	TopNewsBlock topNewsBlock;
	ServiceNewsBlock serviceNewsBlock;
	/**
	 * Hash of the JSON form of the last applied map; null until the first apply.
	 */
	String lastDataHash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_lifehomepage);
		setTitle("生活通");

		((ScrollView) aq.id(R.id.scrollView1).getView())
				.setVerticalFadingEdgeEnabled(false);

		slider = (NewsSlider) aq.id(R.id.slider).getView();
		slider.setSliderHeight(120.0F);
		topNewsBlock = (TopNewsBlock) aq.id(R.id.top_news).getView();
		serviceNewsBlock = (ServiceNewsBlock) aq.id(R.id.service_news).getView();

		loadHomeData();
	}

	/**
	 * Only the service block changes here, by resetting the backgrounds of its existing children.
	 */
	public void onHandleThemeChanged(boolean night) {
		if (serviceNewsBlock != null) {
			serviceNewsBlock.setNightMode(night);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadHomeData() {
		Map<String, Object> data = (Map<String, Object>) AppContext
				.getCache("life_home_data",
						Map.class);
		// An empty cached map counts as missing, so the bundled defaults show on first run.
		if (null == data || data.size() == 0) {
			data = ResourceUtils.loadFromRaw(getContext(), R.raw.lifenav,
					Map.class);
		}

		applyHomeData(data);
	}

	private void requestHomeData() {
		Q.ajax(aq,
				URLs.getApiUrl("life/home"), null, this,
				"onHandleAPISuccess", null);
	}

	@SuppressWarnings("unchecked")
	private void applyHomeData(Map<String, Object> data) {
		if (null == data) {
			return;
		}

		// 尝试判断数据是否比较新
		String objHashStr = LsSimpleAdapter.hashKey(StringUtils
				.toJson(data));
		// Reloads from onResume hit this when nothing changed, leaving the views untouched.
		if (objHashStr.equals(lastDataHash)) {
			return;
		}

		// Top-news items followed by service-news items, handed to the slider in addition to its
		// own data.
		List<Map<String, Object>> addonData = new ArrayList<Map<String, Object>>();

		// 幻灯数据
		List<Map<String, Object>> sliderInfos = (List<Map<String, Object>>) data
				.get("slider");
		slider.setData((List) sliderInfos);

		// 热点新闻
		List<Map<String, Object>> topNewsInfos = (List<Map<String, Object>>) data
				.get("top_news");
		topNewsBlock.setData(topNewsInfos);
		// A missing "top_news" or "service_news" list adds nothing to the addon data.
		if (null != topNewsInfos) {
			addonData.addAll(topNewsInfos);
		}

		// 便民服务
		List<Map<String, Object>> serviceNewsInfos = (List<Map<String, Object>>) data
				.get("service_news");
		serviceNewsBlock.setData(serviceNewsInfos);
		if (null != serviceNewsInfos) {
			addonData.addAll(serviceNewsInfos);
		}

		slider.setAddonData(addonData);

		// Recorded only after every view has been given the data.
		lastDataHash = objHashStr;
	}

	public void onHandleAPISuccess(String url, Result result) {
		if (result.OK()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = result
					.getData_oMap();
			// An empty answer neither overwrites the cache nor clears the screen.
			if (null == data || data.size() == 0) {
				return;
			}

			// Caching before applying gives the next onResume a fresh cache time, so it skips
			// another request.
			AppContext.putCache("life_home_data", data, 31536000);
			applyHomeData(data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		loadHomeData();
		
		topNewsBlock.refreshSelection();

		// 2小时数据才看作过期
		long lastUpdateTime = AppContext.getCacheTime("life_home_data");
		// abs makes a cache time in the future count as old too; e.g. a last update 3 hours ago
		// gives 10,800,000 ms, above 7,200,000, so a request goes out.
		long cDiff = Math.abs(DateUtils.currentMillis()
				- lastUpdateTime);
		if (cDiff > 1000 * 60 * 60 * 2) {
			requestHomeData();
		}
	}
}
