/*
 * Renders the settings screen for the app and acts on each tap. The framework fills the annotated
 * view fields, then `initData` and `initWidget` set the initial state from stored preferences,
 * login status and the launching intent. Taps reach `widgetClick`, which dispatches by view id to
 * one handler per row. Handlers toggle stored flags, clear the image disk cache, start other
 * screens, or log out through `UserToken`. `hasUpdate` is set during `initData` and decides which
 * branch `checkUpdate` takes. The tap counter that switches develop mode is kept in
 * `lastClickTime` and `clickCount` across calls.
 */
package cn.dordator.news.feature.user;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.dordator.news.AppConfig;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.ToastUtils;
import cn.dordator.news.utils.UpdateUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.SimpleBackPage;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;
import org.simple.eventbus.EventBus;

public class SoftSetFragment extends LsBaseFragment {

	private static final int REQUEST_CODE = 1001;
	@BindView(id = R.id.ll_user)
	private LinearLayout mLlUser;
	@BindView(click = true, id = R.id.rl_user)
	private RelativeLayout mRlUser;
	@BindView(click = true, id = R.id.rl_account)
	private RelativeLayout mRlAccount;
	@BindView(click = true, id = R.id.tgl_img)
	private ToggleButton mTglImg;
	@BindView(click = true, id = R.id.tgl_push)
	private ToggleButton mTglPush;
	@BindView(click = true, id = R.id.ll_clear_cache)
	private LinearLayout mLlClearCache;
	@BindView(id = R.id.tv_cache)
	private TextView mTvCache;
	@BindView(click = true, id = R.id.ll_comment)
	private LinearLayout mLlComment;
	@BindView(click = true, id = R.id.ll_version)
	private LinearLayout mLlVersioin;
	@BindView(click = true, id = R.id.ll_about_us)
	private LinearLayout mLlAboutUs;
	@BindView(click = true, id = R.id.fb_logout)
	private FancyButton mFbLogout;
	@BindView(id = R.id.tv_version)
	private TextView mTvVersion;
	/**
	 * Set to true only in initData; checkUpdate either starts the update flow or runs the tap
	 * counter, depending on it.
	 */
	private boolean hasUpdate;
	@BindView(id = R.id.ll_dev)
	private LinearLayout mLlDev;
	@BindView(id = R.id.update_icon)
	private LinearLayout updateIcon;
	/**
	 * Tap-counter state for checkUpdate; because lastClickTime starts at 0, the first tap always
	 * falls outside the 1500 ms window and resets the count.
	 */
	private long lastClickTime = 0;
	private int clickCount = 0;
	/**
	 * Read from the "is_editor" extra; when true, initWidget hides the user row.
	 */
	private boolean isEditor;
	private String latestVersion;

	@Override
	protected void initData() {
		super.initData();
		isEditor = getActivityIntent().getBooleanExtra("is_editor", false);
		latestVersion = PreferenceHelper.readString(AppContext.getInstance(),AppConfig.APK_DOWNLOAD_VERSION_KEY,AppConfig.APK_DOWNLOAD_VERSION_KEY);
		// The stored version string is parsed to an int and compared with the installed version
		// code, e.g. stored "25" against code 24 marks an update and shows the badge.
		if (StringUtils.toInt((Object) latestVersion )> UpdateUtils.getVersionCode(activity)) {
			hasUpdate = true;
			updateIcon.setVisibility(View.VISIBLE);
		} else {
			updateIcon.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_user_set_soft;
	}

	@Override
	protected void initWidget(View root) {
		initCacheText();
		initVersionText();
		initPushToggle();
		initImgToggle();
		initDevLayout();
		if (UserManager.isLoggedIn()) {
			mFbLogout.setVisibility(View.VISIBLE);
		} else {
			mFbLogout.setVisibility(View.GONE);
		}
		if (isEditor) {
			mLlUser.setVisibility(View.GONE);
		} else
			mLlUser.setVisibility(View.VISIBLE);
		super.initWidget(root);
	}

	@Override
	protected void widgetClick(View v) {
		// Views bound with click = true reach this method, and the id decides which handler runs.
		if (v.getId() == mLlVersioin.getId()) {
			checkUpdate();
		} else if (v.getId() == mRlAccount.getId()) {
			bindAccount();
		} else if (v.getId() == mLlClearCache.getId()) {
			clearCache();
		} else if (v.getId() == mLlComment.getId()) {
			rateApp();
		} else if (v.getId() == mLlAboutUs.getId()) {
			openAboutUs();
		} else if (v.getId() == mFbLogout.getId()) {
			logout();
		} else if (v.getId() == mTglImg.getId()) {
			toggleImg();
		} else if (v.getId() == mTglPush.getId()) {
			togglePush();
		} else if (v.getId() == mRlUser.getId()) {
			openUserHomePage();
		}
		super.widgetClick(v);
	}

	private void initDevLayout() {
		mLlDev.setVisibility(Utils.isDevelopMode(activity) ? View.VISIBLE
				: View.GONE);
	}

	private void initPushToggle() {
		mTglPush.setChecked(Utils.isPushEnabled(activity));
	}

	private void initImgToggle() {
		// The toggle is shown inverted: it is checked when images are disabled.
		mTglImg.setChecked(!Utils.isImgEnabled(activity));
	}

	private void initVersionText() {
		mTvVersion.setText("V" + SystemTool.getAppVersionName(activity));
	}

	private void initCacheText() {
		// Values above 1024 are divided by 1024 and rounded, e.g. 1536 gives 1.5, rounded to 2,
		// shown with the "M" suffix; 1024 or less is shown as-is with "K".
		long size = Utils.getCacheSize();
		if (size > 1024) {
			mTvCache.setText("当前缓存" + Math.round(size / 1024f) + "M");
		} else
			mTvCache.setText("当前缓存" + size + "K");
	}

	private void togglePush() {
		// The checked state comes from the value togglePushEnabled returns, and that state then
		// decides whether JPush is resumed or stopped.
		mTglPush.setChecked(Utils.togglePushEnabled(activity));
		if (mTglPush.isChecked()) {
			JPushInterface.resumePush(activity);
		} else {
			JPushInterface.stopPush(activity);
		}
	}

	private void toggleImg() {
		// Kept inverted like initImgToggle: checked is the negation of the returned value.
		mTglImg.setChecked(!Utils.toggleImgEnabled(activity));
	}

	private void bindAccount() {
		LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
			@Override
			public void onLoginSuccess() {
				LsSimpleBackActivity.startActivity(activity, null,
						SimpleBackPage.BIND_ACCOUNT);
			}
		});
	}

	private void clearCache() {
		NiftyDialogBuilder.getInstance(activity).clearCustomView();
		NiftyDialogBuilder.showTwoButtonDialog(activity, "你确定清除缓存吗？", "取消",
				new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}, "确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the disk cache runs on the shared executor so the UI thread is
						// not blocked.
						AppContext.getInstance().getExecutorService()
								.execute(new Runnable() {
									@Override
									public void run() {
										ImageLoader.getInstance().clearDiskCache();
									}
								});
						// The label is reset right away and does not wait for the background clear
						// to finish.
						mTvCache.setText("当前缓存0K");
					}
				});
	}

	private void openUserHomePage() {
		Intent intent = new Intent(activity, UserHomePageActivity.class);
		intent.putExtra("bundle_key_user_id", UserManager.getUserId());
		// A logged-in user's own name is used; otherwise it falls back to the "user_name" extra of
		// the launching intent.
		intent.putExtra(
				"bundle_key_user_name",
				UserManager.isLoggedIn() ? UserManager.getUserName()
						: getActivityIntent().getStringExtra("user_name"));
		intent.putExtra("bundle_key_avatar", UserManager.getAvatarUrl());
		intent.putExtra("bundle_key_device_id",
				AppContext.deviceId);
		intent.putExtra("bundle_key_anonymous", false);

		activity.startActivity(intent);
	}

	private void rateApp() {
		try {
			Uri uri = Uri.parse("market://details?id=cn.dordator.news");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Limiting the intent to one store package means startActivity throws when that app is
			// not installed, which sends control to the catch block.
			intent.setPackage("com.tencent.android.qqdownloader");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			// Fallback when no activity can handle the market intent: the store web page opens
			// externally.
			Utils.openUrlExternal(activity,
					"http://app.qq.com/#id=detail&appid=YOUR_APP_ID");
			e.printStackTrace();
		}
	}

	private void openAboutUs() {
		LsSimpleBackActivity.startActivity(activity, null,
				SimpleBackPage.ABOUT_US);
	}

	private void logout() {
		NiftyDialogBuilder.getInstance(activity).clearCustomView();
		NiftyDialogBuilder.showTwoButtonDialog(activity, "确定退出登录？", "取消",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}, "确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no current token nothing is sent and no loading dialog is shown.
						if (UserToken.getCurrentToken() != null) {
							showLoadingDialog();
							if (UserToken.getCurrentToken() != null) {
								UserToken
										.getCurrentToken()
										.logout(new UserToken.excuteLoginOut() {
											@Override
											public void onLoggedOut() {
												dismissWaitDialog();
												AppContext.getInstance().updatePushAlias();
												AppContext 
														.getInstance().setJsonObject(null);
												EventBus.getDefault()
														.post("SoftSetFragment",
																"refresh_dingyue");

												activity.setResult(UserCenterFragment.loginResultCode);
												goBack();
											}
										});
							}
						}
					}
				});
	}

	private void checkUpdate() {

		if (hasUpdate) {
			// Stops a second download from starting while the download service is still running.
			if (UpdateUtils.isServiceRunning(activity,
					"cn.dordator.news.services.DownloadService")) {
				ToastUtils.showToastThrottled(activity, "下载任务正在进行");
			} else {
				try {
					// The update JSON saved in preferences is parsed and passed on; if it fails to
					// parse, the error is only printed.
					UpdateUtils
							.handleVersionInfoWithoutThrottle(
									new JSONObject(
											PreferenceHelper.readString(activity,AppConfig.UPDATE_JSON_KEY,AppConfig.UPDATE_JSON_KEY)),
									activity);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		} else {
			ToastUtils.showToastThrottled(activity, "当前已是最新版");
			// six quick taps toggle the test-group mode
			long clickTime = System.currentTimeMillis();
			// A tap within 1500 ms of the previous one adds one; a slower tap resets the count to
			// 0. From a fresh start this takes seven quick taps (the first resets, the next six
			// reach 6). Right after a toggle, six more quick taps trigger it again.
			if ((clickTime - lastClickTime) < 1500) {
				clickCount++;
			}
			else {
				clickCount = 0;
			}
			lastClickTime = clickTime;
			if (clickCount >= 6) {
				// The return value of toggleDevelopMode picks the message; initDevLayout runs on
				// both branches so the dev row matches the new mode.
				if (Utils.toggleDevelopMode(activity)) {
					initDevLayout();
					showToast("你已加入测试组账号");
				} else {
					initDevLayout();
					showToast("你已退出测试组账号");
				}
				// The push alias is refreshed after every mode change.
				AppContext.getInstance().updatePushAlias();
				clickCount = 0;
			}
		}
	}
}
