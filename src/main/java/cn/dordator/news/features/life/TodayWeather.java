/*
 * Fills a weather header from one nested map: the city, temperature range, icon, weather text,
 * date with lunar date, and air quality. The day and night maps of the first forecast entry go to
 * LsWeatherListAdapter, which turns them into the range text, icon code and weather text. Each
 * field is either set or cleared, so a second call keeps nothing from the first. A null or empty
 * map returns at once and keeps the old content.
 */
package cn.dordator.news.features.life;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.features.life.support.LsWeatherListAdapter;
import cn.dordator.news.widget.CombinedBaseView;

import java.util.Map;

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
		if (null == weather || weather.size() == 0) {
			return;
		}

		String city = (String) Q.getValue(weather, "city", Object.class);
		if (!TextUtils.isEmpty(city)) {
			query.id(R.id.city).text(city);
		} else {
			query.id(R.id.city).text("");
		}

		// 温度或范围
		Map<String, Object> dayForecast = Q.getValue(weather,
				"forecast.0.day", Map.class);
		Map<String, Object> nightForecast = Q.getValue(weather,
				"forecast.0.night", Map.class);
		// The max and min under "weather" are passed along with the day and night forecasts.
		String tempRange = LsWeatherListAdapter.formatTemperatureRange(
				dayForecast, nightForecast,
				Q.getValue(weather, "weather.temperature_max",
						String.class),
				Q.getValue(weather, "weather.temperature_min",
						String.class));
		if (!TextUtils.isEmpty(tempRange)) {
			query.id(R.id.temp).text(tempRange);
		} else {
			query.id(R.id.temp).text("");
		}

		// 天气图标
		String iconCode = LsWeatherListAdapter.getIconCode(dayForecast,
				nightForecast);
		if (!TextUtils.isEmpty(iconCode)) {
			// The icon is read from assets as weather/<code>.png; an empty code clears the image.
			query.id(android.R.id.icon).image(
					ImageUtils.loadAssetBitmap(getContext(), "weather/" + iconCode
							+ ".png"));
		} else {
			query.id(android.R.id.icon).image((Bitmap) null);
		}

		// 天气文本
		String weatherText = LsWeatherListAdapter.getWeatherText(dayForecast,
				nightForecast);
		query.id(R.id.weather).text(weatherText);

		// 日期信息
		Number todayNum = (Number) Q.getValue(weather, "datetime.today", Object.class);
		if (null != todayNum) {
			String nl = (String) Q.getValue(weather, "datetime.nl", Object.class);
			if (!TextUtils.isEmpty(nl)) {
				// Both "农历三月初八" and "三月初八" become "农历 三月初八".
				nl = "农历 " + nl.replaceFirst("^农历", "");
			}

			// datetime.today is in seconds, hence the * 1000L; the second line is blank when nl is
			// missing.
			final String date = Format.FMT_DATE_DAY_AND_WEEK.format(DateUtils
					.fromMillis(todayNum.longValue() * 1000L))
					+ "\n" + (null == nl ? "" : nl);
			query.id(R.id.date).text(date);
		} else {
			query.id(R.id.date).text("");
		}

		// 空气质量
		StringBuilder aqi = new StringBuilder();
		String aqiDesc = (String) Q.getValue(weather, "aqi.description", Object.class);
		// Air quality shows only with a description; PM2.5 is used first and the AQI value only as
		// a fallback, each only when above zero, e.g. pm25 0 and value 85 append "\nAQI:
		// 85".
		if (!TextUtils.isEmpty(aqiDesc)) {
			aqi.append("空气质量: " + aqiDesc);

			Number aqim = (Number) Q.getValue(weather, "aqi.pm25", Object.class);
			if (null != aqim && aqim.intValue() > 0) {
				aqi.append("\nPM2.5:     " + aqim.intValue());
			} else {
				aqim = (Number) Q.getValue(weather, "aqi.value", Object.class);
				if (null != aqim && aqim.intValue() > 0) {
					aqi.append("\nAQI:         " + aqim.intValue());
				}
			}
		}
		// An empty builder clears the field.
		query.id(R.id.aqi).text(aqi.toString());
	}
}
