package cn.dordator.news.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import org.kymjs.kjframe.utils.PreferenceHelper;

import java.lang.ref.WeakReference;

/**
 * 夜间模式：把保存的日间/夜间模式写入资源配置的 uiMode（values-night 资源随之生效），
 * 切换时保存并重建当前界面。{@link Utils#isNightMode} 读的就是这里设置的 uiMode。
 */
public class NightModeHelper {

	private static final String PREF_NAME = "night_mode";
	private static final String PREF_KEY = "ui_mode";

	private static int uiNightMode = Configuration.UI_MODE_NIGHT_UNDEFINED;

	private final WeakReference<Activity> activity;

	public NightModeHelper(Activity activity, int theme) {
		this.activity = new WeakReference<Activity>(activity);
		if (uiNightMode == Configuration.UI_MODE_NIGHT_UNDEFINED) {
			uiNightMode = PreferenceHelper.readInt(activity, PREF_NAME, PREF_KEY,
					Configuration.UI_MODE_NIGHT_NO);
		}
		applyUiMode(activity, uiNightMode);
		activity.setTheme(theme);
	}

	public void toggle() {
		if (uiNightMode == Configuration.UI_MODE_NIGHT_YES) {
			notNight();
		} else {
			night();
		}
	}

	public void night() {
		changeMode(Configuration.UI_MODE_NIGHT_YES);
	}

	public void notNight() {
		changeMode(Configuration.UI_MODE_NIGHT_NO);
	}

	private void changeMode(int mode) {
		Activity activity = this.activity.get();
		if (activity == null) {
			return;
		}
		uiNightMode = mode;
		PreferenceHelper.write(activity, PREF_NAME, PREF_KEY, mode);
		applyUiMode(activity, mode);
		activity.recreate();
	}

	private static void applyUiMode(Activity activity, int mode) {
		updateConfig(activity.getResources(), mode);
		updateConfig(activity.getApplicationContext().getResources(), mode);
	}

	private static void updateConfig(Resources res, int mode) {
		Configuration config = new Configuration(res.getConfiguration());
		config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | mode;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
