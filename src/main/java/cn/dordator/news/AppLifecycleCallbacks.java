/*
 * Passes platform activity lifecycle events to the TrackActivityEvent aspect by building AspectJ
 * join points by hand. Create, resume, pause and destroy go to the aspect's create, enter, exit
 * and destroy handlers. Start, stop and save-state events are ignored.
 */
package cn.dordator.news;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.aspect.TrackActivityEvent;

/**
 * 把 Activity 的创建、进入、离开和销毁交给 TrackActivityEvent 的四个处理方法
 * （AppManager 的 Activity 栈、推送和统计的 onResume/onPause、AQuery 对话框的关闭）。
 * 在 AppContext.onCreate 中以 registerActivityLifecycleCallbacks 注册。
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	/**
	 * One factory for the class; its file name and class go into every join point it makes.
	 */
	private static final Factory factory = new Factory("AppLifecycleCallbacks.java", AppLifecycleCallbacks.class);

	/** activity 上名为 method 的生命周期方法执行时的连接点 */
	private static JoinPoint joinPoint(Activity activity, String method) {
		// A new static part is built on every event and describes a no-argument void method of
		// Activity named method.
		JoinPoint.StaticPart part = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("4", method,
				"android.app.Activity", "", "", "", "void"), 0);
		// The activity serves as both this and target of the join point.
		return Factory.makeJP(part, activity, activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		TrackActivityEvent.aspectOf().onActivityCreate(joinPoint(activity, "onCreate"));
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		TrackActivityEvent.aspectOf().onActivityEnter(joinPoint(activity, "onResume"));
	}

	@Override
	public void onActivityPaused(Activity activity) {
		TrackActivityEvent.aspectOf().onActivityExit(joinPoint(activity, "onPause"));
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		TrackActivityEvent.aspectOf().onActivityDestroy(joinPoint(activity, "onDestroy"));
	}
}
