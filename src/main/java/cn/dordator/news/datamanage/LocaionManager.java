/*
 * Wraps an AMap location client set up for a single battery-saving fix with address lookup, and
 * delivers results to the listener passed in; callers construct it, then start and stop it through
 * the two instance methods. The static saveCity stores the chosen city and its code from
 * LocationAdapter.cityCodeMap in the "location" preferences file and then refreshes the push
 * alias.
 */
package cn.dordator.news.datamanage;

import android.app.Activity;

import cn.dordator.news.AppContext;
import cn.dordator.news.home.support.LocationAdapter;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.kymjs.kjframe.utils.PreferenceHelper;

public class LocaionManager {
    //声明AMapLocationClient类对象
    public AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption locationOption = null;

    public LocaionManager(AMapLocationListener locationListener, Activity activity) {
        //初始化定位
        locationClient = new AMapLocationClient(activity);
        //初始化定位参数
        locationOption = new AMapLocationClientOption();
//设置定位回调监听
        locationClient.setLocationListener(locationListener);
//设置定位模式为低功耗模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationOption.setNeedAddress(true);
//获取一次定位结果
        locationOption.setOnceLocation(true);
        locationOption.setWifiActiveScan(true);
        locationOption.setMockEnable(false);
        locationOption.setInterval(5000);
//给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
    }

    //开始定位
    public void startLocating() {
        locationClient.startLocation();
    }

    //停止定位
    public void stopLocating() {
        locationClient.stopLocation();
    }

    /**
     * Unknown cities fall back to "合肥", which must itself be a key of cityCodeMap for the
     * recursion to stop. On the fallback path updatePushAlias runs twice, once inside the
     * recursive call and once here.
     */
    public static void saveCity(String city) {
        if (LocationAdapter.cityCodeMap.containsKey(city)) {
            PreferenceHelper.write(AppContext.getInstance(), "location", "news_city", city);
            PreferenceHelper.write(AppContext.getInstance(), "location", "news_city_code",
                    LocationAdapter.cityCodeMap.get(city));
        } else {
            saveCity("合肥");
        }
        AppContext.getInstance().updatePushAlias();
    }
}
