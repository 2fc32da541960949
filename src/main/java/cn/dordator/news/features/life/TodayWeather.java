package cn.dordator.news.features.life;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.common.DateUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ResourceUtils;
import cn.dordator.news.features.life.support.LsWeatherListAdapter;
import cn.dordator.news.widget.CombinedBaseView;

import java.util.Map;

/**
 * Header for one weather record. Each field is set empty when its value is missing, so a later
 * bind never shows an earlier city's values.
 */
public class TodayWeather extends CombinedBaseView {

	public TodayWeather(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.v_weather_header;
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
	}

	public void bindWeather(Map<String, Object> weather) {
		// Null or empty input returns early and leaves the current values in place.
		if (null == weather || weather.size() == 0) {
			return;
		}

		String city = (String) Q.getPath(weather, "city");
		if (!TextUtils.isEmpty(city)) {
			query.a(R.id.city).a((CharSequence) city);
		} else {
			query.a(R.id.city).a((CharSequence) "");
		}

		// 温度或范围
		Map<String, Object> dayForecast = Q.getPath(weather,
				"forecast.0.day", Map.class);
		Map<String, Object> nightForecast = Q.getPath(weather,
				"forecast.0.night", Map.class);
		// Gets both the first forecast entry and the weather.temperature_max and temperature_min
		// strings.
		String tempRange = LsWeatherListAdapter.formatTemperatureRange(
				dayForecast, nightForecast,
				Q.getPath(weather, "weather.temperature_max",
						String.class),
				Q.getPath(weather, "weather.temperature_min",
						String.class));
		if (!TextUtils.isEmpty(tempRange)) {
			query.a(R.id.temp).a((CharSequence) tempRange);
		} else {
			query.a(R.id.temp).a((CharSequence) "");
		}

		// 天气图标
		String iconCode = LsWeatherListAdapter.getIconCode(dayForecast,
				nightForecast);
		if (!TextUtils.isEmpty(iconCode)) {
			query.a(android.R.id.icon).a(
					ResourceUtils.loadBitmap(getContext(), "weather/" + iconCode
							+ ".png"));
		} else {
			query.a(android.R.id.icon).a((Bitmap) null);
		}

		// 天气文本
		String weatherText = LsWeatherListAdapter.getWeatherText(dayForecast,
				nightForecast);
		query.a(R.id.weather).a((CharSequence) weatherText);

		// 日期信息
		Number todayNum = (Number) Q.getPath(weather,
				"datetime.today");
		if (null != todayNum) {
			String nl = (String) Q.getPath(weather, "datetime.nl");
			if (!TextUtils.isEmpty(nl)) {
				// Strips a leading "农历" before adding "农历 ", so "农历三月初五" and "三月初五" both become
				// "农历 三月初五".
				nl = "农历 " + nl.replaceFirst("^农历", "");
			}

			final String date = Format.FMT_DATE_DAY_AND_WEEK.format(DateUtils
					.toDate(todayNum.longValue() * 1000L))
					+ "\n" + nl;
			query.a(R.id.date).a((CharSequence) date);
		} else {
			query.a(R.id.date).a((CharSequence) "");
		}

		// 空气质量
		StringBuilder aqi = new StringBuilder();
		String aqiDesc = (String) Q
				.getPath(weather, "aqi.description");
		if (!TextUtils.isEmpty(aqiDesc)) {
			aqi.append("空气质量: " + aqiDesc);

			Number aqim = (Number) Q.getPath(weather, "aqi.pm25");
			// PM2.5 is shown first; the AQI value appears only when PM2.5 is missing or not
			// positive, and neither appears without a description.
			if (null != aqim && aqim.intValue() > 0) {
				aqi.append("\nPM2.5:     " + aqim.intValue());
			} else {
				aqim = (Number) Q.getPath(weather, "aqi.value");
				if (null != aqim && aqim.intValue() > 0) {
					aqi.append("\nAQI:         " + aqim.intValue());
				}
			}
		}
		query.a(R.id.aqi).a((CharSequence) aqi.toString());
	}
}
