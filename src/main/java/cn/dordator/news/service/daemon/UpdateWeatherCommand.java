/*
 * Service command that requests weather for AppContext.getCityId(true) and passes the reply to
 * onHandleWeather. That method is named as a string in Q.ajax, so renaming it breaks the callback.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.os.Bundle;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Prop;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.service.ServiceCommand;

import java.util.Map;

/**
 * 取所选城市的天气（life/weather），存入缓存 life_weather_data，然后发送 weather_updated
 */
public class UpdateWeatherCommand extends ServiceCommand {

	public UpdateWeatherCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		Q.ajax(Q.createQuery(this.context), URLs.getApiUrl("life/weather?city=" + AppContext.getCityId(true)),
				null, this, "onHandleWeather", null);
	}

	public void onHandleWeather(String url, Result ret) {
		// Only a map-shaped data payload is cached and broadcast; failures and other shapes leave
		// the old cache in place and send nothing.
		if (ret.OK() && ret.getData() instanceof Map) {
			AppContext.putCache(Prop.APP_CACHE_LIFE_WEATHER_DATA, ret.getData_oMap());
			Q.sendBroadcast(this.context, "weather_updated");
		}
	}
}
