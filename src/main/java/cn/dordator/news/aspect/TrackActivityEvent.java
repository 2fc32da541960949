/*
 * Logs Android activity lifecycle events under one tag and ties them to app-wide services.
 * Creation registers the activity with AppManager. Destruction dismisses AQuery dialogs and passes
 * the activity to AppManager.finishActivity. Entering or leaving the screen forwards
 * onResume/onPause to JPush and MobclickAgent. Each handler gets a JoinPoint whose getThis() is
 * the activity, and the single instance is built in the static initializer and returned by
 * aspectOf().
 */
package cn.dordator.news.aspect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import cn.dordator.news.AppContext;
import cn.dordator.news.AppManager;
import cn.dordator.news.common.Q;
import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

public class TrackActivityEvent {
	public static TrackActivityEvent instance;
	/**
	 * Holds whatever the static initializer threw, so aspectOf can report it as the cause instead
	 * of failing with no reason.
	 */
	private static Throwable initFailureCause;
	public String LOG_TAG = "LSAPP-ACTIVITY-EVENT";

	static {
		try {
			postClinit();
		} catch (Throwable e) {
			initFailureCause = e;
		}
	}

	/**
	 * Returns the one instance. If construction failed while the class loaded, instance stayed
	 * null, and this throws NoAspectBoundException carrying the stored cause.
	 */
	public static TrackActivityEvent aspectOf() {
		if (instance == null) {
			throw new NoAspectBoundException(
					"cn_dordator_news_aspect_TrackActivityEvent", initFailureCause);
		}
		return instance;
	}

	private static void postClinit() {
		instance = new TrackActivityEvent();
	}

	public void onActivityCreate(final JoinPoint joinPoint) {
		// Logged names drop AppContext.PACKAGE_PREFIX, so a class named PACKAGE_PREFIX followed by
		// ui.Main logs as "Create: ui.Main"; String.replace removes every occurrence, not only a
		// leading one.
		String name = joinPoint.getThis().getClass().getName();
		Log.d(LOG_TAG,
				"Create: "
						+ name.replace(AppContext.PACKAGE_PREFIX, ""));
		// getThis() must be an Activity here; any other target makes the cast throw
		// ClassCastException.
		AppManager.getInstance().addActivity((Activity) joinPoint.getThis());
	}

	public void onActivityDestroy(final JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(LOG_TAG,
				"Destroy: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								""));
		// Dismisses the dialogs AQuery showed for the activity before AppManager drops it.
		Q.createQuery((Activity) joinPoint.getThis()).dismiss();
		AppManager.getInstance().finishActivity(
				(Activity) joinPoint.getThis());
	}

	public void onActivityEnter(final JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(LOG_TAG,
				"Enter: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								""));
		// Both SDKs receive the same activity as Context, pairing with the onPause calls in
		// onActivityExit.
		JPushInterface.onResume((Context) joinPoint.getThis());
		MobclickAgent.onResume((Context) joinPoint.getThis());
	}

	public void onActivityExit(final JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(LOG_TAG,
				"Exit: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								""));
		JPushInterface.onPause((Context) joinPoint.getThis());
		MobclickAgent.onPause((Context) joinPoint.getThis());
	}

	public void onActivityStart(final JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(LOG_TAG,
				"Start: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								""));
	}

	public void onActivityStop(final JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(LOG_TAG,
				"Stop: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								""));
	}
}
