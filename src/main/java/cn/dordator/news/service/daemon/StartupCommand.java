/*
 * Runs the startup sequence: it resets the daily splash-check alarm, initializes app data,
 * restores the cached location or asks for a fresh fix, restores the last location time, and after
 * 12 seconds triggers check_splash.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.Q;
import cn.dordator.news.service.ServiceCommand;

import com.baidu.location.BDLocation;

public class StartupCommand extends ServiceCommand {

	public StartupCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		// Cancelling first means that when the splash check is disabled, any alarm left from an
		// earlier run is dropped as well.
		CheckSplashCommand.cancelSplashCheck();
		
		if (AppContext.isSplashCheckEnabled()) {
			CheckSplashCommand.scheduleSplashCheck();
		}
		
		AppContext.initAppData();
		
		BDLocation l = AppContext.getCache("location", BDLocation.class);
		if (l != null) {
			AppContext.putObject("location", l);
		} else {
			Q.runCommand(AppContext.context, "daemon", "location", "cmd=update");
		}
		// The property holds seconds as LocationCommand writes them; without it the in-memory
		// value starts at 0.
		String ll = AppContext.getProperty("app.data.last_location_at");
		if (!TextUtils.isEmpty(ll)) {
			AppContext.putObject("app.data.last_location_at", Long.parseLong(ll));
		} else {
			AppContext.putObject("app.data.last_location_at", 0);
		}
		
		// 延迟12秒检查启动页广告
		
		Q.postDelayed(new Runnable() {
			@Override
			public void run() {
				Q.runCommand(AppContext.context, "daemon", "check_splash");
			}
		}, 12000l);
	}
	

}
