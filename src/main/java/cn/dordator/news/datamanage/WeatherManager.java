/*
 * Fetches a multi-day forecast for the selected city and caches each day's JSON in the "weather"
 * preferences, keyed by forecast type, date and city code, then notifies the caller.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.WeatherUtils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.PreferenceHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 天气预报：按所选城市的天气代码（location/code，默认合肥 101220101）取中国天气网 forecast_v 格式的预报，
 * 按天保存到 weather/"forecast_v,&lt;yyyyMMdd&gt;,&lt;城市代码&gt;"（每天一个 {fa..fh} 对象）
 */
public class WeatherManager {

	public static final String DEFAULT_CITY_CODE = "101220101";

	public interface OnWeatherHasUpdated {
		void onWeatherUpdated();
	}

	/**
	 * GET common/weather?areaid=&lt;城市代码&gt;&amp;type=forecast_v，回答的 data.f.f1 为从今天起逐日的预报。
	 * 保存成功后回调 listener（可为 null）
	 */
	public void updateWeather(final OnWeatherHasUpdated listener) {
		String code = PreferenceHelper.readString(AppContext.getInstance(), "location", "code", "");
		if (TextUtils.isEmpty(code)) {
			code = DEFAULT_CITY_CODE;
		}
		// The code is fixed before the request, so the keys name the city actually requested even
		// if the setting changes while the request runs.
		final String cityCode = code;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("areaid", cityCode);
		params.put("type", "forecast_v");
		DataManage.request(URLs.buildApiUrl("common/weather"), HttpParamsFactory.HttpParamType.SIMPLE,
				null, params, 0, new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						try {
							JSONObject json = new JSONObject(t);
							// A non-zero code writes nothing and skips the listener.
							if (json.getInt("code") != 0) {
								return;
							}
							JSONArray days = json.getJSONObject("data").getJSONObject("f").getJSONArray("f1");
							Date today = new Date();
							for (int i = 0; i < days.length(); i++) {
								// Entry i is keyed with the date offset i from today, so index 0
								// is today. A key already stored for that date and city is
								// overwritten.
								PreferenceHelper.write(AppContext.getInstance(), "weather",
										"forecast_v," + WeatherUtils.getCompactDate(today, i) + "," + cityCode,
										days.getJSONObject(i).toString());
							}
							if (listener != null) {
								listener.onWeatherUpdated();
							}
						} catch (JSONException e) {
							// A JSON error midway leaves the days already written in place and
							// skips the listener.
							e.printStackTrace();
						}
					}
				});
	}
}
