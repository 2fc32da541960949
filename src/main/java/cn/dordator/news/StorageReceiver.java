/*
 * Keeps AppContext's storage state in step with media broadcasts: after reporting the call to the
 * TrackBroadCast aspect, a mounted action marks storage as mounted and any other action marks it
 * as unmounted.
 */
package cn.dordator.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.aspect.TrackBroadCast;

/**
 * 处理SD卡挂载广播消息
 */
public class StorageReceiver extends BroadcastReceiver {

	private static JoinPoint.StaticPart onReceivePart = null;

	static {
		initJoinPoint();
	}

	// join point of onReceive for the tracking aspect
	private static void initJoinPoint() {
		Factory factory = new Factory("StorageReceiver.java", StorageReceiver.class);
		onReceivePart = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "onReceive",
				"cn.dordator.news.StorageReceiver", "android.content.Context:android.content.Intent",
				"context:intent", "", "void"), 11);
	}


	@Override
	public void onReceive(final Context context, final Intent intent) {
		final JoinPoint joinPoint = Factory.makeJP(onReceivePart, this, this, context, intent);
		TrackBroadCast.aspectOf().onReceive(onReceivePart, joinPoint);
		// 根据挂载事件更新存储状态
		if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(intent.getAction()) && !AppContext.storageMounted) {
			// Each update runs only when the state actually changes, so a repeated mount broadcast
			// while already mounted does nothing; any action other than ACTION_MEDIA_MOUNTED
			// counts as unmounted.
			AppContext.updateStorageState(true, false);
		} else if (!Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(intent.getAction()) && AppContext.storageMounted) {
			AppContext.updateStorageState(false, false);
		}
	}
}
