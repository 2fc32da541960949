/*
 * Main screen that hosts one tab per MainTab value in a fragment tab host, under a title bar whose
 * avatar opens the user center. On setup it starts background refresh tasks, checks for updates,
 * builds the tabs, and routes the launching intent to a tab index or an external link; onNewIntent
 * routes later intents the same way. Both a login from stored credentials and a refresh of an
 * expired token post MSG_RELOAD, which reruns the refresh tasks and onResume so the avatar and
 * message badge follow the new login state. Touches fan out to registered GestureDetectors, and a
 * tap on the current tab reaches its fragment as a reselect.
 */
package cn.dordator.news;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.datamanage.WeatherManager;
import cn.dordator.news.task.UpdateCommonUnitedTask;
import cn.dordator.news.task.UpdateUserProfileTask;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.ui.base.LsFragmentTabHost;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.CacheUtils;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.UpdateUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsCommonTitleBuilder;
import cn.dordator.news.widget.MainTab;
import cn.dordator.news.widget.SimpleBackPage;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

public class MainActivity extends LsBaseActivity implements
		View.OnTouchListener, TabHost.OnTabChangeListener {
	/**
	 * Badge shown when there are unread messages or positive medal or related deltas.
	 */
	@BindView(id = R.id.tab_red)
	private TextView mBcMsgCount;

	private LsCommonTitleBuilder titleBuilder;

	@BindView(id = R.id.tab_host)
	private LsFragmentTabHost mTabHost;

	// 监听返回--是否退出程序
	int backPressCount;
	/**
	 * Time of the press that started the current back-press pair.
	 */
	long lastPressTime;
	long currentPressTime;
	/**
	 * Each detector here sees every touch in dispatchTouchEvent and stays listed until
	 * removeGestureDetector is called.
	 */
	private ArrayList<GestureDetector> gestureDetectors = new ArrayList<GestureDetector>();
	public static final int MSG_RELOAD = 1;
	/**
	 * Created while the activity is built on the main thread, so promise callbacks that post here
	 * get their UI work run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissWaitDialog();
			switch (msg.what) {
			case MSG_RELOAD:
				startUpdateTasks();
				// Called directly to refresh the avatar and badge after a login change, without a
				// lifecycle transition.
				onResume();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 添加手势操作监听事件
	 * 
	 * @param listener
	 */
	public void addGestureDetector(GestureDetector listener) {
		gestureDetectors.add(listener);
	}

	/**
	 * 移除手势操作监听事件
	 * 
	 * @param listener
	 */
	public void removeGestureDetector(GestureDetector listener) {
		// Removes only the first equal entry, so a detector added twice needs two removals.
		gestureDetectors.remove(listener);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	public void initWidget() {
		MobclickAgent.openActivityDurationTrack(false);
		startUpdateTasks();
		UpdateUtils.checkUpdate(this);

		titleBuilder = createTitleBuilder();

		mTabHost.setup(this, getSupportFragmentManager(),
				R.id.realtabcontent);
		mTabHost.setOnTabChangedListener(this);
		// setShowDividers exists only from API 11.
		if (Build.VERSION.SDK_INT > 10) {
			mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		}
		// Tabs are added in MainTab order, so the widget child at index i is the indicator created
		// in this pass.
		for (int i = 0, len = MainTab.values().length; i < len; i++) {
			MainTab tab = MainTab.values()[i];
			final TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getString(tab
					.getNameResId()));
			View tabIndicator = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.tab_indicator, null);

			TextView title = (TextView) tabIndicator
					.findViewById(R.id.tab_title);
			Drawable drawable = this.getResources().getDrawable(
					tab.getIconResId());

			// setCompoundDrawables uses the bounds as set, so the icon is sized here to a 22dp
			// square converted to pixels.
			drawable.setBounds(0, 0,
					DensityUtils.dip2px(this, 22),
					DensityUtils.dip2px(this, 22));
			Utils.applyColorFilter(drawable);
			title.setCompoundDrawables(null, drawable, null, null); // 设置图片位置;
			title.setText(getString(tab.getNameResId()));
			title.setGravity(Gravity.CENTER);

			tabSpec.setIndicator(tabIndicator);
			// The placeholder view is never shown content; the real page is the fragment class
			// given to addTab.
			tabSpec.setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String tag) {
					return new View(MainActivity.this);
				}
			});

			mTabHost.addTab(tabSpec, tab.getFragmentClass(), null);
			// Lets onTouch notice taps on the tab that is already selected.
			mTabHost.getTabWidget().getChildAt(i).setOnTouchListener(this);
		}
		handleIntent(getIntent());
		super.initWidget();
	}

	private void startUpdateTasks() {
		new UpdateCommonUnitedTask().start();
		UserToken token = UserToken.getCurrentToken();
		// Token time and lifetime are in seconds. For example, time 1000 and live 3600 count as
		// expired once now reaches 4600. After the refresh, MSG_RELOAD reruns this method with the
		// new token; the profile update starts only when the token is not expired and the user is
		// logged in.
		if (token != null && token.getTime() + token.getLive() <= System.currentTimeMillis() / 1000) {
			// access token 已过期：用 refresh token 换取新的，再重新加载
			UserToken.refreshToken().done(new DoneCallback<UserToken>() {
				@Override
				public void onDone(UserToken result) {
					handler.sendEmptyMessage(MSG_RELOAD);
				}
			});
		} else if (UserManager.isLoggedIn())
			new UpdateUserProfileTask().start();
		// Copies a saved preference string into the app's user location on every run.
		AppContext.getInstance().setUserLocation(PreferenceHelper.readString(AppContext.getInstance(), "news_read", "news_read_str"));
	}

	@Override
	public void onTabChanged(String tabId) {
		// Marks only the current tab's indicator as selected and notifies only its fragment.
		for (int i = 0, len = mTabHost.getTabWidget().getTabCount(); i < len; i++) {
			View view = mTabHost.getTabWidget().getChildAt(i);
			if (i == mTabHost.getCurrentTab()) {
				view.setSelected(true);
				Fragment currentFragment = getCurrentFragment();
				if (currentFragment != null
						&& currentFragment instanceof OnTabSelectedListener)
					((OnTabSelectedListener) currentFragment).onTabSelected();
			} else {
				view.setSelected(false);
			}
		}
	}

	private void refreshMessageBadge() {
		// Positive local deltas show the badge without a request; otherwise the server is asked,
		// with token parameters when logged in.
		if (CacheUtils.getMedalDeltaCount() > 0
				|| CacheUtils.getRelatedDeltaCount() > 0) {
			mBcMsgCount.setVisibility(View.VISIBLE);
		} else {
			DataManage.request(URLs.buildApiUrl("my/remind"),
					UserManager.isLoggedIn() ? HttpParamsFactory.HttpParamType.WITHTOKEN : HttpParamsFactory.HttpParamType.SIMPLE,
					null, null, 0, new HttpCallBack() {

						@Override
						public void onSuccess(String t) {
							try {
								CommonHttpPostResponse response = Parser.parseResponse(t);
								// Only code 0 with JSON object data changes the badge. The local
								// deltas are checked again here because they may have changed
								// during the request.
								if (response.getCode() == 0 && response.getData() instanceof JSONObject) {
									JSONObject jo = (JSONObject) response.getData();
									if (jo.optInt("unmsgs") > 0
											|| CacheUtils.getMedalDeltaCount() > 0
											|| CacheUtils.getRelatedDeltaCount() > 0) {
										mBcMsgCount.setVisibility(View.VISIBLE);
									} else {
										mBcMsgCount.setVisibility(View.GONE);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							super.onSuccess(t);
						}

						@Override
						public void onFailure(int errorNo, String strMsg) {
							super.onFailure(errorNo, strMsg);
						}
					});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	private void handleIntent(final Intent intent) {
		if (intent != null) {
			// Posted so the tab switch runs after the current message finishes. The default -1 and
			// any index outside the RECOMMENTATION to LOCAL range are ignored.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					int index = intent.getIntExtra("tab_index", -1);
					if (index >= MainTab.RECOMMENTATION.getIndex()
							&& index <= MainTab.LOCAL.getIndex()) {
						mTabHost.setCurrentTab(index);
					}
				}
			});

			// JPJSON takes precedence over BROWSER_PATH. If it has no "uri", the JSONException is
			// printed and the extra is still removed.
			String strJsonExtras = intent.getStringExtra("JPJSON");
			if (!StringUtils.isEmpty(strJsonExtras)) {
				try {
					org.json.JSONObject jo = new org.json.JSONObject(strJsonExtras);
					LinkUtils.openLink(this, jo.getString("uri"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.removeExtra("JPJSON");// 去除外部链接
				// The stored intent no longer carries the link, so a later getIntent won't open it
				// again.
				setIntent(intent);
			} else {
				String path = intent.getStringExtra("BROWSER_PATH");
				if (!StringUtils.isEmpty(path)) {
					LinkUtils.openLink(this, path);
					intent.removeExtra("BROWSER_PATH");// 去除外部链接
					setIntent(intent);
				}
			}

		}
	}

	/**
	 * Looks the fragment up by the current tab's tag, which is the tab's localized name.
	 */
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentByTag(
				mTabHost.getCurrentTabTag());
	}

	protected LsCommonTitleBuilder createTitleBuilder() {
		LsCommonTitleBuilder builder = new LsCommonTitleBuilder(this)
				.setTitle("示例新闻-示例门户")
                .setRightText("");
		return builder;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UserManager.isLoggedIn()) {
			ImageLoaderUtil.displayUrl(UserManager.getAvatarUrl(), getTitleBuilder().getLeftIconView());
		} else {
			getTitleBuilder().getLeftIconView().setImageResource(R.mipmap.icon_about_me_avatar);
		}
		getTitleBuilder().getLeftIconView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LsSimpleBackActivity.startActivity(MainActivity.this, null,
						SimpleBackPage.USER_CENTER);
			}
		});
		refreshMessageBadge();
	}

	public LsCommonTitleBuilder getTitleBuilder() {
		return titleBuilder;
	}

	public void exitOnDoubleBack() {
		backPressCount++;
		// Trace: a first press at t shows the toast and sets count to 1. A second press at t+1500
		// finishes the activity. A second press at t+2500 shows the toast again, resets count to 1
		// and moves the start time to the new press.
		if (backPressCount < 2) {
			showToast("再点一次退出程序");
			lastPressTime = System.currentTimeMillis();
		} else if (backPressCount >= 2) {
			currentPressTime = System.currentTimeMillis();
			if (currentPressTime - lastPressTime > 2000L) {
				showToast("再点一次退出程序");
				lastPressTime = System.currentTimeMillis();
				backPressCount = 1;
			} else {
				// Frees cached images from memory before the activity finishes.
				ImageLoader.getInstance().clearMemoryCache();
				finish();
				backPressCount = 0;
			}
		}
	}

	@Override
	public void initData() {
		super.initData();
		// Both stored values must be non-empty. On success they are removed, so auto-login happens
		// once; on failure they stay for the next start.
		String loginName = AppContext.getProperty(
				"app.data.user_username");
		String loginPwd = AppContext.getProperty(
				"app.data.user_password");
		if (!StringUtils.isEmpty(loginName)
				&& !StringUtils.isEmpty(loginPwd)) {
			// 登陆
			UserToken
					.loginByUsername(loginName, loginPwd)
					.done(new DoneCallback<UserToken>() {

						@Override
						public void onDone(UserToken token) {
							AppContext.removeProperty(
									"app.data.user_username",
									"app.data.user_password");
							handler.sendEmptyMessage(MSG_RELOAD);
						}
					})
					.fail(new FailCallback<String>() {

						@Override
						public void onFail(String result) {
						}
					})
					.always(new AlwaysCallback<UserToken, String>() {

						@Override
						public void onAlways(Promise.State state, UserToken data, String result) {
						}
					});
		}
		// 刷新天气
		new WeatherManager().updateWeather((WeatherManager.OnWeatherHasUpdated) null);
	}

	@Override
	public void onBackPressed() {
		exitOnDoubleBack();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every detector sees the event, whatever it returns; normal dispatch always follows.
		for (GestureDetector gestureDetector : gestureDetectors) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		super.onTouchEvent(event);
		// ACTION_DOWN on the already-current tab becomes a reselect and is consumed. Other touches
		// return false so the tab host switches tabs as usual.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& v.equals(mTabHost.getCurrentTabView())) { // 单击
			Fragment currentFragment = getCurrentFragment();
			if (currentFragment != null
					&& currentFragment instanceof OnTabSelectedListener) {
				((OnTabSelectedListener) currentFragment).onTabReselected();
				return true;
			}
		}

		return false;
	}

	public interface OnTabSelectedListener {
		void onTabSelected();

		void onTabReselected();
	}
}
