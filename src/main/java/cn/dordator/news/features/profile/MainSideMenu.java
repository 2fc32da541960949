/*
 * Builds the side-menu panel with the user's avatar, nickname, stat counts and shortcuts, and
 * shows offline-download progress. initViews finds the views and creates an OfflineDownloader
 * whose Handler delivers progress messages to downloadProgressCallback. It then fills the panel
 * through refreshUserPanel, may offer an automatic offline download on Wi-Fi, and binds the click
 * listeners last. refreshUserPanel loads stats asynchronously through
 * AppContext.assetsManager.loadStats and writes the counts and badges in its callback. While the
 * view is attached to a window, a repeating task calls AppContext.refresh; onAttachedToWindow
 * starts it and onDetachedFromWindow cancels it.
 */
package cn.dordator.news.features.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.AppManager;
import cn.dordator.news.AppUpdateListener;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.news.OfflineDownloader;
import cn.dordator.news.features.profile.support.ProfileManager;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.CombinedBaseView;
import cn.dordator.news.widget.SimpleBackPage;

import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

public class MainSideMenu extends CombinedBaseView {

	private NicknameEditor nicknameEditor;
	/**
	 * Image span drawn over a trailing "." placeholder in the nickname when no user is logged in.
	 * It is created once in initViews and reused by every refresh.
	 */
	private CharacterStyle editIconSpan;
	private ProgressBar progressBar;
	private TextView progressText;
	private OfflineDownloader offlineDownloader;
	/**
	 * Handle of the repeating refresh task; null means none is scheduled, which is what
	 * startRefreshTimer checks.
	 */
	private ScheduledFuture refreshTask;

	/**
	 * Handles downloader messages by their what value: 1 carries the current item title (String),
	 * 2 the percent (Integer), and 3 the end, with a number where 1 means success. Title and
	 * percent are kept between messages so each update redraws both; for example, title "A"
	 * followed by progress 40 shows "A (40%)".
	 */
	Handler.Callback downloadProgressCallback = new Handler.Callback() {
		String currentTitle;
		int currentProgress;

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				currentTitle = (String) msg.obj;
				progressText
						.setText(currentTitle + " (" + currentProgress + "%)");
				break;
			case 2:
				currentProgress = (Integer) msg.obj;
				progressText
						.setText(currentTitle + " (" + currentProgress + "%)");
				progressBar.setProgress(currentProgress);
				break;
			// Hides the progress row and resets the kept title, percent and button label, so the
			// next download starts from a clean state.
			case 3:
				Q.createQuery((View) progressBar.getParent()).invisible();
				progressBar.setProgress(0);
				progressText.setText("离线下载");
				currentTitle = "离线下载";
				currentProgress = 0;
				query.id(R.id.offdown).text("离线下载");
				if (((Number) msg.obj).intValue() == 1) {
					// 下载成功
					UIHelper.showToast(AppContext.instance, "已完成离线下载");
				}
				break;
			}
			// Returning false lets the Handler go on to its own handleMessage, which does nothing
			// for a plain Handler built from a callback.
			return false;
		}
	};

	public MainSideMenu(Context context) {
		super(context);
	}

	/**
	 * Uses gone rather than invisible, so a hidden badge takes no layout space.
	 */
	public void setVersionNewVisible(boolean isNeedUpdate) {
		if (isNeedUpdate) {
			query.id(R.id.version_new).visible();
		} else {
			query.id(R.id.version_new).gone();
		}
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		// Must exist before refreshUserPanel runs, because the stats callback applies this span.
		editIconSpan = StringUtils.applyImageSpan(null, 0, 0,
				R.drawable.ico_edit, 1);
		progressBar = query.id(R.id.progress1).getProgressBar();
		progressText = query.id(R.id.progress_text).getTextView();
		// Handlers are bound by method name, so onHandleLoginClicked and onHandleRegisterClicked
		// must stay public and keep these names.
		query.id(R.id.btn_login).clicked(this, "onHandleLoginClicked");
		query.id(R.id.layout1).clicked(this, "onHandleRegisterClicked");
		nicknameEditor = new NicknameEditor(context);
		// The Handler binds to the looper of the thread running initViews, so the progress
		// callback updates the views on that thread.
		offlineDownloader = new OfflineDownloader(new Handler(
				downloadProgressCallback));
		refreshUserPanel();
		// Prompts only when the property is exactly "enabled" and the active network is Wi-Fi.
		// Choosing cancel writes "disabled", so later inits skip the prompt.
		if ("enabled".equals(AppContext.getProperty("app.conf.auto_offline_download"))
				&& AppContext.instance.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
			AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
			builder.setTitle("提示");
			builder.setMessage("检测到当前环境可以自动离线下载,是否离线下载以节省3G流量?");
			builder.setNegativeButton("离线下载",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reuses the offline-download button's own listener. The tap happens
							// only after the user answers the dialog, by which time
							// bindClickListeners has run.
							query.id(R.id.offdown).click();
							UIHelper.showToast(getContext(), "自动离线下载已启动");
						}
					});
			builder.setNeutralButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppContext.setProperty("app.conf.auto_offline_download",
									"disabled");
						}
					});
			query.show(builder.create());
		}
		bindClickListeners();
	}

	/**
	 * Runs every 5 * 60 * 1000 = 300000 ms, with the same initial delay. The null check stops
	 * repeated attaches from stacking timers.
	 */
	private void startRefreshTimer() {
		if (refreshTask == null) {
			refreshTask = Q.schedule(new Runnable() {

				@Override
				public void run() {
					AppContext.refresh(Q.createQuery(getContext()), null);
				}
			}, 5 * 60 * 1000, 5 * 60 * 1000);
		}
	}

	private void stopRefreshTimer() {
		Q.cancel(refreshTask);
		// Clearing the handle lets the next attach schedule a fresh task.
		refreshTask = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startRefreshTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopRefreshTimer();
		super.onDetachedFromWindow();
	}

	private void bindClickListeners() {
		// 领取奖励
		query.id(R.id.gift_container).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Q.openPage(getContext(), "gift", null);
			}
		});

		// 我的勋章
		query.id(R.id.medal_container).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the stored addon count before opening the page, so the badge clears on
				// the next panel refresh.
				AppContext.assetsManager.resetAddon("medals", AppContext.getLoginUid());
				Q.openPage(getContext(), "my_medal", null);
			}
		});

		// 我的消息
		query.id(R.id.message_container).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext.assetsManager.resetAddon("message", AppContext.getLoginUid());
				Q.openPage(getContext(), "my_message", null);
			}
		});

		// 与我有关
		query.id(R.id.event_container).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext.assetsManager.resetAddon("event", AppContext.getLoginUid());
				Q.openPage(getContext(), "my_events", null);
			}
		});

		// 我的参与
		query.id(R.id.published_container).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Q.openPage(getContext(), "my_published", null);
			}
		});

		// 我的收藏
		query.id(R.id.collect_container).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext.assetsManager.resetAddon("favorites", AppContext.getLoginUid());
				Q.openPage(getContext(), "my_favorite", null);
			}
		});

		// 离线下载
		query.id(R.id.offdown).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button toggles the download: it cancels a running download, or shows
				// the progress row, relabels itself and starts a fixed list of six APIs, one of
				// them the city API from AppContext.
				if (offlineDownloader != null) {
					if (offlineDownloader.isDownloading()) {
						offlineDownloader.cancel();
					} else {
						Q.createQuery((View) progressBar.getParent()).visible();
						query.id(R.id.offdown).text("停止下载");
						List<String> toDownloadList = new ArrayList<String>();
						toDownloadList.add("news/topline");
						toDownloadList.add("news/list_anhui");
						toDownloadList.add(AppContext.getCityApi());
						toDownloadList.add("news/list_national");
						toDownloadList.add("news/list_international");
						toDownloadList.add("news/list_social");
						offlineDownloader.startDownload(toDownloadList);
					}
				}
			}
		});

		// 夜间模式
		query.id(R.id.theme).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Night mode is stored as the property value "1", and switching back removes the
				// property rather than writing another value. The label and icon then show the
				// mode that the next tap switches to.
				if (!AppContext.isNightMode()) {
					AppContext.setProperty("app.conf.night_mode", "1");
					AppManager.getInstance().applyTheme(R.style.AppTheme_Night);
					query.id(R.id.theme)
							.text("日间模式")
							.getTextView()
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.ico_user_day, 0, 0);
				} else {
					AppContext.removeProperty(new String[] { "app.conf.night_mode" });
					AppManager.getInstance().applyTheme(R.style.AppTheme_Light);
					query.id(R.id.theme)
							.text("夜间模式")
							.getTextView()
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.ico_user_night, 0, 0);
				}
			}
		});

		// 设置
		query.id(R.id.settings).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Q.openPage(getContext(), "settings", null);
			}
		});

		// 意见反馈
		query.id(R.id.feedback).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedbackAgent agent = new FeedbackAgent(getContext());
				agent.startFeedbackActivity();
			}
		});

		// 推荐
		query.id(R.id.recommend).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Q.openApp(getContext(), "lbs", null);
			}
		});

		// 新闻搜索
		query.id(R.id.search).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LsSimpleBackActivity.startActivity((Activity) getContext(), null, SimpleBackPage.NEWS_SEARCH);
			}
		});

		query.id(R.id.version_new).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUpdateListener.updateState = 3;
				UmengUpdateAgent.update(getContext());
			}
		});
	}

	/**
	 * 根据用户信息刷新面板
	 */
	public void refreshUserPanel() {
		// Captured as final for the stats callback; a value above 0 counts as logged in.
		final int userId = AppContext.getLoginUid();
		String avatarUrl = AppContext.getProperty("app.data.user_avatar");
		// Sets the placeholder first and replaces it only when an avatar URL is stored.
		query.id(R.id.btn_login).image(R.drawable.noimg3_min);
		if (TextUtils.isEmpty(avatarUrl)) {
			query.id(R.id.btn_login).image(R.drawable.noimg3_min);
		} else {
			query.id(R.id.btn_login).image(avatarUrl);
		}
		if (userId > 0) {
			query.id(R.id.btn_login_label).text("修改头像");
		} else {
			query.id(R.id.btn_login_label).text("点击登录");
		}

		if (AppContext.isNightMode()) {
			query.id(R.id.theme).text("日间模式").getTextView()
					.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ico_user_day, 0, 0);
		} else {
			query.id(R.id.theme).text("夜间模式").getTextView()
					.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ico_user_night, 0, 0);
		}

		// Every count and badge below is written only when the stats result arrives. Badges take
		// their numbers from ProfileManager.getAddon and show only when that number is above 0.
		AppContext.assetsManager.loadStats(userId, new AssetsDataManager.OnQueryDone() {

			@Override
			public void onResult(Object result) {
				Map<String, Object> map = Q.cast(result);
				String userName = AppContext
						.getProperty("app.data._user_nickname");
				if (TextUtils.isEmpty(userName)) {
					userName = "手机用户";
				}
				// Guests get the name plus ".", and the span covers only the last character. For
				// example, a 4-character name becomes 5 characters, with the icon over index 4 to
				// 5.
				if (userId <= 0) {
					SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
							userName + ".");
					spannableStringBuilder.setSpan(editIconSpan,
							spannableStringBuilder.length() - 1,
							spannableStringBuilder.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					query.id(R.id.nickname).text(spannableStringBuilder);
				} else {
					query.id(R.id.nickname).text(userName);
				}

				// 用户积分
				query.id(R.id.gold).text(
						Utils.toStringSafe((ProfileManager.getValue(map, "fortune"))));

				// 我的勋章
				query.id(R.id.medal).text(
						Utils.toStringSafe(ProfileManager.getValue(map, "medals")));
				int newMedal = ProfileManager.getAddon(map, "medals");
				if (newMedal > 0) {
					query.id(R.id.medal_new).text(Utils.toStringSafe(newMedal)).visible();
				} else {
					query.id(R.id.medal_new).gone();
				}

				// 我的消息
				int msgCount = AppContext.messageManager.countMessages(userId);
				query.id(R.id.message).text(
						Utils.toStringSafe(msgCount));
				int message = ProfileManager.getAddon(map, "message");
				if (message > 0) {
					query.id(R.id.message_new)
							.text(Utils.toStringSafe(message))
							.visible();
				} else {
					query.id(R.id.message_new).gone();
				}

				// 与我有关
				query.id(R.id.event_count).text(
						formatCountText(ProfileManager.getValue(map, "event"),
								ProfileManager.getAddon(map, "event")));

				// 我的参与.

				query.id(R.id.published_count).text(
						String.valueOf(ProfileManager.getValue(map, "trails")
								+ ProfileManager.getValue(map, "comments")
								+ ProfileManager.getValue(map, "asks")));

				// 我的收藏.
				int cacheCount = AppContext.favoriteManager.countFavorites(0);
				if (userId > 0) {
					// 使用者.
					cacheCount += AppContext.favoriteManager.countFavorites(userId);
				}
				query.id(R.id.collect_count).text(Utils.toStringSafe(cacheCount));
			}
		});
		// Set immediately, outside the asynchronous callback.
		query.id(R.id.version).text(
				"当前版本: " + AppContext.instance.getPackageInfo().versionName);
	}

	/**
	 * 格式化个数的显示
	 */
	@SuppressLint("DefaultLocale")
	private Spanned formatCountText(int count, int newCount) {
		// With newCount 2 and count 5, this gives "5(+2)" with the 2 colored #A93737 via
		// Html.fromHtml; otherwise it returns the plain count.
		if (newCount > 0) {
			return Html.fromHtml(String.format("%d(+<font color='%s'>%d</font>)", count, "#A93737", newCount));
		}
		return new SpannedString(String.valueOf(count));
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_sider_main;
	}

	/**
	 * 改变头像.
	 */
	public void onHandleLoginClicked() {
		// A logged-in user opens the image picker limited to one image, with request code 1289.
		// This casts the context to Activity, so the menu must live in an Activity. Otherwise the
		// login screen opens with the stored username.
		if (AppContext.isLogin()) {
			Intent intent = new Intent();
			intent.setComponent(Q
					.getComponent(".ui.ImagePickerActivity"));
			intent.putExtra("max_picker", 1);
			((Activity) getContext()).startActivityForResult(intent, 1289);
		} else {
			String userName = AppContext
					.getProperty("app.data.user_username");
			UIHelper.showLogin(getContext(), userName);
		}
	}

	public void onHandleProfileClicked() {
		if (!AppContext.isLogin()) {
		}
	}

	/**
	 * 已登录时进入资料页, 否则编辑昵称.
	 */
	public void onHandleRegisterClicked() {
		// For a guest, the nickname's on-screen rectangle is measured so the editor pops up
		// anchored at the nickname.
		if (AppContext.isLogin()) {
			Q.startActivity(getContext(), new Intent(), ".features.profile.ProfileActivity");
		} else {
			Rect rect = new Rect();
			query.id(R.id.nickname).getView().getGlobalVisibleRect(rect);
			nicknameEditor.showAtAnchor(rect);
		}
	}

}
