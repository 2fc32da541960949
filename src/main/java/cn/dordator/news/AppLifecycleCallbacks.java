package cn.dordator.news;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 把创建的 Activity 放入 AppManager 的 Activity 栈，销毁时移出。
 * 在 AppContext.onCreate 中以 registerActivityLifecycleCallbacks 注册。
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		AppManager.getInstance().addActivity(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		AppManager.getInstance().finishActivity(activity);
	}
}
