/*
 * Reports the device to the server until the "app.data.actived" property exists. onRunCommand
 * sends the channel, the device id and, when present, the invite uid and phone number, and names
 * onHandleActiveCallback as the reply handler. That handler sets the property so later runs skip
 * the request, and it also passes the call to the TrackUIEvent aspect as an AspectJ join point.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.service.ServiceCommand;

import java.util.HashMap;
import java.util.Map;

public class ActiveDeviceCommand extends ServiceCommand {
	/**
	 * Static description of onHandleActiveCallback's execution, built once when the class loads
	 * and reused for every reply.
	 */
	private static JoinPoint.StaticPart activeJoinPoint = null;
	static {
		initActiveJoinPoints();
	}

	private static void initActiveJoinPoints() {
		Factory factory = new Factory("ActiveDeviceCommand.java", ActiveDeviceCommand.class);
		activeJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleActiveCallback", "cn.dordator.news.service.daemon.ActiveDeviceCommand",
						"java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"), 59);
	}
	
	public ActiveDeviceCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle bundle) {
		if (!AppContext.containsProperty("app.data.actived")) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Default channel, kept when the manifest meta-data lookup throws.
			String channel = "Android_Market";
			try {
				channel = AppContext.context.getPackageManager().getApplicationInfo(
						AppContext.packageName, PackageManager.GET_META_DATA)
						.metaData.getString("UMENG_CHANNEL");
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
			params.put("channel", channel);
			params.put("device", AppContext.deviceId);
			if (AppContext.containsProperty("app.conf.invite_uid")) {
				params.put("invite_uid", AppContext.getProperty("app.conf.invite_uid"));
			}
			if (AppContext.containsProperty("app.conf.phone_number")) {
				params.put("phone_number", AppContext.getProperty("app.conf.phone_number"));
			}
			// The reply is routed to the method named here on this object, so renaming
			// onHandleActiveCallback breaks the reply handling.
			Q.ajax(Q.createQuery(this.context),
					URLs.getApiUrl("inner/active_device"), params, this,
					"onHandleActiveCallback", null);
		}
	}
	
	/**
	 * Marks the device active on any reply delivered here without inspecting ret, so one delivered
	 * response stops all later activation requests.
	 */
	public void onHandleActiveCallback(String url, Result ret) {
		JoinPoint joinPoint = Factory.makeJP(activeJoinPoint, this, this, url, ret);
		TrackUIEvent.aspectOf().onHandle(activeJoinPoint, joinPoint);
		AppContext.setProperty("app.data.actived", "1");
		Log.d("LSAPP-SYSTEM", "成功激活");
	}
}
