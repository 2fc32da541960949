/*
 * Keeps the splash ad current. onRunCommand runs in the background and requests two ad slots
 * through ScreenAd unless the cached ad file exists and its stored expiry has not passed.
 * scheduleSplashCheck sets a daily repeating alarm that sends the check_splash daemon intent, and
 * cancelSplashCheck removes it. Both use the one static PendingIntent.
 */
package cn.dordator.news.service.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.ScreenAd;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.service.ServiceCommand;

import com.androidquery.util.AQUtility;

import java.util.Calendar;

public class CheckSplashCommand extends ServiceCommand {

	/**
	 * Built when the class loads, so AppContext.context must already be set by then;
	 * FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, and cancel works because
	 * the same object is passed each time.
	 */
	public static final PendingIntent splashAlarmIntent = PendingIntent.getService(
			AppContext.context, 0,
			Q.buildIntent("daemon", "check_splash", "", null),
			PendingIntent.FLAG_CANCEL_CURRENT);

	public CheckSplashCommand(Context context) {
		super(context);
	}
	
	@Override
	public boolean runsInBackground() {
		return true;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		String ad = AppContext.getProperty("app.data.ad");
		String at = AppContext.getProperty("app.data.ad_expire_at");
		if (!TextUtils.isEmpty(ad)) {
			// The expiry is read only when the ad image is in the cache and an expiry string
			// exists; otherwise control falls through to the refresh at the end.
			if (AQUtility.getCacheFile(AQUtility.getCacheDir((Context) AppContext.context), ad).exists()
					&& !TextUtils.isEmpty(at)) {
				long expire = 0;
				try {
					// A non-numeric expiry triggers a refresh at once and returns.
					expire = Long.parseLong(at);
				} catch (Exception e) {
					ScreenAd.getBaiduImageAdImmediately(731459);
					ScreenAd.getBaiduImageAdImmediately(830384);
					return;
				}
				// expire is in seconds, so the current millis are divided by 1000; with expire
				// 1000 and a current time of 999500 ms, 999 <= 1000 and no refresh is made.
				if (DateUtils.currentMillis() / 1000 <= expire) {// 未过期
					return;
				}
			}
		}

		ScreenAd.getBaiduImageAdImmediately(731459);
		ScreenAd.getBaiduImageAdImmediately(830384);
	}
	
	public static void scheduleSplashCheck() {
		// 从当天6点起定时检查启动页广告
		Calendar cal = Calendar.getInstance();
		// The first trigger is 06:00 today even when that time has passed; setRepeating then fires
		// soon after and every INTERVAL_DAY from there.
		cal.setTime(DateUtils.now());
		cal.set(Calendar.HOUR_OF_DAY, 6);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		final AlarmManager am = (AlarmManager) AppContext.context
				.getSystemService(AppContext.ALARM_SERVICE);
		am.cancel(splashAlarmIntent);
		// The earlier cancel leaves a single repeating alarm for this intent; RTC alarms do not
		// wake a sleeping device, so a check can wait until it wakes.
		am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, splashAlarmIntent);
	}
	
	public static void cancelSplashCheck() {
		final AlarmManager am = (AlarmManager) AppContext.context
				.getSystemService(AppContext.ALARM_SERVICE);
		am.cancel(splashAlarmIntent);
	}
}
