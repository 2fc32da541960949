/*
 * Receives a broadcast, reports the onReceive execution to the TrackBroadCast aspect through a
 * prebuilt AspectJ join point, then calls Q.runCommand with "daemon" and "startup".
 */
package cn.dordator.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.common.Q;

public class BootReceiver extends BroadcastReceiver {

	private static JoinPoint.StaticPart onReceivePart = null;

	static {
		initJoinPoint();
	}

	// join point of onReceive for the tracking aspect
	private static void initJoinPoint() {
		Factory factory = new Factory("BootReceiver.java", BootReceiver.class);
		onReceivePart = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "onReceive",
				"cn.dordator.news.BootReceiver", "android.content.Context:android.content.Intent", "context:intent",
				"", "void"), 12);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The per-call join point pairs the static part built once at class load with this
		// receiver and both arguments, and the aspect is told before the command runs.
		final JoinPoint joinPoint = Factory.makeJP(onReceivePart, this, this, context, intent);
		TrackBroadCast.aspectOf().onReceive(onReceivePart, joinPoint);
		Q.runCommand(context, "daemon", "startup");
	}
}
