/*
 * Keeps the app's activities in one static stack, ordered by most recent addActivity. It finishes
 * them one at a time, all at once, or on exit. On exit it also releases AppContext resources and
 * ends the process one second later. AppStart polls getTopActivity to find a host for opening
 * links.
 */
package cn.dordator.news;

import android.app.Activity;

import cn.dordator.news.common.Q;

import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.Stack;

public class AppManager
{
	private static Stack<Activity> activityStack = new Stack();
	private static AppManager instance;

	private AppManager() {}

	public static AppManager getInstance()
	{
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity)
	{
		// Re-adding moves the activity to the top, so the stack never holds duplicates.
		if (activityStack.contains(activity)) {
			activityStack.remove(activity);
		}
		activityStack.add(activity);
	}

	public Activity getTopActivity() {
		Activity tmp = null;
		try {
			// lastElement throws NoSuchElementException on an empty stack; this is caught, so
			// callers get null.
			tmp = (Activity)activityStack.lastElement();
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		return tmp;
	}

	public void finishTopActivity()
	{
		// Unlike getTopActivity, this has no catch, so an empty stack throws here.
		Activity activity = (Activity)activityStack.lastElement();
		finishActivity(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// The activity is removed from the stack even when it is already finishing.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public void finishAllActivities()
	{
		int cc = activityStack.size();
		for (int i = 0; i < cc; i++) {
			if (activityStack.get(i) != null) {
				((Activity)activityStack.get(i)).finish();
			}
		}
		// Clearing afterwards empties the stack even if an activity's finish does not come back
		// through finishActivity.
		activityStack.clear();
	}

	public int getActivityCount() {
		return activityStack.size();
	}

	public void exitApp() {
		finishAllActivities();

		Q.runCommand(AppContext.instance, "daemon", "location", "cmd=stop");

		BitmapAjaxCallback.clearCache();
		// When isSplashCheckEnabled is true, only the activities are finished and the bitmap cache
		// cleared; the managers stay open and the process keeps running.
		if (!AppContext.isSplashCheckEnabled()) {
			AppContext.readlogManager.close();
			AppContext.historyDb.close();
			AppContext.favoriteManager.close();
			AppContext.messageManager.close();
			AppContext.assetsDataManager.close();
			AppContext.assetsManager.close();

			AssetsDataManager.shutdownExecutor();

			Q.runCommand(AppContext.instance, "daemon", "stop");
			MobclickAgent.onKillProcess(AppContext.instance);

			// The exit is delayed by 1000 ms, after the daemon stop command and
			// MobclickAgent.onKillProcess are issued.
			Q.postDelayed(new Runnable()
			{
				public void run()
				{
					try {
						System.exit(0);
					}
					catch (Exception localException) {
						localException.printStackTrace();
					}
				}
			}
			, 1000L);
		}
	}

	public void applyTheme(int theme) {
		Iterator localIterator = activityStack.iterator();
		while (localIterator.hasNext()) {
			Activity activity = (Activity)localIterator.next();
			activity.setTheme(theme);
		}
	}
}
