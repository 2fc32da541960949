/*
 * The launcher splash activity. onCreate records the start time and registers push alias and tags.
 * On a normal launch it shows the splash layout with the version and an optional cached ad image,
 * then sends daemon commands and posts splashRunnable. splashRunnable reposts itself until 3 s
 * have passed, opens the main page and works out a target URI from the intent. A background
 * runnable then waits for AppManager to report a top activity, opens the URI there, and the splash
 * finishes.
 */
package cn.dordator.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import cn.dordator.news.bean.ScreenAd;
import cn.dordator.news.common.CryptUtils;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppStart extends Activity
{
	long startTime;
	boolean needsHelp = false;
	AQuery query;
	Runnable splashRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			String linkUrl = null;
			// Negative means less than 3 s have passed. Started at 0 and run at 1200 ms gives
			// -1800, so it is reposted after 1800 ms. Link launches shift startTime back 3000, so
			// the first run proceeds at once.
			long leftTime = System.currentTimeMillis() - startTime - 3000L;
			if (leftTime < 0L) {
				Q.postDelayed(splashRunnable, -leftTime);
			} else {
				if (needsHelp) {
					Q.openPage(AppContext.instance, "main", null);
					Q.execute(new Runnable() {
						public void run() {
							// Polls AppManager up to 10 times, sleeping 100 ms while no top
							// activity is found (about 1 s in all); once one is found, the
							// remaining passes re-read it without sleeping.
							int i = 10;
							Activity activity = null;
							while (i-- > 0) {
								activity = AppManager.getInstance()
										.getTopActivity();
								if (activity == null)
									try {
										Thread.sleep(100L);
									} catch (InterruptedException localInterruptedException) {
										localInterruptedException.printStackTrace();
									}
							}
							if (activity != null) {
								Intent intent = new Intent();
								intent.setComponent(Q
										.getComponent(".ui.HelpActivity"));
								((Activity) activity).startActivity(intent);
							}
						}
					}
					, true);
				} else {
					Q.openPage(AppContext.instance, "main", null);
				}

				Intent execAction = AppStart.this.getIntent();

				// URI priority: the "uri" extra first. Next, a VIEW link on appHost whose first
				// segment is "news_links" (its "url" query parameter). Last, a newsportal.example
				// link not ending in ".app" or containing ".app/", matched by the regex below.
				Uri uri = (Uri) execAction.getParcelableExtra("uri");
				if ((uri == null) && ("android.intent.action.VIEW".equals(execAction.getAction())) && (execAction.getData() != null)) {
					if (AppContext.appHost.equals(execAction.getData().getAuthority())) {
						List<String> pathSeg = execAction.getData().getPathSegments();
						if ((pathSeg.size() > 0) && ("news_links".equals(pathSeg.get(0))))
							linkUrl = execAction.getData().getQueryParameter("url");
						if (!TextUtils.isEmpty(linkUrl))
							uri = Uri.parse(linkUrl);
					}
					else if ((execAction.getData().getHost().endsWith("newsportal.example")) && (!execAction.getDataString().endsWith(".app")) && (!execAction.getDataString().contains(".app/"))) {
						String path = execAction.getData().getPath().trim();
						// For "/x/abcdefgh12345678.html" the group is "abcdefgh12345678". Only
						// 16-character ids that CryptUtils.decodeId turns into a positive number
						// yield a URI: "image_news" when the path has "/images/", otherwise
						// "news".
						Matcher matcher = Pattern.compile("(?is).+/([a-zA-Z0-9]+)\\.html").matcher(path);
						if (matcher.matches()) {
							String strIdId = matcher.group(1);
							String params = null;
							if ((!TextUtils.isEmpty(strIdId)) && (strIdId.length() == 16)) {
								int id = CryptUtils.decodeId(strIdId);
								if (id > 0) {
									if (path.contains("/images/"))
										params = "image_news";
									else {
										params = "news";
									}
									uri = Q.buildUri(params, "id="+id);
								}
							}
						}
					}
				}
				if (uri != null) {
					String spm = uri.getQueryParameter("spm");
					String channel_code_origin = TextUtils.isEmpty(uri.getPath()) ? "" : uri.getPath().substring(1);
					if (!TextUtils.isEmpty(spm)) {
						Q.runCommand(AppContext.instance, "daemon", "spm", new StringBuilder().append("spm=").append(spm).toString());
					}

					// A positive "id" extra marks that message with status 2 through
					// messageManager; any failure is ignored so the link still opens.
					long eventId = execAction.getLongExtra("id", 0L);

					if (0L < eventId) {
						try {
							AppContext.messageManager.updateStatus(eventId, 2);
						} catch (Throwable localThrowable) {
						}
					}
					final Uri finalUri = uri;
					Q.execute(new Runnable() {
						public void run() {
							int i = 10;
							Activity activity = null;
							while (i-- > 0) {
								activity = AppManager.getInstance()
										.getTopActivity();
								if (activity == null)
									try {
										Thread.sleep(100L);
									} catch (InterruptedException localInterruptedException) {
										localInterruptedException.printStackTrace();
									}
							}
							if (activity != null)
								Q.openUri(activity, finalUri, null);
						}
					}
					, true);
				}

				// Finishing happens right after the background opener is queued, without waiting
				// for it.
				query.overridePendingTransition5(android.R.anim.fade_in, android.R.anim.fade_out);
				AppStart.this.finish();
			}
		}
	};
	Runnable iconUpdateRunnable = new Runnable() {
		public void run() {
			// Storing the current versionName makes the shortcut refresh run only once per
			// installed version.
			AppContext.setProperty("app.data.icon_version1", AppContext.instance.getPackageInfo().versionName);
			Q.removeShortcut(AppStart.this, Q.getComponent(".AppStart"));
			Q.removeShortcut(AppStart.this, Q.getComponent(".app.SplashActivity"));
			Q.addShortcut(AppStart.this, R.drawable.ic_launcher, Q.getComponent(".AppStart"));
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startTime = System.currentTimeMillis();
		BitmapAjaxCallback.clearCache();
		JPushInterface.setAliasAndTags(AppContext.instance, AppContext.pushAlias,
				AppContext.toTagSet(AppContext.getTags()));
		query = Q.createQuery(AppStart.this);

		// The splash layout is shown only for a normal launch; link launches show nothing and
		// leave at once.
		if ((AppStart.this.getIntent().getParcelableExtra("uri") == null)
				&& (!"android.intent.action.VIEW".equals(AppStart.this.getIntent().getAction()))) {
			setContentView(R.layout.activity_appstart);

			AQuery ay = (AQuery)query.id(16908308);
			ay.text((CharSequence)("V" + AppContext.instance.getPackageInfo().versionName));
			AQuery bg = query.id(R.id.bg);
			// Posted so the layout is measured first. With a height of 1920 and a bg of 1420, the
			// offset is 500, giving a top margin of 100 px and a bottom margin of 62 px (integer
			// division) before the dip conversion.
			bg.getView().post(new Runnable() {
				public void run() {
					AQuery bg = query.id(R.id.bg);
					AppContext.refreshDisplayMetrics();
					int offset = (int) (AppContext.displayMetrics.heightPixels - bg.getView().getHeight());
					bg.margin(0.0f, AQUtility.pixel2dip(AppContext.instance, offset / 5), 0.0f, 0.0f);

					AQuery ay = (AQuery)query.id(16908308);
					ay.margin(0.0f, 0.0f, 0.0f, AQUtility.pixel2dip(AppContext.instance, offset / 8));

					ScreenAd.ImageAd imageAd = ScreenAd.getBaiduImageAdImmediately(731459);
					if (imageAd != null) {
						File file = AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir((Context) AppContext.instance),
								imageAd.getSourceUrl());
						if (file != null)
							((AQuery) query.id(R.id.cover)).image(
									ImageUtils.decodeFile(file));
						else
							((AQuery) query.id(R.id.cover)).image(imageAd.getSourceUrl());
					}
				}
			});
		} else {
			// Started for a link: skip the splash delay
			startTime -= 3000L;
		}
		
		Q.runCommand(AppStart.this, "daemon", "startup");
		if (!AppContext.getBooleanProperty("app.data.actived")) {
			Q.runCommand(AppStart.this, "daemon", "active_device");
		}
		Q.runCommand(AppStart.this, "daemon", "update_medal");

		if (!AppContext.instance.getPackageInfo().versionName
				.equals(AppContext.getProperty("app.data.icon_version1"))) {
			// Help is shown only when no icon version was ever stored, so upgrades refresh the
			// shortcut without the help screen.
			this.needsHelp = TextUtils.isEmpty(AppContext.getProperty("app.data.icon_version1"));
			Q.post(iconUpdateRunnable);
		}

		Q.postDelayed(new Runnable() {
			public void run() {
				// CookieSyncManager exists only from this point on, which ApiClient.clearCookie
				// depends on.
				CookieSyncManager.createInstance(AppContext.instance);
				Q.runCommand(AppStart.this, "daemon", "check_auth");
			}
		}
		, 3000L);

		Q.post(splashRunnable);
		// Resets the new-version flag that AppUpdateListener sets to "1" when an update is found.
		AppContext.setProperty("app.conf.version.new", "0");
	}

	protected void onDestroy()
	{
		UIHelper.recycleImageView(query.id(R.id.cover)
				.getImageView());

		super.onDestroy();
	}

	protected void onPause()
	{
		JPushInterface.onPause(this);
		super.onPause();
	}

	protected void onResume()
	{
		JPushInterface.onResume(this);
		super.onResume();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}
}
