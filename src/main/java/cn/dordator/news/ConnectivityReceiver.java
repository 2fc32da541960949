/*
 * Handles connectivity broadcasts: after reporting the call to the TrackBroadCast aspect, it
 * records the current network type from AppContext whenever the broadcast does not flag a lost
 * connection and AppContext reports a connection.
 */
package cn.dordator.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.aspect.TrackBroadCast;

public class ConnectivityReceiver extends BroadcastReceiver {

	private static JoinPoint.StaticPart onReceivePart = null;

	static {
		initJoinPoint();
	}

	// join point of onReceive for the tracking aspect
	private static void initJoinPoint() {
		Factory factory = new Factory("ConnectivityReceiver.java", ConnectivityReceiver.class);
		onReceivePart = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "onReceive",
				"cn.dordator.news.ConnectivityReceiver", "android.content.Context:android.content.Intent",
				"context:intent", "", "void"), 15);
	}

	/**
	 * Static, so the last seen type outlives a single receiver object; -1 means no type has been
	 * recorded yet.
	 */
	private static int lastNetworkState = -1;

	private static long lastUpdateTime = 0;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final JoinPoint joinPoint = Factory.makeJP(onReceivePart, this, this, context, intent);
		// EXTRA_NO_CONNECTIVITY defaults to false when absent, so only an explicit no-connectivity
		// flag or AppContext reporting no connection skips the update.
		TrackBroadCast.aspectOf().onReceive(onReceivePart, joinPoint);
		// 检查网络变化
		if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
				&& AppContext.isNetworkConnected()) {
			int nwType = AppContext.instance.getNetworkType();
			if (nwType != lastNetworkState) {
			}
			// Stored after the comparison so the next broadcast is compared against this one.
			lastNetworkState = nwType;
		}
	}
}
