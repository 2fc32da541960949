/*
 * Builds the local-life home tab: a refreshable list of local items under a header holding an ad
 * image, today's weather, a location picker and four shortcut icons. The header views are created
 * once in configureAdapterManager and kept in fields, so every later method assumes it has run.
 * Each page load requests the homepage feed, hands the list to the base class through parseList,
 * reads the shortcut titles and links from the same response into the icon tags, and fetches the
 * ad again. Weather text is read only from stored preferences and is redrawn after the location
 * page returns a city change.
 */
package cn.dordator.news.home;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.local.LocalItem;
import cn.dordator.news.bean.local.LocalList;
import cn.dordator.news.bean.weather.Weather;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.datamanage.BaiduAdManager;
import cn.dordator.news.datamanage.WeatherManager;
import cn.dordator.news.home.support.LocalListAdapter;
import cn.dordator.news.ui.base.CompatibleWebActivity;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.WeatherUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

public class LocalHomeFragment extends LsBaseListRecyclerViewFragment<LocalItem> implements MainActivity.OnTabSelectedListener {

    @Override
    protected ListEntityInterface<LocalItem> parseList(String content) throws HttpResponseResultException {
        return Parser.parseEntity(new LocalList(), content);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<LocalItem> createAdapter() {
        return new LocalListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<LocalItem>());
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        setupTitleBar();
        updateWeather();
        loadAd();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.iv_icon1:
                // Each shortcut's link comes from its view tag, filled by bindOptions; an empty
                // tag, the state configureAdapterManager sets, opens the fixed fallback URL
                // instead.
                LinkUtils.openLink(activity, (TextUtils.isEmpty(activityIcon.getTag().toString()) ? "http://3g.citylife.example/huodong?xf=app&appstart=1" : activityIcon.getTag().toString()));
                break;
            case R.id.iv_icon2:
                LinkUtils.openLink(activity, (TextUtils.isEmpty(couponIcon.getTag().toString()) ? "http://3g.citylife.example/youhui?appstart=1" : couponIcon.getTag().toString()));
                break;
            case R.id.iv_icon3:
                // The discount shortcut chooses between the in-app web page and LinkUtils by
                // StringUtils.isEmpty on the tag. Both paths fall back to the same fixed discount URL.
                if (StringUtils.isEmpty(discountIcon.getTag().toString())) {

                    // Only reached when the tag is empty, so the ternary below always yields the
                    // fixed discount URL, passed to the web page under the "bundle_key_url" extra.
                    Intent it = new Intent(activity, CompatibleWebActivity.class);
                    it.putExtra("bundle_key_url", (StringUtils.isEmpty(discountIcon.getTag().toString())) ? "http://m.citylife.example/tongcheng/discount.app" : discountIcon.getTag().toString());
                    startActivity(it);
                    break;

                } else {
                    LinkUtils.openLink(activity, (TextUtils.isEmpty(discountIcon.getTag().toString()) ? "http://m.citylife.example/tongcheng/discount.app" : discountIcon.getTag().toString()));
                    break;
                }
            case R.id.iv_icon4:
                LinkUtils.openLink(activity, (TextUtils.isEmpty(lifeIcon.getTag().toString()) ? "http://wap.citylife.example/life?appstart=1" : lifeIcon.getTag().toString()));
                break;
        }
    }

    /**
     * Header views, assigned only in configureAdapterManager. updateWeather and loadAd run from
     * initWidget right after super.initWidget, and both dereference these fields, so the header
     * must already be built by then.
     */
    ImageView adImage;
    ImageView weatherIcon;
    TextView weatherText;
    ImageView activityIcon;
    TextView activityTitle;
    ImageView couponIcon;
    TextView couponTitle;
    ImageView discountIcon;
    TextView discountTitle;
    ImageView lifeIcon;
    TextView lifeTitle;

    @Override
    protected void configureAdapterManager(RefreshRecyclerAdapterManager adapterManager) {
        // Scales the ad to full screen width at a 750:400 ratio. Multiplying before dividing keeps
        // the integer result exact enough: a 1080 px screen gives 1080 * 400 / 750 = 576 px.
        int screenWidth = DensityUtils.getScreenW(AppContext.getInstance());
        int adImageHeight = screenWidth * 400 / 750;
        View header = View.inflate(activity, R.layout.v_local_header_layout, null);
        adImage = (ImageView) header.findViewById(R.id.iv_ad);
        adImage.getLayoutParams().width = screenWidth;
        adImage.getLayoutParams().height = adImageHeight;
        weatherText = (TextView) header.findViewById(R.id.tv_weather);
        weatherIcon = (ImageView) header.findViewById(R.id.iv_weather_icon);
        activityIcon = (ImageView) header.findViewById(R.id.iv_icon1);
        activityIcon.setOnClickListener(this);
        // Starting each tag as an empty string keeps getTag().toString() in widgetClick from
        // failing on a null tag before any options arrive, and selects the fallback URL.
        activityIcon.setTag("");
        couponIcon = (ImageView) header.findViewById(R.id.iv_icon2);
        couponIcon.setOnClickListener(this);
        couponIcon.setTag("");
        discountIcon = (ImageView) header.findViewById(R.id.iv_icon3);
        discountIcon.setOnClickListener(this);
        discountIcon.setTag("");
        lifeIcon = (ImageView) header.findViewById(R.id.iv_icon4);
        lifeIcon.setOnClickListener(this);
        lifeIcon.setTag("");
        activityTitle = (TextView) header.findViewById(R.id.tv_1);
        couponTitle = (TextView) header.findViewById(R.id.tv_2);
        discountTitle = (TextView) header.findViewById(R.id.tv_3);
        lifeTitle = (TextView) header.findViewById(R.id.tv_4);

        header.findViewById(R.id.ll_weather_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.WEATHER);
            }
        });
        header.findViewById(R.id.ll_location_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 ties this launch to the check in onActivityResult; "news_related"
                // is passed as false to the location page.
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("news_related", false);
                LsSimpleBackActivity.startFragmentForResult(LocalHomeFragment.this, args, SimpleBackPage.LOCATION, 0);
            }
        });

        adapterManager.addHeaderView(header);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the location launch above with result code 9009 triggers a refresh;
        // any other result leaves the weather text alone.
        if (requestCode == 0 && resultCode == 9009) {
            //城市切换后更新天气预报

            weatherText.setText("加载中...");
            // The weather is fetched anew, and the callback redraws through updateWeather, which
            // rereads the city and code from preferences rather than taking data from the
            // callback.
            WeatherManager weatherManager = new WeatherManager();
            weatherManager.updateWeather(new WeatherManager.OnWeatherHasUpdated() {
                @Override
                public void onWeatherUpdated() {
                    updateWeather();
                }
            });
        }
    }

    /**
     * Synchronized on the fragment, so the call from initWidget and the call from the weather
     * callback never build the text at the same time.
     */
    private synchronized void updateWeather() {
        String curCity = PreferenceHelper.readString(activity, "location", "city");
        String curCityWeatherCode = PreferenceHelper.readString(activity, "location", "code");
        // If either the city or its code is missing, both fall back to one fixed pair, so the key
        // below never mixes a stored city with a missing code.
        if (TextUtils.isEmpty(curCityWeatherCode) || TextUtils.isEmpty(curCity)) {
            curCityWeatherCode = "101220101";
            curCity = "合肥";
        }
        //由当天日期和城市代码组成读取天气预报的key
        Date dateToday = new Date();
        // Only a forecast stored for today's compact date and this code is found; otherwise the
        // empty default is read.
        String weatherForecastJson = PreferenceHelper.readString(AppContext.getInstance(), "weather", "forecast_v," + WeatherUtils.getCompactDate(dateToday, 0) + "," + curCityWeatherCode, "");
        //解析生成天气对象
        Weather forecastWeather = new Weather();
        try {
            // When the stored text is not a JSON object the exception is only printed, and
            // forecastWeather keeps the state its constructor gave it.
            forecastWeather.parseJson(new JSONObject(weatherForecastJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String weatherTodayInfo;
        // With a non-empty first forecast field the line shows a range of the fourth to the third
        // field and the first field's icon and text; otherwise it shows only the fourth field,
        // with the second field's icon and text.
        if (!TextUtils.isEmpty(forecastWeather.getForecastOne())) {
            weatherIcon.setBackgroundResource(WeatherUtils.getWeatherIconSmall(forecastWeather.getForecastOne()));
            weatherTodayInfo = curCity +
                    "  " +
                    WeatherUtils.getChineseDate(dateToday, 0) +
                    " " +
                    forecastWeather.getForecastFour() +
                    "℃ ~ " +
                    forecastWeather.getForecastThree() +
                    "℃ " +
                    WeatherUtils.getWeatherText(forecastWeather.getForecastOne());
        } else {
            weatherIcon.setBackgroundResource(WeatherUtils.getWeatherIconSmall(forecastWeather.getForecastTwo()));
            weatherTodayInfo = curCity +
                    "  " +
                    WeatherUtils.getChineseDate(dateToday, 0) +
                    " " +
                    forecastWeather.getForecastFour() +
                    "℃ " +
                    WeatherUtils.getWeatherText(forecastWeather.getForecastTwo());
        }
        weatherText.setText(weatherTodayInfo);
    }

    @Override
    protected boolean isListEmpty() {
        // Always reports a non-empty list to the base class, whatever the adapter holds.
        return false;
    }


    @Override
    protected void loadPage(int page) {
        final Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        requestGet("tongcheng/homepage", params, false, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                // The item list is parsed through the base class, while the shortcut options are
                // read here from the same raw text.
                parseJsonAsync(t);
                try {
                    JSONObject jsonObject = new JSONObject(t).getJSONObject("data");
                    // A response without "data" or without "options_list" leaves the shortcut
                    // titles and tags as they were; any JSONException is only printed.
                    if (jsonObject.has("options_list"))
                        bindOptions(jsonObject.getJSONObject("options_list"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                LocalHomeFragment.this.onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        });
        // The ad is fetched again on every page request, whatever page number is asked for,
        // besides the fetch in initWidget.
        loadAd();
    }

    private void bindOptions(JSONObject options_list) throws JSONException {
        // Each title falls back to a fixed label when the server's title is empty, while the link
        // is stored as given, so an empty link later makes widgetClick use its fallback URL. A
        // missing key throws at that point, leaving shortcuts earlier in this method updated and
        // later ones unchanged.
        activityTitle.setText(TextUtils.isEmpty(options_list.getJSONObject("huodong").getString("title")) ? "活动广场" : options_list.getJSONObject("huodong").getString("title"));
        activityIcon.setTag(options_list.getJSONObject("huodong").getString("link"));
        couponTitle.setText(TextUtils.isEmpty(options_list.getJSONObject("youhui").getString("title")) ? "优惠券" : options_list.getJSONObject("youhui").getString("title"));
        couponIcon.setTag(options_list.getJSONObject("youhui").getString("link"));
        discountTitle.setText(TextUtils.isEmpty(options_list.getJSONObject("zhekou").getString("title")) ? "折扣汇" : options_list.getJSONObject("zhekou").getString("title"));
        discountIcon.setTag(options_list.getJSONObject("zhekou").getString("link"));
        lifeTitle.setText(TextUtils.isEmpty(options_list.getJSONObject("life").getString("title")) ? "常用服务" : options_list.getJSONObject("life").getString("title"));
        lifeIcon.setTag(options_list.getJSONObject("life").getString("link"));
    }

    @Override
    protected void onItemClicked(View view, LocalItem item, int position) {
        LinkUtils.openLink(activity, item.getLink());
    }

    private void loadAd() {
        BaiduAdManager.fetchAd("YOUR_BAIDU_AD_PLACE_ID", new BaiduAdManager.OnAdFetchListener() {
            @Override
            public void onSuccess(int adType, int index, final String link, String imageUrl) {
                // Each successful fetch sets a new click listener bound to that fetch's link.
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkUtils.openLink(activity, link, false);
                    }
                });
                ImageLoaderUtil.displayUrl(imageUrl, adImage);
            }

            @Override
            public void onFail() {
                // On failure the bundled top image is shown; the click listener from an earlier
                // success is not removed.
                adImage.setImageResource(R.mipmap.local_top);
            }
        });
    }


    @Override
    public void onTabSelected() {
        // Re-applies the same title bar values as initWidget each time this tab is selected.
        setupTitleBar();
    }

    private void setupTitleBar() {
        getTitleBuilder().setLeftText("");
        getTitleBuilder().setTitle("同城生活圈");
        getTitleBuilder().setRightVisibility(View.GONE);
    }

    @Override
    public void onTabReselected() {
        // Guarded because a reselect may come before the list view exists; it scrolls to the top
        // first, then starts a refresh.
        if (refreshRecyclerView != null && refreshRecyclerView.getRecyclerView() != null) {
            refreshRecyclerView.getRecyclerView().scrollToPosition(0);
            refreshRecyclerView.refresh();
        }
    }
}
