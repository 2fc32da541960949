/*
 * Lets the user pick a city from a list, or take the city reported by AMap location, and hands the
 * choice back to the calling activity with result 9009. initData reads the news_related flag and
 * builds the adapter, which initWidget then attaches before it starts locating. onLocationChanged
 * fills the label and keeps the raw city name in its tag for a later tap. selectCity writes the
 * city and its code to the "location" preference file, under keys that depend on relatedToNews.
 * onDestroy stops locating.
 */
package cn.dordator.news.feature.additional;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.datamanage.LocaionManager;
import cn.dordator.news.home.support.LocationAdapter;
import cn.dordator.news.ui.base.LsBaseFragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class LocationFragment extends LsBaseFragment implements
        AMapLocationListener {

    @BindView(click = true, id = R.id.iv_location_refresh)
    ImageView ivLcationRefresh;
    @BindView(id = R.id.lv_location)
    private ListView listView;
    @BindView(click = true, id = R.id.tv_location)
    private TextView tvLocation;

    LocationAdapter adapter;
    /**
     * Chooses which preference keys selectCity writes and whether the result intent carries a
     * position extra.
     */
    boolean relatedToNews;

    private LocaionManager locationManager;

    @Override
    protected int getLayoutId() {
        return R.layout.location_fragment;
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String city = adapter.getItem(position).toString();
                selectCity(city);
            }
        });
        locationManager = new LocaionManager(this, activity);
        startLocating();
    }

    /**
     * Accepts only names that are keys of LocationAdapter.cityCodeMap. Any other name shows a
     * toast and recurses with 合肥, so the recursion ends only while 合肥 is a key of that map.
     */
    private void selectCity(String city) {
        if (LocationAdapter.cityCodeMap.containsKey(city)) {
            Intent i = new Intent();
            // News mode writes news_city and news_city_code, asks for position 2 and refreshes the
            // push alias. Otherwise code and city are written and the result intent stays empty.
            if (relatedToNews) {
                PreferenceHelper.write(AppContext.getInstance(), "location", "news_city", city);
                PreferenceHelper.write(AppContext.getInstance(), "location", "news_city_code", LocationAdapter.cityCodeMap.get(city));
                i.putExtra("position", 2);
                AppContext.getInstance().updatePushAlias();
            } else {
                PreferenceHelper.write(AppContext.getInstance(), "location", "code", LocationAdapter.cityCodeMap.get(city));
                PreferenceHelper.write(AppContext.getInstance(), "location", "city", city);
            }
            activity.setResult(9009, i);
            goBack();
        } else {
            showToast("省外用户默认选择合肥");
            selectCity("合肥");
        }
    }

    private void startLocating() {
        // The label shows the locating text until onLocationChanged replaces it.
        tvLocation.setText("定位中...");
        locationManager.startLocating();
    }

    @Override
    protected synchronized void initData() {
        super.initData();
        // Must run before initWidget uses the adapter, because initWidget attaches the adapter
        // created here.
        relatedToNews = this.getActivityIntent().getBooleanExtra("news_related", false);
        adapter = new LocationAdapter(activity);


    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        // A null location is ignored, so the label keeps its locating text.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //解析定位结果,
                tvLocation.setText(amapLocation.getCity());
                // The tag keeps the city name for widgetClick. On error the tag is set to null, so
                // tapping the label does nothing.
                tvLocation.setTag(amapLocation.getCity());
            } else {
                tvLocation.setText("未开启定位服务");
                tvLocation.setTag(null);

                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    @Override
    protected void widgetClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_location:
                if (tvLocation.getTag() != null)
                    selectCity(tvLocation.getTag().toString().replace("市", ""));
                break;
            case R.id.iv_location_refresh:
                startLocating();
                break;
        }
    }


    @Override
    public void onDestroy() {

        if (locationManager != null) {
            locationManager.stopLocating();
        }
        super.onDestroy();
    }
}
