/*
 * Supplies the forecast-row adapter and static helpers that turn day and night forecast maps into
 * display strings. The adapter maps each row's "_date", "_pic" and "_text" keys onto the
 * item_weather layout and tints new icon views with the theme text colour. formatTemperatureRange
 * builds a "°" range string, getIconCode picks an icon code by the current hour, and
 * getWeatherText joins the day and night weather text.
 */
package cn.dordator.news.features.life.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.widget.LsSimpleAdapter;

import java.util.Calendar;
import java.util.Map;

public class LsWeatherListAdapter extends LsSimpleAdapter {

	public LsWeatherListAdapter(Context context) {
		super(context);
		setItemLayout(R.layout.item_weather);
		setMapping(new String[] { "_date", "_pic", "_text" }, new int[] {
				android.R.id.text1, android.R.id.icon, android.R.id.text2 });
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView =  super.getView(position, convertView, parent);
		
		// The tint is applied only when no view was passed in for reuse; a reused view already got
		// its filter when it was first built.
		if (convertView == null) {
			// initialize the view for the first time
			ImageView image = (ImageView) rowView.findViewById(android.R.id.icon);
			image.setColorFilter(AppContext.getThemeColor(context, R.attr.lsTextColor1), PorterDuff.Mode.MULTIPLY);
		}
 
		return rowView;
	}
	
	/**
	 * Values are stripped to digits, "." and "-" before parsing, so "25℃" becomes "25"; rounding
	 * turns 22.6 into 23. Forecast temperatures win over max/min, a missing side copies the other,
	 * and if both sides are empty the result is "". For example, day "30℃" and night "22℃" give
	 * "22°~30°", while day "25" with no night and empty min gives "25°".
	 */
	public static String formatTemperatureRange(Map dayForecast,
			Map nightForecast, String max, String min) {
		
		String nightTemp;
		if (nightForecast != null && nightForecast.size() > 0) {
			nightTemp = (String) Q.cast(nightForecast.get("temperature"));
			if (!TextUtils.isEmpty(nightTemp))
				nightTemp = nightTemp.replaceAll("[^\\d.-]", "");
		} else
			nightTemp = null;
		String dayTemp;
		if (dayForecast != null && dayForecast.size() > 0) {
			dayTemp = (String) Q.cast(dayForecast.get("temperature"));
			if (!TextUtils.isEmpty(dayTemp))
				dayTemp = dayTemp.replaceAll("[^\\d.-]", "");
		} else
			dayTemp = null;

		// forecast temperatures take precedence over the given fallbacks
		if (TextUtils.isEmpty(nightTemp)) {
			if (!TextUtils.isEmpty(min))
				min = min.replaceAll("[^\\d.-]", "");
		} else
			min = nightTemp;
		
		if (TextUtils.isEmpty(dayTemp)){
			if(!TextUtils.isEmpty(max))
				max = max.replaceAll("[^\\d.-]", "");
		} else
			max = dayTemp;

		if (TextUtils.isEmpty(max) && TextUtils.isEmpty(min))
			max = min = "x";

		if (TextUtils.isEmpty(max))
			max = min;

		if (TextUtils.isEmpty(min))
			min = max;

		// "x" can only come from the both-empty step, because stripping removes letters from every
		// other value.
		if ("x".equals(max) || "x".equals(min))
			return "";

		if (min.equals(max)) {
			return (int) Math.round(Double.parseDouble(min)) + "°";
		} else {
			int maxTemp = (int) Math.round(Double.parseDouble(max));
			int minTemp = (int) Math.round(Double.parseDouble(min));
			return minTemp + "°" + "~" + maxTemp + "°";
		}
	}

	/**
	 * Night means before 06:00 or after 18:00 local time, so hour 18 counts as day and hour 19 as
	 * night. The current half's map is tried first and the other is the fallback. The result is
	 * "d" or "n" plus only the digits of the icon string: icon "01" from the night map at 20:00
	 * gives "n01". With no icon in either map the result is "".
	 */
	public static String getIconCode(Map dayForecast, Map nightForecast) {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		boolean isNight = hour < 6 || hour > 18;
		String time = isNight ? "n" : "d";
		String icon = null;
		if (!isNight) {
			if (dayForecast != null && dayForecast.size() > 0) {
				time = "d";
				icon = (String) Q.cast(dayForecast.get("icon"));
			}
			if (TextUtils.isEmpty(icon)) {
				if (nightForecast != null && nightForecast.size() > 0) {
					time = "n";
					icon = (String) Q.cast(nightForecast.get("icon"));
				}
			}
		} else {
			if (nightForecast != null && nightForecast.size() > 0) {
				time = "n";
				icon = (String) Q.cast(nightForecast.get("icon"));
			}
			if (TextUtils.isEmpty(icon)) {
				if (dayForecast != null && dayForecast.size() > 0) {
					time = "d";
					icon = (String) Q.cast(dayForecast.get("icon"));
				}
			}
		}
		if (TextUtils.isEmpty(icon)) {
			icon = "";
			time = "";
		}
		// extract number
		icon = icon.replaceAll("\\D", "");
		return time + icon;
	}

	/**
	 * When one half is empty it takes the other's text; different texts are joined with "转", and
	 * equal texts appear once. For example, day "A" and night "B" give "A转B", only night "B" gives
	 * "B", and neither gives "".
	 */
	public static String getWeatherText(Map dayForecast, Map nightForecast) {
		String dayWeather = Q.getValue(dayForecast, "weather", String.class);
		String nightWeather = Q.getValue(nightForecast, "weather", String.class);
		if (dayWeather == null && nightWeather == null) {
			dayWeather = "";
			nightWeather = "";
		}
		if (TextUtils.isEmpty(dayWeather))
			dayWeather = nightWeather;
		if (TextUtils.isEmpty(nightWeather))
			nightWeather = dayWeather;
		String textTrans = "";
		if (!TextUtils.isEmpty(dayWeather) && !TextUtils.isEmpty(nightWeather)) {
			if (!dayWeather.equals(nightWeather))
				textTrans = dayWeather + "转" + nightWeather;
			else
				textTrans = dayWeather;
		}
		return textTrans;
	}
}
