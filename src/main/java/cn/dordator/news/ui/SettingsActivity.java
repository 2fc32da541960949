/*
 * Shows the settings screen, binding each checkbox preference to a stored property string and each
 * row click to a handler on this activity. Checkbox state is read from AppContext properties, and
 * listener objects write it back, so the view and the property store stay in step only through
 * those listeners. Toggling any push switch cancels the splash check, reschedules it if any push
 * is still enabled, then saves settings. The cache row shows the total size of three folders;
 * clearing empties four folders and then recomputes that total.
 */
package cn.dordator.news.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import cn.dordator.news.AppContext;
import cn.dordator.news.AppManager;
import cn.dordator.news.AppUpdateListener;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.service.daemon.CheckSplashCommand;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.preference.CheckBoxPreference;
import cn.dordator.news.widget.preference.TextPreference;

import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before bindPreferences, because that method looks up the
		// preference views by id. Handlers are named by string, so each onHandle method must keep
		// its exact name, stay public and take a single View.
		super.onCreate(savedInstanceState);
		this.getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		this.setActionBarContentView(R.layout.activity_settings);
		setTitle("设置中心");
		bindPreferences();
		// This cast assumes the content view's first child is a ScrollView; changing the layout's
		// root breaks it.
		ScrollView sv = (ScrollView) this.getContentView().getChildAt(0);
		sv.setVerticalFadingEdgeEnabled(false);// 关闭边缘渐变
		this.aq.id(R.id.pref_version_upgrade).clicked(this, "onHandleUpdateClicked");
		this.aq.id(R.id.pref_suggest_feedback).clicked(this, "onHandleFeedbackClicked");
		this.aq.id(R.id.pref_about).clicked(this, "onHandleAboutClicked");
		this.aq.id(R.id.pref_software_help).clicked(this, "onHandleHelpClicked");
		this.aq.id(R.id.pref_cache_clear).clicked(this, "onHandleCacheClearClicked");
		this.aq.id(R.id.pref_applbs).clicked(this, "onHandleAppLBSClicked");
		this.aq.id(R.id.pref_webapp_test).clicked(this, "onHandleWebAppTestClicked");
		this.aq.id(R.id.pref_logout).clicked(this, "onHandleLogoutClicked");
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so changes to test mode and login state made
		// elsewhere show up without recreating the activity. The three test-only push switches are
		// bound here rather than in bindPreferences, and each resume gives them a fresh listener
		// object.
		super.onResume();
		if (AppContext.isTestMode()) {// 测试/调试 窗口
			this.aq.id(R.id.txt_testing_header).visible();
			this.aq.id(R.id.pref_pop_message_dev_update).visible();
			this.aq.id(R.id.pref_pop_message_testing_msg).visible();
			this.aq.id(R.id.pref_pop_message_testing_trail_notice).visible();
			this.aq.id(R.id.pref_webapp_test).visible();
		} else {
			this.aq.id(R.id.txt_testing_header).gone();
			this.aq.id(R.id.pref_pop_message_dev_update).gone();
			this.aq.id(R.id.pref_pop_message_testing_msg).gone();
			this.aq.id(R.id.pref_pop_message_testing_trail_notice).gone();
			this.aq.id(R.id.pref_webapp_test).gone();
		}
		// Only the exact value enabled checks the box, so a missing property leaves it unchecked.
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.aq.id(R.id.pref_pop_message_dev_update).getView();
		checkBoxPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.pop_message_dev_update")));
		checkBoxPreference
				.setCheckedChangeListener(new PopMessageCheckedChangeListener(
						"app.conf.pop_message_dev_update"));

		checkBoxPreference = (CheckBoxPreference) this.aq.id(R.id.pref_pop_message_testing_msg).getView();
		checkBoxPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.pop_message_testing_msg")));
		checkBoxPreference
				.setCheckedChangeListener(new PopMessageCheckedChangeListener(
						"app.conf.pop_message_testing_msg"));

		checkBoxPreference = (CheckBoxPreference) this.aq.id(R.id.pref_pop_message_testing_trail_notice).getView();
		checkBoxPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.pop_message_testing_trail_notice")));
		checkBoxPreference
				.setCheckedChangeListener(new PopMessageCheckedChangeListener(
						"app.conf.pop_message_testing_trail_notice"));

		if (AppContext.isLogin()) {// 注销登录
			this.aq.id(R.id.pref_logout).visible();
		} else {
			this.aq.id(R.id.pref_logout).gone();
		}

	}

	/**
	 * Reads each stored flag once, at creation. The flags use different encodings: night mode is
	 * on whenever its property is non-empty, image blocking is the inverse of show_image, and the
	 * push and offline flags are on only for enabled.
	 */
	private void bindPreferences() {
		// 夜间模式
		CheckBoxPreference cbPreference = (CheckBoxPreference) this.aq.id(R.id.pref_night_mode).getView();
		// Any non-empty value turns night mode on. This matches nightModeListener, which writes 1
		// to turn it on and removes the key to turn it off.
		cbPreference.setChecked(!TextUtils.isEmpty(AppContext
				.getProperty("app.conf.night_mode")));
		cbPreference.setCheckedChangeListener(nightModeListener);

		// 无图模式
		cbPreference = (CheckBoxPreference) this.aq.id(R.id.pref_block_images).getView();
		// Inverted: the box means block images, so it is checked unless show_image is exactly
		// enabled. With no stored value, the box shows images as blocked.
		cbPreference.setChecked(!"enabled".equals(AppContext
				.getProperty("app.conf.show_image")));
		cbPreference.setCheckedChangeListener(showImageListener);

		// 推送资讯
		cbPreference = (CheckBoxPreference) this.aq.id(R.id.pref_pop_message_news).getView();
		cbPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.pop_message_news")));
		cbPreference
				.setCheckedChangeListener(new PopMessageCheckedChangeListener(
						"app.conf.pop_message_news"));

		// 推送勋章
		cbPreference = (CheckBoxPreference) this.aq.id(R.id.pref_pop_message_medals).getView();
		cbPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.pop_message_medals")));
		cbPreference
				.setCheckedChangeListener(new PopMessageCheckedChangeListener(
						"app.conf.pop_message_medals"));

		// 推送留言
		cbPreference = (CheckBoxPreference) this.aq.id(R.id.pref_pop_message_replys).getView();
		cbPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.pop_message_replys")));
		cbPreference
				.setCheckedChangeListener(new PopMessageCheckedChangeListener(
						"app.conf.pop_message_replys"));

		// 品论追踪推送
		cbPreference = (CheckBoxPreference) this.aq.id(R.id.pref_pop_message_trail_comment).getView();
		cbPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.pop_message_trail_comment")));
		cbPreference
				.setCheckedChangeListener(new PopMessageCheckedChangeListener(
						"app.conf.pop_message_trail_comment"));

		// 自动离线缓存
		cbPreference = (CheckBoxPreference) this.aq.id(R.id.pref_auto_offline_download).getView();
		cbPreference.setChecked("enabled".equals(AppContext
				.getProperty("app.conf.auto_offline_download")));
		cbPreference.setCheckedChangeListener(autoOfflineDownloadListener);

		showCacheSize();
	}

	/**
	 * A folder that does not exist adds nothing to the total. If an exception is thrown, summing
	 * stops, but the partial total is still shown in the summary.
	 */
	private void showCacheSize() {
		long cacheSize = 0;
		try {
			File cacheDir = getCacheDir();
			if (cacheDir.exists()) {
				cacheSize += FileUtils.sizeOfDirectory(cacheDir);
			}
			cacheDir = new File(AppContext.cacheRoot, "aquery");
			if (cacheDir.exists()) {
				cacheSize += FileUtils.sizeOfDirectory(cacheDir);
			}
			cacheDir = new File(AppContext.cacheRoot, "lscache");
			if (cacheDir.exists()) {
				cacheSize += FileUtils.sizeOfDirectory(cacheDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextPreference textPreference = (TextPreference) this.aq.id(R.id.pref_cache_clear).getView();
		textPreference.setSummary("清除缓存的临时文件, 当前缓存大小 "
				+ getDataSize(cacheSize));

	}

	/**
	 * Zero is a special case and returns 0KB. Otherwise the unit is chosen by thresholds of 1024,
	 * 1024 squared and 1024 cubed, and the value gets two decimals. Example: 1536 is below
	 * 1048576, so 1536/1024 = 1.5 becomes 1.50KB; 5 bytes becomes 5.00B.
	 */
	private String getDataSize(long size) {
		if (0 == size) {
			return "0KB";
		}
		DecimalFormat formater = new DecimalFormat("#.00");
		if (size < 1024) {
			return formater.format((double) size) + "B";
		} else if (size < 1048576) {
			return formater.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			return formater.format((double) size / 1048576) + "MB";
		} else {
			return formater.format((double) size / 1073741824) + "G";
		}
	}

	// 无图模式切换
	CompoundButton.OnCheckedChangeListener showImageListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Stores the inverse of the box: checked means images are blocked, so show_image
			// becomes disabled.
			AppContext.setProperty("app.conf.show_image",
					isChecked ? "disabled" : "enabled");
		}
	};

	// 夜间模式切换
	CompoundButton.OnCheckedChangeListener nightModeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Turning night mode off removes the key instead of storing a value, because
			// bindPreferences treats any non-empty value as on. The matching theme is applied at
			// once.
			if (isChecked) {
				AppContext.setProperty("app.conf.night_mode", "1");
				AppManager.getInstance().applyTheme(R.style.AppTheme_Night);
			} else {
				AppContext.removeProperty(new String[] { "app.conf.night_mode" });
				AppManager.getInstance().applyTheme(R.style.AppTheme_Light);
			}
		}
	};

	// 自动离线缓存切换
	CompoundButton.OnCheckedChangeListener autoOfflineDownloadListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppContext.setProperty("app.conf.auto_offline_download",
					isChecked ? "enabled" : "disabled");
		}
	};

	// 推送消息开启/禁用
	class PopMessageCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * The property key this listener writes; each push switch gets its own instance.
		 */
		String key;

		PopMessageCheckedChangeListener(String key) {
			this.key = key;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			AppContext.setProperty(key, isChecked ? "enabled" : "disabled");
			// 先停止, 仍有推送开启时再重新启动
			CheckSplashCommand.cancelSplashCheck();
			// This check runs after the property write, so the switch just changed counts toward
			// whether any push is still enabled.
			if (AppContext.isPopMessageEnabled()) {
				CheckSplashCommand.scheduleSplashCheck();
			}
			// The settings are saved after both the property write and the rescheduling are done.
			AppContext.saveSettings(AppContext.getSettings());
		}
	};

	/**
	 * Does nothing when the user is not logged in; otherwise it asks for confirmation first.
	 */
	public void onHandleLogoutClicked(View v) {
		if (AppContext.isLogin()) {
			AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
			builder.setTitle("是否退出登录?");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppContext.logout();
							// Removing this flag, together with the broadcast below, lets other
							// screens react to the logout. The row is hidden here directly because
							// onResume would only update it on the next resume.
							AppContext.removeProperty("comment_login_prompt");
							Q.sendBroadcast(getContext(),
									"logout_success");
							aq.id(R.id.pref_logout).gone();
							UIHelper.showToast(getContext(), "您已经成功退出");
						}
					});
			builder.setNegativeButton("取消", null);
			Q.createQuery(getContext()).show(builder.create());
		}
	}

	public void onHandleAppLBSClicked(View v) {
		Q.openApp(getContext(), "lbs", null);
	}

	/**
	 * Cleans the contents of each folder but keeps the folders themselves. This includes tempDir,
	 * which showCacheSize does not count. If one clean throws, the remaining folders are skipped,
	 * but the size is still recomputed and the toast still shown.
	 */
	public void onHandleCacheClearClicked(View v) {
		try {
			if (getCacheDir().exists()) FileUtils.cleanDirectory(getCacheDir());
			if (new File(AppContext.cacheRoot, "aquery").exists()) FileUtils.cleanDirectory(new File(AppContext.cacheRoot, "aquery"));
			if (new File(AppContext.cacheRoot, "lscache").exists()) FileUtils.cleanDirectory(new File(AppContext.cacheRoot, "lscache"));
			if (AppContext.tempDir.exists()) FileUtils.cleanDirectory(AppContext.tempDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		showCacheSize();
		UIHelper.showToast(this, "已清空缓存");
	}

	public void onHandleUpdateClicked(View v) {
		// Sets the shared AppUpdateListener.updateState to 3 before the update check starts, so
		// that state is in place when the check reports back.
		AppUpdateListener.updateState = 3;
		UmengUpdateAgent.update(this);

	}

	public void onHandleFeedbackClicked(View v) {
		// A new agent is created on every click and opens the feedback screen straight away.
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.startFeedbackActivity();
	}

	public void onHandleAboutClicked(View v) {
		Intent intent = new Intent();
		// The About and Help screens are started by a component name resolved through
		// Q.getComponent, not by a class reference.
		intent.setComponent(Q
				.getComponent(".ui.AboutActivity"));
		getContext().startActivity(intent);
	}

	public void onHandleHelpClicked(View v) {
		Intent intent = new Intent();
		intent.setComponent(Q
				.getComponent(".ui.HelpActivity"));
		getContext().startActivity(intent);
	}

	public void onHandleWebAppTestClicked(View v) {
		// Only reachable in test mode, because onResume hides this row otherwise.
		Q.openUri(this,
				Uri.parse("http://m.portal.example/special/test.app"), null);
	}

}
