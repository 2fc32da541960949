/*
 * Wraps a WebView that applies fixed settings, forwards page start, load, link and error events to
 * one optional listener, and on API 11 and later serves ".jpg" requests from an on-disk cache. A
 * cache miss downloads the image synchronously inside the request callback, retrying short
 * downloads, then serves the cached file or a bundled placeholder. A static flag, shared by every
 * instance, stops further downloads once a copy fails and free cache space is at or below 2 MiB.
 * release() blanks the page and detaches the listener and both clients.
 */
package cn.dordator.news.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.io.FileUtils;

import cn.dordator.news.ApiClient;
import cn.dordator.news.common.PlatformCompat;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 处理WebView的一些封装
 */
public class LsWebView extends WebView {

	/**
	 * Every callback null-checks this, so running without a listener is allowed and falls back to
	 * default behaviour.
	 */
	private EventListener eventListener;

	/**
	 * 为 true 时不再下载网页中的网络图片（缓存空间不足时）
	 */
	private static boolean isImgNetworkingBlocked;

	/**
	 * Static, so one call affects every LsWebView in the process; the download code only ever sets
	 * it to true.
	 */
	public static void blockImgNetworking(boolean blocked) {
		isImgNetworkingBlocked = blocked;
	}

	/**
	 * 处理WebView的一些事件，比如页面变化，链接处理等
	 */
	public interface EventListener {
		/**
		 * A page starts loading. Listeners that do not care need not implement it.
		 */
		public default void onHandlePageStart(WebView view, String url) {
		}

		/**
		 * Called after onPageFinished has already invalidated the view.
		 */
		public void onHandlePageLoad(WebView view, String url);

		/**
		 * The returned value becomes shouldOverrideUrlLoading's result, so returning true stops
		 * the WebView from following the link itself.
		 */
		public boolean onHandleProcessContentUri(WebView webView, String url);

		public void onHandleError(WebView view, int errorCode,
				String description, String failingUrl);

	}

	/**
	 * Both constructors run initWebView, so XML-inflated and code-created views get the same
	 * setup.
	 */
	public LsWebView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		initWebView();
	}

	public LsWebView(Context paramContext) {
		super(paramContext);
		initWebView();
	}

	public void setEventListener(EventListener eventHander) {
		this.eventListener = eventHander;
	}

	/**
	 * WebView的一些基本设置
	 */
	private void initWebView() {
		// shouldInterceptRequest exists only from API 11, so older devices get the client without
		// image interception.
		this.setWebViewClient(PlatformCompat.isApiLevelAtLeast(11) ? new LsWebViewClient11()
				: new LsWebViewClient());
		this.setWebChromeClient(new WebChromeClient() {
		});
		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(false);
		// Matches the User-Agent that downloadImageWithRetry sends, so pages and image downloads
		// identify the same way.
		settings.setUserAgentString(ApiClient.getUserAgent());
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

	}

	/**
	 * WebView默认的事件处理封装
	 */
	class LsWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView paramWebView, String paramString, Bitmap favicon) {
			super.onPageStarted(paramWebView, paramString, favicon);
			if (eventListener != null)
				eventListener.onHandlePageStart(paramWebView, paramString);
		}

		@Override
		public void onPageFinished(WebView paramWebView, String paramString) {
			super.onPageFinished(paramWebView, paramString);
			// Forces a redraw once the page has finished, before the listener is told.
			invalidate();
			if (eventListener != null)
				eventListener.onHandlePageLoad(paramWebView, paramString);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView paramWebView,
				String paramString) {
			// With no listener the result is true, so the WebView does not navigate on link taps.
			return eventListener != null ? eventListener
					.onHandleProcessContentUri(paramWebView, paramString)
					: true;
		}

		/**
		 * 出现加载错误打印一些日志
		 * 
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView,
		 *      int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.w("WEBVIEW_ERROR", errorCode + ":" + description);
			if (eventListener != null)
				eventListener.onHandleError(view, errorCode, description,
						failingUrl);
		}
	}

	/**
	 * 将网络图片改为本地图片处理
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class LsWebViewClient11 extends LsWebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			WebResourceResponse response = null;
			// Only URLs ending exactly in ".jpg" are handled; for anything else null is returned
			// and the WebView loads it normally.
			if (url.endsWith(".jpg")) {
				File file = AQUtility
						.getExistedCacheByUrl(AQUtility.getCacheDir(getContext(), 0), url);
				// On a miss the image is fetched on the callback's thread and looked up again;
				// download errors are only printed, so the placeholder branch below still covers
				// them.
				if (file == null) {
					try {
						downloadImage(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					file = AQUtility
							.getExistedCacheByUrl(AQUtility.getCacheDir(getContext(), 0), url);
				}
				if (file != null) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// If the cached file cannot be opened the response stays null and the WebView
					// fetches the URL itself.
					if (fis != null) {
						response = new WebResourceResponse("image/jpeg", null,
								fis);
					}
				} else {
					// A JPEG request with no cached file gets the bundled PNG placeholder, served
					// with an "image/png" type.
					InputStream is = null;
					try {
						is = getResources().getAssets().open("html/noimg1.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (is != null) {
						response = new WebResourceResponse("image/png", null,
								is);
					}
				}
			}
			return response;
		}

		private void downloadImage(String url) throws IOException {
			// A retry count of 3 allows up to four attempts in total.
			downloadImageWithRetry(url, 3);
		}

		private void downloadImageWithRetry(String url, int retry)
				throws IOException {
			InputStream is = null;
			URL imageUrl;
			// Checked on each attempt, so blocking also stops any pending retries.
			if (isImgNetworkingBlocked)
				return;
			Log.w("AQuery", "get:" + url);
			// Uses the same cache directory that shouldInterceptRequest searches, so a file
			// written here is found by the second lookup.
			File targetFile = AQUtility.getCacheFile(
					AQUtility.getCacheDir(getContext(), 0), url);
			HttpURLConnection conn = null;
			int contentLen;
			try {
				imageUrl = new URL(url);
				conn = (HttpURLConnection) imageUrl
						.openConnection();
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent",
						ApiClient.getUserAgent());
				conn.connect();
				Log.w("AQuery", "response:"
						+ conn.getResponseCode());
				// Non-200 responses write nothing; the finally block still disconnects.
				if (conn.getResponseCode() != 200) {
					return;
				}
				is = conn.getInputStream();
				// A missing Content-Length yields 0, which keeps the size check below from ever
				// triggering a retry.
				contentLen = conn.getHeaderFieldInt("Content-Length", 0);
				if (targetFile != null)
					try {
						// A failed copy is treated as a possible full disk, so free space is
						// measured before the exception is dropped.
						FileUtils.copyInputStreamToFile(is, targetFile);
					} catch (IOException e) {
						try {
							StatFs stat = new StatFs(AQUtility
									.getCacheDir(getContext(), 0).getPath());
							// Number of bytes available for the cache
							// directory
							double available = 1.0 * stat
									.getAvailableBlocks()
									* stat.getBlockSize();
							// 空间不足时停止下载网络图片
							if (available <= (2 * 1024 * 1024)) {
								blockImgNetworking(true);
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
			} finally {
				if (is != null)
					is.close();
				if (conn != null)
					conn.disconnect();
			}
			// 下载不完整时删除缓存文件并重试
			if (retry > 0
					&& (contentLen - targetFile.length() > 512)) {
				targetFile.delete();
				downloadImageWithRetry(url, retry - 1);
			}
		}

	}

	/**
	 * Loading a blank page and clearing the clients means callbacks from an unfinished load no
	 * longer reach the old listener.
	 */
	public void release() {
		loadUrl("about:blank");
		this.eventListener = null;
		this.setWebChromeClient(null);
		this.setWebViewClient(null);
	}
}
