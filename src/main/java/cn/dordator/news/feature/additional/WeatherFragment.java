/*
 * Builds a scrolling vertical list of weather rows in code. showWeather reads the saved city name
 * and code, falling back to a fixed pair of both. It then reads one stored forecast JSON per day,
 * starting today, until a day is missing, and adds one TextView row per day through addRow. When
 * even today is missing, it shows a placeholder and calls fetchWeather, whose WeatherManager
 * callback runs showWeather again; the fetched flag limits this to one request per fragment
 * instance.
 */
package cn.dordator.news.feature.additional;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.weather.Weather;
import cn.dordator.news.datamanage.WeatherManager;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.utils.WeatherUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 天气页面：当前城市（首选项 location 的 city/code，默认合肥）从今天起逐日的天气预报，读的是 WeatherManager
 * 存下的 weather/"forecast_v,日期,城市代码"，与同城首页的天气栏相同。今天的预报还没有存下时先取一次。
 */
public class WeatherFragment extends LsBaseFragment {

    private LinearLayout weatherBox;
    /**
     * Set as soon as the first fetch starts, so a second empty read after the update does not
     * start another fetch and loop.
     */
    private boolean fetched = false;

    @Override
    protected int getLayoutId() {
        // 页面不用布局文件，视图在 inflaterView 中创建
        return 0;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        this.inflater = inflater;
        ScrollView scrollView = new ScrollView(activity);
        weatherBox = new LinearLayout(activity);
        weatherBox.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(weatherBox);
        fragmentRootView = scrollView;
        initTitle(fragmentRootView);
        return fragmentRootView;
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        showWeather();
    }

    private void showWeather() {
        // Clears earlier rows so that a rerun after the fetch replaces the list instead of
        // appending to it.
        weatherBox.removeAllViews();
        String curCity = PreferenceHelper.readString(activity, "location", "city");
        String curCityWeatherCode = PreferenceHelper.readString(activity, "location", "code");
        // If either value is missing, both are replaced, which keeps the city name and code
        // matched.
        if (TextUtils.isEmpty(curCityWeatherCode) || TextUtils.isEmpty(curCity)) {
            curCityWeatherCode = "101220101";
            curCity = "合肥";
        }
        TextView cityView = addRow(curCity, 0);
        cityView.setTextSize(20);
        Date dateToday = new Date();
        // 逐日读取，读到第一个没有存下的日子为止
        for (int day = 0; ; day++) {
            // The key is "forecast_v," plus the compact date offset by day, plus "," and the city
            // code; an absent key yields the empty default.
            String weatherForecastJson = PreferenceHelper.readString(AppContext.getInstance(), "weather", "forecast_v," + WeatherUtils.getCompactDate(dateToday, day) + "," + curCityWeatherCode, "");
            if (TextUtils.isEmpty(weatherForecastJson)) {
                // Only a missing today triggers the placeholder and the fetch; a gap on a later
                // day just ends the list.
                if (day == 0) {
                    addRow("暂无天气数据", 0);
                    fetchWeather();
                }
                break;
            }
            Weather forecastWeather = new Weather();
            try {
                forecastWeather.parseJson(new JSONObject(weatherForecastJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 与同城首页相同：有白天天气(fa)时显示温度范围，否则只显示 fd 和夜间天气(fb)
            if (!TextUtils.isEmpty(forecastWeather.getForecastOne())) {
                addRow(WeatherUtils.getChineseDate(dateToday, day) + "  " + forecastWeather.getForecastFour() + "℃ ~ " + forecastWeather.getForecastThree() + "℃ " + WeatherUtils.getWeatherText(forecastWeather.getForecastOne()),
                        WeatherUtils.getWeatherIconSmall(forecastWeather.getForecastOne()));
            } else {
                addRow(WeatherUtils.getChineseDate(dateToday, day) + "  " + forecastWeather.getForecastFour() + "℃ " + WeatherUtils.getWeatherText(forecastWeather.getForecastTwo()),
                        WeatherUtils.getWeatherIconSmall(forecastWeather.getForecastTwo()));
            }
        }
    }

    /**
     * 只取一次，取到后重新显示
     */
    private void fetchWeather() {
        if (fetched) {
            return;
        }
        fetched = true;
        new WeatherManager().updateWeather(new WeatherManager.OnWeatherHasUpdated() {
            @Override
            public void onWeatherUpdated() {
                showWeather();
            }
        });
    }

    /**
     * Each row is a padded TextView with an optional left icon; iconRes 0 means no icon, as for
     * the city and placeholder rows. The view is returned so the caller can restyle it, as done
     * for the city text size.
     */
    private TextView addRow(String text, int iconRes) {
        TextView textView = new TextView(activity);
        int padding = DensityUtils.dip2px(activity, 12);
        textView.setPadding(padding, padding, padding, padding);
        textView.setCompoundDrawablePadding(padding);
        textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        textView.setText(text);
        weatherBox.addView(textView);
        return textView;
    }
}
