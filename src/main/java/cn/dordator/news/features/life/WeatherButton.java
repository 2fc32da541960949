/*
 * Draws a compact weather button: an icon square at the left, with two lines of text beside it
 * (city on top, temperature range below), all painted in onDraw. refreshFromCache and
 * weatherReceiver both pass the "life_weather_data" cache map through applyWeatherMap into
 * setWeather. setWeather swaps the icon bitmap, stores the two texts and calls invalidate.
 * refreshFromCache also calls requestUpdate once the cache is an hour old. weatherReceiver is
 * handed to Q on attach and taken back on detach, and onHandleClicked passes "weather" to
 * Q.openPage.
 */
package cn.dordator.news.features.life;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;

import cn.dordator.news.AppContext;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.common.Q;
import com.androidquery.util.AQUtility;
import cn.dordator.news.features.life.support.LsWeatherListAdapter;

import java.util.Map;

public class WeatherButton extends ImageButton {

	/**
	 * defaultIcon is loaded once here and is assigned to dynamicIcon when no icon code is given,
	 * so setWeather must never recycle it.
	 */
	Bitmap defaultIcon;
	Bitmap dynamicIcon;
	Paint paint;
	Paint.FontMetrics fontMetrics;
	String topText = "";
	String bottomText = "";
	int iconPadding;
	int textGap;
	int topTextSize;
	int bottomTextSize;
	PaintFlagsDrawFilter drawFilter;

	public WeatherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultIcon = ImageUtils.loadAssetBitmap(context,
				"weather/d02.png");
		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.FILTER_BITMAP_FLAG);
		paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setAntiAlias(true);
		fontMetrics = paint.getFontMetrics();
		// Width of 240 px or less selects the larger sizes. The sp value is scaled and truncated:
		// 11 sp at a scale of 1.5 gives 16.5, stored as 16 px.
		boolean isSmallDevice = AppContext.displayMetrics.widthPixels <= 240;
		topTextSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, isSmallDevice ? 14 : 11,
				AppContext.displayMetrics);
		bottomTextSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, isSmallDevice ? 12 : 9,
				AppContext.displayMetrics);
		textGap = AQUtility.dip2pixel(getContext(), 2.0F);
		iconPadding = AQUtility.dip2pixel(getContext(), 5.0F);
		Q.createQuery(this).clicked(this, "onHandleClicked");
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		int width = getWidth();
		int height = getHeight();
		Rect src = new Rect();
		Rect dest = new Rect();

		// The icon box is a square of 70% of the height, starting 15% down so it is vertically
		// centred. For example, height 100 and padding 5 give (5,15)-(75,85).
		dest.left = iconPadding;
		dest.top = (int) (height * .15);
		dest.right = dest.left + (int) (height * .7);
		dest.bottom = dest.top + (int) (height * .7);

		// The default icon is used when none is set, so drawing works before setWeather is ever
		// called; src spans the whole bitmap, so it is scaled into dest.
		Bitmap icon = dynamicIcon;
		if (icon == null)
			icon = defaultIcon;

		src.left = 0;
		src.top = 0;
		src.right = icon.getWidth();
		src.bottom = icon.getHeight();
		canvas.drawBitmap(icon, src, dest, paint);

		paint.setTextSize(topTextSize);
		paint.getFontMetrics(fontMetrics);
		// Centers a block of about 1.82 line heights. The metrics are re-read after each
		// setTextSize. For example, height 100 and line
		// height 11 give ytop 40.
		int ytop = (int) ((height - 1.8181818181818181 * (fontMetrics.descent
				- fontMetrics.ascent + fontMetrics.leading)) / 2.0);
		// Ascent is negative, so subtracting it moves from the block top down to the baseline. For
		// example, ytop 40, ascent -10 and leading 0 give baseline 50.
		int topBaseLine = (int) ((int) (ytop - fontMetrics.ascent) + fontMetrics.leading);
		int x = dest.right + textGap;
		canvas.drawText(topText, x, topBaseLine, paint);
		paint.setTextSize(bottomTextSize);
		// The metrics are re-read for the smaller size. The bottom baseline sits one bottom-size
		// line height plus textGap below the top one.
		paint.getFontMetrics(fontMetrics);
		int bottomBaseLine = (int) (topBaseLine + (fontMetrics.leading
				+ fontMetrics.descent - fontMetrics.ascent + textGap));
		canvas.drawText(bottomText, x, bottomBaseLine, paint);

		canvas.restore();
	}

	public void setWeather(String temperature, String weatherText, String icon) {
		// Frees the previous asset bitmap before it is replaced, but skips defaultIcon, since
		// recycling it would break the fallback used later.
		if (dynamicIcon != null && dynamicIcon != defaultIcon) {
			dynamicIcon.recycle();
			dynamicIcon = null;
		}
		topText = temperature;
		bottomText = weatherText;
		// An empty code, such as getIconCode's result when no icon is found or "" from
		// applyWeatherMap(null), falls back to the default icon.
		if (!TextUtils.isEmpty(icon)) {
			dynamicIcon = ImageUtils.loadAssetBitmap(
					this.getContext(),
					"weather/" + icon
							+ ".png");
		} else {
			dynamicIcon = defaultIcon;
		}
		invalidate();
	}
	
	public void requestUpdate(){
		Q.runCommand(this.getContext(), "daemon", "update_weather");
	}
	
	/**
	 * The cache is read only when a cache time above zero is recorded, but the age check runs
	 * either way. With 3600000 ms as the limit, data cached 59 minutes ago is shown as it is,
	 * while at 60 minutes an update is also requested.
	 */
	public void refreshFromCache(){
		long lastUpdate = AppContext.getCacheTime("life_weather_data");
		Map weather = null;
		if(lastUpdate > 0)
			weather = AppContext.getCache("life_weather_data",
					Map.class);
		if(weather != null){
			applyWeatherMap(weather);
		}
		// refresh when the cached data is at least an hour old
		if(DateUtils.millisSince(lastUpdate) >= 3600000L){
			requestUpdate();
		}
	}

	/**
	 * Null data clears both texts and shows the default icon. Otherwise the top line is the city,
	 * or the default city when that is empty. The bottom line is the temperature range from the
	 * day and night maps fetched by path, with the max/min strings used only when those maps lack
	 * temperatures.
	 */
	private void applyWeatherMap(Map weatherData) {
		if (weatherData == null) {
			setWeather("", "", "");
		} else {
			String city = Q.cast(weatherData.get("city"));
			if (TextUtils.isEmpty(city))
				city = AppContext.getDefaultCity(true);
			Map<String, Object> day = Q.getValue(weatherData,
					"forecast.0.day", Map.class);
			Map<String, Object> night = Q.getValue(weatherData,
					"forecast.0.night", Map.class);
			String maxTemp = Q.getValue(weatherData,
					"weather.temperature_max", String.class);
			String minTemp = Q.getValue(weatherData,
					"weather.temperature_min", String.class);
			setWeather(
					city,
					LsWeatherListAdapter.formatTemperatureRange(day, night,
							maxTemp, minTemp),
					LsWeatherListAdapter.getIconCode(day, night));
		}
	}

	/**
	 * Unlike refreshFromCache, this applies the cache even when it is null, which clears the
	 * button, and it never requests an update.
	 */
	BroadcastReceiver weatherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Map weatherData = AppContext.getCache("life_weather_data",
					Map.class);
			applyWeatherMap(weatherData);
		}
	};

	public void onHandleClicked(View v) {
		Q.openPage(getContext(), "weather", null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Q.registerReceiver(getContext(), 769, "weather_updated",
				weatherReceiver);
	}

	@Override
	protected void onDetachedFromWindow() {
		Q.unregisterReceiver(this.getContext(), weatherReceiver);
		super.onDetachedFromWindow();
	}

}
