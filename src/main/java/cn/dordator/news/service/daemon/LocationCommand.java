/*
 * Drives a Baidu LocationClient from daemon commands and publishes each fix. onRunCommand reads
 * "cmd" from the query: update and update-quick ask for one more fix with GPS on or off, start
 * keeps updating without limit, and stop halts the client. onReceiveLocation stores the fix and
 * its time and broadcasts location_success. It also broadcasts location_city_different when the
 * located city differs from the default city. The client stops once the pending count reaches
 * zero, and that count persists because DaemonService reuses one instance.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.service.ServiceCommand;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationCommand extends ServiceCommand implements BDLocationListener {

	/**
	 * Static join points for the two Q.sendBroadcast calls, built once in the static block and
	 * passed to the TrackBroadCast aspect before each broadcast.
	 */
	private static JoinPoint.StaticPart locationSuccessJoinPoint = null;
	private static JoinPoint.StaticPart cityDifferentJoinPoint = null;

	static {
		initLocationJoinPoints();
	}

	private static void initLocationJoinPoints() {
		Factory factory = new Factory("LocationCommand.java", LocationCommand.class);
		locationSuccessJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.news.common.Q", "android.content.Context:java.lang.String:java.lang.String:android.os.Bundle", "context:action:query:bundle", "", "void"), 82);
		cityDifferentJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.news.common.Q", "android.content.Context:java.lang.String:java.lang.String:android.os.Bundle", "context:action:query:bundle", "", "void"), 88);
	}

	LocationClient locationClient;
	/**
	 * Number of fixes still wanted: Integer.MAX_VALUE means continuous mode and is never
	 * decremented, and 0 stops the client on the next fix that has a city.
	 */
	int remainingUpdates = 0;
	
	public LocationCommand(Context context) {
		super(context);
		LocationClientOption option = new LocationClientOption();
		option.setTimeOut(30000);//超时时限
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(10000);//调用requestLocation后，重复请求的间隔
		locationClient = new LocationClient(AppContext.context, option);
		locationClient.registerLocationListener(this);
	}
	
	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		String cmd = StringUtils.parseQuery(query).get("cmd");
		if ("update".equals(cmd)) {
			if (!locationClient.isStarted()) {
				locationClient.start();
			}
			// Each update adds one pending fix, so two update commands before any fix arrives
			// leave the count at 2 and the client stops after the second fix with a city.
			remainingUpdates++;
			locationClient.getLocOption().setOpenGps(true);
			locationClient.requestLocation();
		} else if ("update-quick".equals(cmd)) {
			if (!locationClient.isStarted()) {
				locationClient.start();
			}
			remainingUpdates++;
			locationClient.getLocOption().setOpenGps(false);
			locationClient.requestLocation();
		} else if ("start".equals(cmd)) {
			// Continuous mode: the decrement below skips MAX_VALUE, so the client runs until a
			// stop command.
			remainingUpdates = Integer.MAX_VALUE;
			locationClient.start();
		} else if ("stop".equals(cmd)) {
			remainingUpdates = 0;
			locationClient.stop();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {

		// Fixes without a city are ignored completely, count included, so the client keeps
		// delivering fixes until one with a city arrives.
		if (!TextUtils.isEmpty(location.getCity())) {
			Bundle loc = new Bundle();
			loc.putString("loc", location.toJsonString());
			// The fix is kept in the cache, which StartupCommand reads back on the next startup,
			// and in memory through putObject; the time is kept in seconds both in memory and as a
			// property.
			AppContext.putCache( "location", location,
					60 * 60 * 24 * 30);
			AppContext.putObject( "location", location);
			AppContext.putObject("app.data.last_location_at", DateUtils.currentMillis() / 1000);
			AppContext.setProperty("app.data.last_location_at", String.valueOf(DateUtils.currentMillis() / 1000));
			AppContext appContext = AppContext.context;
			// The join point carries the same arguments as the broadcast below, so the
			// TrackBroadCast aspect sees the call before it is made.
			JoinPoint joinPoint = Factory.makeJP(locationSuccessJoinPoint, this, null, new Object[] {appContext, "location_success", null, loc});
			TrackBroadCast.aspectOf().onSend(locationSuccessJoinPoint, joinPoint);
			Q.sendBroadcast(appContext,
					"location_success", null, loc);
			String city1 = AppContext.getCity(true);
			String city2 = AppContext.getDefaultCity(true);
			// The city-different broadcast needs both cities to be non-empty and
			// isLocationCity(city1) to be true; the default city is fetched again for the
			// comparison.
			if (!TextUtils.isEmpty(city1)
					&&!TextUtils.isEmpty(city2)&& AppContext.isLocationCity(city1)) {
				if (!city1.equals(AppContext.getDefaultCity(true))) {
					AppContext differentCityContext = AppContext.context;
					JoinPoint cityJoinPoint = Factory.makeJP(cityDifferentJoinPoint, this, null, new Object[] {differentCityContext, "location_city_different", null, loc});
					TrackBroadCast.aspectOf().onSend(cityDifferentJoinPoint, cityJoinPoint);
					Q.sendBroadcast(differentCityContext,
							"location_city_different", null, loc);
				}
			}
			// Finite counts drop by one per accepted fix, so after a single update the count goes
			// from 1 to 0.
			if (remainingUpdates > 0 && remainingUpdates != Integer.MAX_VALUE) {
				remainingUpdates--;
			}
			// A zero count, reached here or set by stop, stops the client, so a fix that arrives
			// after stop calls stop again.
			if (remainingUpdates == 0) {
				locationClient.stop();
			}
		}
	}

	@Override
	public void onReceivePoi(BDLocation location) {
	}
}
