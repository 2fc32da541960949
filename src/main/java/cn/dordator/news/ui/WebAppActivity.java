/*
 * Hosts a web page in an LsWebView and lets that page drive native screens, dialogs and the action
 * bar. Page scripts reach the ActivityBridge either directly or by navigating to lsapp-action URIs
 * that handleUri forwards. bridgeCall turns an action name into an onHandleAction method found by
 * reflection, then runs it on the UI thread with the parsed query parameters. Results go back to
 * the page through callJsCallback, which injects a javascript: URL that calls a named page
 * function only if it is defined. Load events from the web view drive a loading overlay, a reload
 * screen and a ten-second timeout, and activity results for login and the profile screen come back
 * through onActivityResult to reload the page or fire a stored callback.
 */
package cn.dordator.news.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsWebView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.apkupdate.download.ApkDownloader;

import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class WebAppActivity extends BaseActivity {
	LsWebView webView;
	LoaderActionBarItem refreshItem;
	ActionBarItem rightButtonItem;
	/**
	 * Parameters of the last set-navbar-right-button action; while this and rightButtonItem are
	 * set, action bar clicks call its "callback" entry instead of reloading.
	 */
	Map<String, String> rightButtonParams;
	/**
	 * Set only by the enable-navbar-back action; when true the home button runs onBackPressed,
	 * which asks the page first.
	 */
	boolean navbarBackEnabled = false;
	/**
	 * Last http(s) URL that finished loading; used by reload actions and to ignore repeated finish
	 * notices.
	 */
	String currentUrl;
	/**
	 * Last http(s) URL that started loading; the bridge checks its host before running any action,
	 * so it follows page starts rather than finishes.
	 */
	String pageUrl;
	/**
	 * Target of the most recent hasExtra load, reused by reload_type 2.
	 */
	String initialUrl;
	CommentEditor commentEditor;
	/**
	 * Page function named by the last show-comment-editor action; it receives 'submit', 'dismiss',
	 * 'success' or 'fail' plus a data object.
	 */
	String commentCallback;
	/**
	 * Page function to call once the profile screen returns OK; it is cleared after one call.
	 */
	String pendingCallback;
	ActivityBridge bridge;

	/**
	 * Posted with a 10000 ms delay on the loading view by showLoadingState; if the overlay is
	 * still visible then, the load is treated as failed. Every state change removes it first, so
	 * at most one is pending.
	 */
	Runnable loadingTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (aq.id(R.id.screen_loading).getView().getVisibility() == View.VISIBLE) {
				showReloadScreen();
			}
		}
	};

	LsWebView.EventListener webEventListener = new LsWebView.EventListener() {
		// Zero means no error; set by onHandleError and consumed by the next finished load.
		int lastErrorCode = 0;

		@Override
		public void onHandlePageStart(WebView view, String url) {
			// Both http and https pass this prefix test; other schemes leave the host that the
			// bridge checks unchanged.
			if (url.startsWith("http")) {
				pageUrl = url;
			}
		}

		@Override
		public void onHandlePageLoad(WebView view, String url) {
			// ignore repeated notifications for the same url
			if (!url.equals(currentUrl)) {
				if (url.startsWith("http")) {
					currentUrl = url;
				}
				// An error recorded during this load shows the reload screen instead of the page,
				// and resetting the code lets the next load start clean.
				if (lastErrorCode != 0) {
					showReloadScreen();
					lastErrorCode = 0;
				} else {
					hideLoadingState();
				}
			}
		}

		@Override
		public boolean onHandleProcessContentUri(WebView view, String uri) {
			// Empty input returns true, as handleUri does for every URI it is given.
			if (TextUtils.isEmpty(uri)) {
				return true;
			}
			Uri u = Uri.parse(uri);
			return handleUri(u);
		}

		@Override
		public void onHandleError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Only the code is kept; the description and failing URL are dropped.
			lastErrorCode = errorCode;
		}
	};

	CommentEditor.EventListener commentListener = new CommentEditor.EventListener() {
		@Override
		public void onDismissed(CommentEditor editor, boolean withDraft) {
			// Nothing is reported unless a callback was registered. The second argument is pasted
			// verbatim into a script call, giving for example cb('submit',{"target_id":5,...}) or
			// cb('dismiss',null).
			if (!TextUtils.isEmpty(commentCallback)) {
				if (withDraft) {
					Map<String, Object> data = new HashMap<>();
					data.put("target_id", editor.getTargetId());
					data.put("reply_to", editor.getCommentId());
					data.put("text", editor.getText());
					callJsCallback(commentCallback, "'submit',"
							+ StringUtils.toJson(data));
				} else {
					callJsCallback(commentCallback, "'dismiss',null");
				}
			}
		}

		@Override
		public void onCommentPosted(final CommentEditor editor,
				Result result) {
			// commentCallback is not checked here because callJsCallback does nothing when it is
			// empty.
			if (result.OK()) {
				Map<String, Object> data = new HashMap<>();
				data.put("target_id", editor.getTargetId());
				data.put("reply_to", editor.getCommentId());
				data.put("text", editor.getText());
				callJsCallback(commentCallback, "'success',"
						+ StringUtils.toJson(data));
			} else if (result.getErrorCode() == 6) {
				// Error code 6 shows a login prompt instead of a 'fail' callback; its positive
				// button reopens the editor and opens the login screen.
				AlertDialog.Builder b = UIHelper.createDialogBuilder(getContext());
				b.setTitle("根据相关政策规定，此新闻需登录后评论");
				b.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						aq.show(editor);
						UIHelper.showLogin(getContext(), null);
					}
				});
				b.setNegativeButton("取消", null);
				aq.show(b.create());
			} else {
				Map<String, Object> data = new HashMap<>();
				data.put("target_id", editor.getTargetId());
				data.put("reply_to", editor.getCommentId());
				data.put("text", editor.getText());
				// Failures other than code 6 carry the server's message as fail_msg alongside the
				// draft.
				data.put("fail_msg", result.getErrorMessage());
				callJsCallback(commentCallback, "'fail',"
						+ StringUtils.toJson(data));
			}
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The refresh item is kept in a field so loading states and the right-button actions can
		// toggle or remove it later.
		refreshItem = (LoaderActionBarItem) addActionBarItem(ActionBarItem.Type.Refresh);
		setActionBarContentView(R.layout.activity_webapp);
		// AQuery binds the click by method name, so onHandleReloadClicked must stay public with a
		// single View parameter.
		aq.id(R.id.screen_reload).clicked(this, "onHandleReloadClicked");
		commentEditor = new CommentEditor(this);
		commentEditor.setEventListener(commentListener);
		webView = (LsWebView) aq.id(R.id.webview).getView();
		webView.setEventListener(webEventListener);
		webView.getSettings().setAppCacheEnabled(true);
		// Registering the bridge and syncing cookies before hasExtra means the first request of
		// the intent's page already carries them.
		webView.addJavascriptInterface(bridge = new ActivityBridge(),
				"ActivityBridge");
		syncCookies();
		hasExtra(getIntent().getDataString());
	}

	@Override
	protected View getScrollableView() {
		return webView;
	}

	/**
	 * An empty URL returns at once and leaves the screen as it is. When offline, the reload screen
	 * is shown instead of loading.
	 */
	private void hasExtra(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!AppContext.isNetworkConnected()) {
			showReloadScreen();
		} else {
			showLoadingState();
			initialUrl = url;
			pageUrl = url;
			// Clearing currentUrl makes onHandlePageLoad treat the coming finish as new even for
			// the same URL, so the overlay gets hidden.
			currentUrl = null;
			if (url.equals(currentUrl)) {
				webView.reload();
			} else {
				webView.loadUrl(url);
			}
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(
			ActionBarItem item, int position) {
		// Once a right button is set the refresh item has been removed, so any click goes to the
		// page callback with {"text": the item's content description}; the click is always
		// reported as handled.
		if (rightButtonItem != null && rightButtonParams != null) {
			Map<String, String> data = new HashMap<>();
			data.put("text", Utils.toStringSafe(item.getContentDescription()));
			callJsCallback(rightButtonParams.get("callback"),
					StringUtils.toJson(data));
		} else {
			onHandleReloadClicked(null);
		}
		return true;
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		if (navbarBackEnabled) {
			onBackPressed();
			return true;
		} else {
			return super.onHandleActionBarHomeClick();
		}
	}

	@Override
	protected void onDestroy() {
		// The pending timeout is removed so it cannot run showReloadScreen after the activity is
		// destroyed.
		aq.id(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeoutTask);
		super.onDestroy();
		webView.release();
		webView = null;
	}

	private void showLoadingState() {
		refreshItem.setLoading(true);
		// Removing before posting restarts the ten-second timer on each call.
		aq.id(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeoutTask);
		aq.id(R.id.screen_loading).visible();
		aq.id(R.id.screen_reload).gone();
		aq.id(R.id.screen_loading).getView()
				.postDelayed(loadingTimeoutTask, 10000);
	}

	private void hideLoadingState() {
		refreshItem.setLoading(false);
		aq.id(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeoutTask);
		aq.id(R.id.screen_loading).gone();
		aq.id(R.id.screen_reload).gone();
	}

	private void showReloadScreen() {
		refreshItem.setLoading(false);
		aq.id(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeoutTask);
		aq.id(R.id.screen_reload).visible();
		aq.id(R.id.screen_loading).gone();
	}

	private static boolean isTrustedHost(String host, String domain) {
		// A null host fails. For domain "x.org", "x.org" and "a.x.org" pass, while "otherx.org"
		// fails because the suffix must start with a dot.
		return host != null && (host.equals(domain) || host.endsWith("." + domain));
	}

	/**
	 * Dispatches by scheme and always returns true, even for schemes it does not handle, which are
	 * ignored.
	 */
	private boolean handleUri(Uri u) {
		if (u != null && u.getScheme() != null) {
			if (u.getScheme().equals("lsapp-action")) {
				// The URI is split into path and query and rejoined as "path?query", so bridgeCall
				// parses it exactly like a direct page call, including the page host check.
				String[] parts = StringUtils.splitUriPathAndQuery(u.toString());
				bridge.bridgeCall(parts[0] + "?" + parts[1]);
			} else if (u.getScheme().equals("lsapp-event")) {
				String[] parts = StringUtils.splitUriPathAndQuery(u.toString());
				Q.sendBroadcast(this, parts[0], parts[1]);
			} else if (u.getScheme().equals("javascript")) {
				webView.loadUrl(u.toString());
			} else if (u.getScheme().equals("intent")) {
				try {
					Intent parsed = Intent.parseUri(u.toString(),
							Intent.URI_INTENT_SCHEME);
					parsed.addCategory(Intent.CATEGORY_BROWSABLE);
					// The target component and selector are cleared and the BROWSABLE category is
					// added, so the system resolves the intent by its action, data and category
					// rather than a named class.
					parsed.setComponent(null);
					// setSelector exists only from API 15, so older devices skip that step.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
						parsed.setSelector(null);
					startActivity(parsed);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (getString(R.string.app_schema).equals(u.getScheme())
					&& "cn.dordator.news".equals(u.getHost())) {
				Q.openUri(this, u, null);
			} else if (getString(R.string.app_schema).equals(u.getScheme())
					&& "cn.dordator.lbs".equals(u.getHost())) {
				Q.openApp(this, u);
			} else if ("http".equals(u.getScheme()) || "https".equals(u.getScheme()) || "ftp".equals(u.getScheme())) {
				Intent intent = new Intent(Intent.ACTION_VIEW, u);
				// Web links on the site's domain whose path contains ".app" open in a new
				// WebAppActivity; every other http, https or ftp link goes to whatever handles
				// ACTION_VIEW.
				if (("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && isTrustedHost(u.getHost(), "newsportal.example") && u.getPath().contains(".app")) {
					intent.setComponent(Q.getComponent(".ui.WebAppActivity"));
				}
				startActivity(intent);
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result leaves the screen through onBackPressed, so the page's on_back_pressed
		// still gets a say.
		if (resultCode != RESULT_OK) {
			onBackPressed();
		} else {
			// Cookies are resynced before any reload so the web view carries the current ApiClient
			// cookie.
			syncCookies();
			if (requestCode == 1285 && resultCode == RESULT_OK) {
				// 1285 and 1286 are the login request codes chosen by
				// onHandleActionShowLoginDialog: 1285 reloads the intent's URL and 1286 reloads
				// the current page.
				hasExtra(getIntent().getDataString());
			} else if (requestCode == 1286 && resultCode == RESULT_OK) {
				hasExtra(currentUrl);
			} else if (requestCode == 1288 && resultCode == RESULT_OK) {
				if (!TextUtils.isEmpty(pendingCallback)) {
					// 1288 comes from onHandleActionRequireUserInfo; the stored callback is called
					// once with no arguments.
					callJsCallback(pendingCallback, null);
					pendingCallback = null;
				}
			} else if (requestCode == 1793) {
				// The media_id extra defaults to 0 when absent; this branch runs only on an OK
				// result.
				commentEditor.setImageId(data.getLongExtra("media_id", 0));
			}
		}
	}

	public void onHandleReloadClicked(View view) {
		String url = currentUrl;
		// Falls back to the intent's URL while no page has finished loading yet.
		hasExtra(TextUtils.isEmpty(url) ? getIntent().getDataString() : url);
	}

	public void onHandleActionResetTitle(Map<String, String> params) {
		setTitle(params.get("text"));
		// Setting the title also counts as the page being ready, so the overlay is hidden.
		hideLoadingState();
	}

	public void onHandleActionShowLoginDialog(Map<String, String> params) {
		// "0" opens login without a result, "1" reloads the current page after login, and "2",
		// empty or any other value reloads the intent's URL.
		String refresh = params.get("need_refresh");
		if (TextUtils.isEmpty(refresh)) {
			refresh = "2";
		}
		if ("0".equals(refresh)) {
			UIHelper.showLogin(this, null);
		} else if ("1".equals(refresh)) {
			UIHelper.showLoginForResult(this, 1286);
		} else if ("2".equals(refresh)) {
			UIHelper.showLoginForResult(this, 1285);
		} else {
			UIHelper.showLoginForResult(this, 1285);
		}
	}

	public void onHandleActionReloadPage(Map<String, String> params) {
		// "1" reloads the current URL and "2" the first URL; empty, "0" and any other value do
		// nothing. Either reload runs 500 ms later on the web view's handler.
		String type = params.get("reload_type");
		if (TextUtils.isEmpty(type)) {
			type = "0";
		}
		if ("1".equals(type)) {
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					hasExtra(currentUrl);
				}
			}, 500);
		} else if ("2".equals(type)) {
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					hasExtra(initialUrl);
				}
			}, 500);
		}
	}

	public void onHandleActionRequireUserInfo(final Map<String, String> params) {
		// The login state is captured before runAfterLogin, so cookies are resynced only when the
		// user had to log in first.
		final boolean loggedIn = AppContext.isLogin();
		runAfterLogin(new Utils.VoidCallback() {
			@Override
			public void invoke() {
				if (!loggedIn) {
					syncCookies();
				}
				if (params.containsKey("callback")) {
					pendingCallback = Utils.toStringSafe(params.get("callback"));
				}
				ArrayList<String> fields = new ArrayList<>();
				if (params.containsKey("fields")) {
					// For example, fields "mobile, address" become "app.data.user_mobile" and
					// "app.data.user_address".
					for (String f : params.get("fields").split(",")) {
						fields.add("app.data.user_" + f.trim());
					}
				}
				Intent data = new Intent();
				data.putExtra("prompt", params.get("prompt"));
				data.putStringArrayListExtra("fields", fields);
				data.putExtra("quietly", params.get("quietly"));
				data.setComponent(Q.getComponent(".features.profile.ProfileActivity"));
				getActivity().startActivityForResult(data, 1288);
			}
		}, true);
	}

	/**
	 * Works in up to three passes over the same params map, which it modifies. Without _short_link
	 * it shortens params "url" in the background, stores the result and calls itself again. With
	 * an image not yet cached or downloaded, it downloads the image and calls itself again with
	 * _image_downloaded set. The last pass shares title, text plus link and an optional image.
	 */
	public void onHandleActionShowShareDialog(final Map<String, String> params) {
		String title, content;
		Uri image = null;
		String shortLink;
		if (params == null) {
			return;
		}
		if (params.containsKey("_short_link")) {
			shortLink = Q.getValue(params, "_short_link", String.class);
			// An empty shortened link ends the share with no message.
			if (TextUtils.isEmpty(shortLink)) {
				return;
			}
			content = params.get("text") + shortLink;
			String imageUrl = params.get("image");
			if (!TextUtils.isEmpty(imageUrl)) {
				int minSideLength = (int) AQUtility.pixel2dip(
						this, AppContext.displayMetrics.widthPixels);
				File f = AQUtility.getCacheFile(
						AQUtility.getCacheDir(this),
						imageUrl);
				// _image_downloaded stops a second download attempt, so a failed download still
				// leads on to sharing.
				if (params.get("_image_downloaded") == null && (f == null || !f.exists())) {
					aq.progress(UIHelper.createProgressDialog(this, "正在载入数据, 请稍候...")).download(imageUrl, f,
							new AjaxCallback<File>() {
								@Override
								public void callback(String url, File object, AjaxStatus status) {
									onImageDownloaded(url, object, status);
								}

								public void onImageDownloaded(String url, File object, AjaxStatus status) {
									super.callback(url, object, status);
									params.put("_image_downloaded", "1");
									onHandleActionShowShareDialog(params);
								};
							});
					return;
				}
				// After a failed download the file may still be missing; sharing then goes ahead
				// with no image.
				if (f.exists()) {
					// The title combines a fixed prefix with a hash of the image URL, so the same
					// image URL is found again in MediaStore instead of being inserted twice.
					String imageTitle = "cn.dordator.news.share_pic_" + LsSimpleAdapter.hashKey(imageUrl);
					Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, "title=?", new String[] {imageTitle}, null);
					int imageId = 0;
					if (cursor != null) {
						if (cursor.moveToNext()) {
							imageId = cursor.getInt(0);
						}
						cursor.close();
					}
					if (imageId > 0) {
						image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								.buildUpon()
								.appendPath("" + imageId)
								.build();
					} else {
						try {
							// shortLink is reused to hold the inserted image's URI; content has
							// already captured the link, so the share text is unaffected.
							shortLink = MediaStore.Images.Media.insertImage(
									getContentResolver(),
									f.getAbsolutePath(), imageTitle, "");
							if (!TextUtils.isEmpty(shortLink)) {
								image = Uri.parse(shortLink);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			title = params.get("title");
			UIHelper.share(this, title, content, image);
		} else {
			// The progress dialog is shown before the background work and dismissed on the main
			// thread just before re-entry.
			final AQuery progressQuery = Q.createQuery(
					getContext()).progress(
					UIHelper.createProgressDialog(getContext(), "正在载入数据, 请稍候..."));
			Q.execute(new Runnable() {
				@Override
				public void run() {
					params.put("_short_link", ApiClient.shortenUrlWithRedirect(
							params.get("url"), true, false));
					Q.post(
							new Runnable() {
								@Override
								public void run() {
									progressQuery.dismiss();
									onHandleActionShowShareDialog(params);
								}
							});
				}
			});
		}
	};

	public void onHandleActionHideNavbar(Map<String, String> params) {
		getGDActionBar().setVisibility(View.GONE);
	}

	public void onHandleActionEnableNavbarBack(Map<String, String> params) {
		String s = params.get("enable");
		// Only "1" enables; any other value, including a missing one, disables.
		if ("1".equals(s)) {
			navbarBackEnabled = true;
		} else {
			navbarBackEnabled = false;
		}
	}

	public void onHandleActionShowNavbar(Map<String, String> params) {
		getGDActionBar().setVisibility(View.VISIBLE);
	}

	public void onHandleActionShowUpdateAlert(Map<String, String> params) {
		// Dismisses any dialog shown through aq, so only one dialog is up at a time.
		aq.dismiss();
		AlertDialog.Builder b = UIHelper.createDialogBuilder(this);
		b.setTitle("升级提示");
		b.setMessage("您的客户端版本不支持该操作, 请升级至最新版本");
		b.setPositiveButton("升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApkDownloader.download(AppContext.instance, "", "安徽资讯最新版本", "http://m.newsportal.example/news.channel.Android_Market.apk", null);
			}
		});
		b.setNegativeButton("取消", null);
		aq.show(b.create());
	}

	/**
	 * The optional "params" entry is itself a query string holding ok_text, ok_url, cancel_text,
	 * cancel_url, mid_text and mid_url. Cancel and middle buttons appear only when their text is
	 * given, while the OK button is always shown with a default label. A button's URL, when
	 * present, is handled by handleUri, so an lsapp-action URL can run another action.
	 */
	public void onHandleActionAlert(final Map<String, String> params) {
		aq.dismiss();
		AlertDialog.Builder b = UIHelper.createDialogBuilder(this);
		b.setTitle(params.get("title"));
		b.setMessage(params.get("text"));

		String okText = "";
		final String okUrl;
		if (!TextUtils.isEmpty(params.get("params"))) {
			Map<String, String> data = StringUtils.parseQuery(
					params.get("params"), true);
			okText = data.get("ok_text");
			okUrl = data.get("ok_url");

			final String cancelUrl;
			final String cancelText = data.get("cancel_text");
			if (!TextUtils.isEmpty(cancelText)) {
				cancelUrl = data.get("cancel_url");
				b.setNegativeButton(cancelText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!TextUtils.isEmpty(cancelUrl)) {
									handleUri(Uri.parse(cancelUrl));
								}
							}
						});
			}

			final String midText = data.get("mid_text");
			if (!TextUtils.isEmpty(midText)) {
				final String midUrl = data.get("mid_url");
				b.setNeutralButton(midText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!TextUtils.isEmpty(midUrl)) {
									handleUri(Uri.parse(midUrl));
								}
							}
						});
			}
		} else {
			okUrl = "";
		}
		b.setPositiveButton(TextUtils.isEmpty(okText) ? "确定" : okText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!TextUtils.isEmpty(okUrl)) {
							handleUri(Uri.parse(okUrl));
						}
					}
				});
		aq.show(b.create());
	}

	public void onHandleActionShowProgress(Map<String, String> params) {
		aq.dismiss();
		ProgressDialog d = UIHelper.createProgressDialog(this,
				params.get("text"));
		// The dialog can be cancelled by back or by touching outside, not only by hide-progress.
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		aq.show(d);
	}

	public void onHandleActionHideProgress(Map<String, String> params) {
		aq.dismiss();
	}

	public void onHandleActionShowLoading(Map<String, String> params) {
		showLoadingState();
	}

	public void onHandleActionToast(Map<String, String> params) {
		UIHelper.showToast(this, params.get("text"));
	}

	public void onHandleActionShowCommentEditor(Map<String, String> params) {
		// target_id must parse to a number whose int value is non-zero, or the editor is not shown
		// at all.
		String targetId = params.get("target_id"), commentId = params.get("reply_to"), usePic = params.get("use_pic"), apiPath = params.get("api"), callback = params.get("callback");
		Number targetIdInt, commentIdInt = null;
		try {
			targetIdInt = Long.parseLong(targetId);
		} catch (Exception e) {
			e.printStackTrace();
			targetIdInt = null;
		}
		if (targetIdInt != null && targetIdInt.intValue() != 0) {
			commentEditor.setTargetId(targetIdInt.intValue());
			try {
				commentIdInt = Long.parseLong(commentId);
			} catch (Exception e) {
				e.printStackTrace();
				commentIdInt = null;
			}
			// A missing, unparsable or non-positive reply_to makes a top-level comment (id 0).
			if (commentIdInt != null && commentIdInt.intValue() > 0) {
				commentEditor.setCommentId(commentIdInt.intValue());
			} else {
				commentEditor.setCommentId(0);
			}
			if (!TextUtils.isEmpty(apiPath)) {
				commentEditor.setApiPath(apiPath);
			} else {
				commentEditor.setApiPath("comment/post");
			}
			if ("1".equals(usePic)) {
				commentEditor.setAddPicLoading(true);
			} else {
				commentEditor.setAddPicLoading(false);
			}
			// The callback is replaced even when empty, which silences reports from earlier
			// editors.
			commentCallback = callback;
			aq.dismiss();
			aq.show(commentEditor);
		}
	}

	public void onHandleActionShowNavbarLoading(Map<String, String> params) {
		// Turns on only the action bar spinner, with no overlay and no timeout.
		refreshItem.setLoading(true);
	}

	public void onHandleActionHideLoading(Map<String, String> params) {
		hideLoadingState();
	}

	public void onHandleActionClose(Map<String, String> params) {
		finish();
	}

	public void onHandleActionInstallApp(Map<String, String> params) {
		String title = params.get("title");
		// Nothing is downloaded unless both title and url are non-empty.
		if (!TextUtils.isEmpty(title)) {
			String url = params.get("url");
			if (!TextUtils.isEmpty(url)) {
				ApkDownloader.download(AppContext.instance, "", title, url, null);
			}
		}
	}

	public void onHandleActionGetUserInfo(Map<String, String> params) {
		String callback = params.get("callback");
		Map<String, Object> data = new HashMap<>();
		data.put("is_login", AppContext.isLogin());
		data.put("uid", AppContext.getProperty("app.data.user_uid"));
		data.put("realname", AppContext.getProperty("app.data.user_realname"));
		data.put("mobile", AppContext.getProperty("app.data.user_mobile"));
		data.put("username", AppContext.getProperty("app.data.user_username"));
		data.put("nickname", AppContext.getProperty("app.data._user_nickname"));
		data.put("avatar", AppContext.getProperty("app.data.user_avatar"));
		data.put("address", AppContext.getProperty("app.data.user_address"));
		// The data is only sent when a callback is named; is_login comes from the live state and
		// the rest from stored properties.
		if (!TextUtils.isEmpty(callback)) {
			callJsCallback(callback, StringUtils.toJson(data));
		}
	}

	public void onHandleActionGetCity(Map<String, String> params) {
		String callback = params.get("callback");
		if (!TextUtils.isEmpty(callback)) {
			callJsCallback(callback, StringUtils.toJson((Object) AppContext.getCity(true)));
		}
	}

	public void onHandleActionSetNavbarRightButton(Map<String, String> params) {
		// The refresh item is removed so the single text item takes its place.
		getGDActionBar().removeItem(refreshItem);
		if (rightButtonItem == null) {
			rightButtonItem = addActionBarItem(params.get("text"));
		} else {
			setItemTitle(rightButtonItem, params.get("text"));
		}
		rightButtonParams = params;
	}

	public void onHandleActionClearNavbarRightButton(Map<String, String> params) {
		// Removes the item at index 0 and forgets the button. The refresh item returns only for
		// refresh=1, and any exception from re-adding it is ignored.
		getGDActionBar().removeItem(0);
		if (rightButtonItem != null) {
			rightButtonItem = null;
			rightButtonParams = null;
		}
		if ("1".equals(params.get("refresh"))) {
			try {
				getGDActionBar().addItem(refreshItem);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With retrieveRet, the script's value is routed through saveBridgeRet and the calling thread
	 * sleeps 200 ms before taking it. A page slower than that yields null, and without retrieveRet
	 * the result is always null.
	 */
	private String evaluateJs(String js, boolean retrieveRet) {
		String ret = null;
		if (retrieveRet) {
			webView.loadUrl("javascript:ActivityBridge.saveBridgeRet("
					+ js + ")");
			// give the page time to report the result through the bridge
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = bridge.takeBridgeRet();
		} else {
			webView.loadUrl("javascript:" + js);
		}
		return ret;
	}

	/**
	 * For callback "cb" and data {"a":1} the page runs
	 * ((typeof(cb)!='undefined'||0)&&cb({"a":1})), so an undefined function does nothing. Null or
	 * empty data calls cb(), and an empty callback skips the call.
	 */
	private void callJsCallback(String callback, String data) {
		if (TextUtils.isEmpty(data)) {
			data = "";
		}
		if (!TextUtils.isEmpty(callback)) {
			evaluateJs("((typeof(" + callback + ")!='undefined'||0)&&"
					+ callback + "(" + data + "))", false);
		}
	}

	@Override
	public void onBackPressed() {
		// The page's on_back_pressed decides: a result of "1" means it handled back. An undefined
		// function gives 0&&... which is 0, turned into "0" by +'', so the default back runs.
		// Before KitKat the value comes through the bridge and its 200 ms wait.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (!"1".equals(evaluateJs("((typeof(on_back_pressed)!='undefined'||0)&&on_back_pressed())+''", true))) {
				super.onBackPressed();
			}
			return;
		}
		webView.evaluateJavascript(
				"((typeof(on_back_pressed)!='undefined'||0)&&on_back_pressed())+''",
				new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						// evaluateJavascript hands back the JSON encoding of the string, so "1"
						// arrives with its quotes.
						if (!"\"1\"".equals(value)) {
							WebAppActivity.super.onBackPressed();
						}
					}
				});
	}

	/**
	 * Passes one script result from the JavaScript thread to the thread in evaluateJs, guarded by
	 * a fair lock.
	 */
	class ActivityBridge {
		private String bridgeRet;
		private ReentrantLock bridgeLock = new ReentrantLock(true);

		@JavascriptInterface
		public void saveBridgeRet(String value) {
			try {
				// If the lock is not free within 500 ms the value is dropped; when interrupted, it
				// is stored without the lock.
				if (bridgeLock.tryLock(500, TimeUnit.MILLISECONDS)) {
					try {
						bridgeRet = value;
					} finally {
						bridgeLock.unlock();
					}
				}
			} catch (InterruptedException e) {
				bridgeRet = value;
			}
		}

		public String takeBridgeRet() {
			String value;
			bridgeLock.lock();
			try {
				value = bridgeRet;
				// Clearing the value means each result is taken at most once and a later read
				// cannot see a stale one.
				bridgeRet = null;
			} finally {
				bridgeLock.unlock();
			}
			return value;
		}

		@JavascriptInterface
		public void bridgeCall(String request) {
			if (TextUtils.isEmpty(request)) {
				request = "";
			}
			// For "close?" the action is "close" with empty parameters, while "?x=1" has an empty
			// action and is ignored.
			String action = request, uri = "";
			int q = request.indexOf('?');
			if (q >= 0) {
				action = request.substring(0, q);
				if (q + 1 < request.length()) {
					uri = request.substring(q + 1);
				}
			}
			if (!TextUtils.isEmpty(action)) {
				// The method name and parameters are built on the calling thread; the host check
				// and the call run on the UI thread against pageUrl as it is at that moment.
				final String methodName = "onHandleAction"
						+ StringUtils.toCamelCase(action, true);
				final Map<String, String> params = StringUtils.parseQuery(uri,
						true);
				Q.runOnUiThread(WebAppActivity.this, new Runnable() {
					@Override
					public void run() {
						// only pages of the app's own sites may call actions
						String host = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
						if (!isTrustedHost(host, "newsportal.example") && !isTrustedHost(host, "portal.example")) {
							return;
						}
						// an action the page asks for without its onHandleAction method does nothing
						if (!Q.hasMethod(WebAppActivity.this.getClass(), methodName, new Class[] { Map.class })) {
							return;
						}
						Q.invokeMethod(WebAppActivity.this
								.getClass(), WebAppActivity.this,
								methodName, new Class[] { Map.class },
								new Object[] { params });
					}
				});
			}
		}
	}

	/**
	 * Static, so other code can call it. For the cookie string "a=1;b=2", each part is set
	 * separately with path / and a leading-dot domain that covers subdomains; an empty cookie
	 * string changes nothing.
	 */
	public static void syncCookies() {
		String cookie = ApiClient.getCookie();
		if (TextUtils.isEmpty(cookie)) {
			return;
		}
		String cookies[] = cookie.split(";");
		for (String item : cookies) {
			CookieManager.getInstance().setCookie("http://newsportal.example", item + "; path=/; domain=.newsportal.example");
		}
	}
}
