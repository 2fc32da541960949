/*
 * WebView subclass that applies shared settings in every constructor and forwards page events to
 * an optional EventListener. Its first loadUrl call sends extra request headers: an access token
 * when a user is logged in, and an app key header every time. Later calls load the url plainly.
 * Link navigation inside the page is decided by the listener.
 */
package cn.dordator.news.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class LsCompatibleWebView extends WebView {

	private EventListener eventListener;
	private boolean firstLoad=true;

	public LsCompatibleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initSettings();
	}

	public LsCompatibleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initSettings();
	}

	public LsCompatibleWebView(Context context) {
		super(context);
		this.initSettings();
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	private void initSettings() {
		// The custom client routes page-finished, error and link events to eventListener.
		this.setWebViewClient(new LsWebViewClient());
		super.setWebChromeClient(new WebChromeClient() {

		});

		// 滚动条样式
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings ws = this.getSettings();
        // 启用支持javascript
        ws.setJavaScriptEnabled(true); 
		ws.setAllowFileAccess(true);
		ws.setSupportZoom(false);

		ws.setUserAgentString(HttpUtils.getUserAgent());
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	@Override
	public void loadUrl(String url) {
		// only the first load carries the auth headers
		if(firstLoad){
			Map<String, String> headers = new HashMap<String, String>();
			if(UserManager.isLoggedIn()){
				headers.put("X-Wan-Access-Token",UserManager.getTokenString());
			}
			headers.put("X-Wan-App-Key","YOUR_APP_KEY");
			super.loadUrl(url,headers);
		}else
			super.loadUrl(url);
		// The flag is cleared after the first call, so loading again on the same instance never
		// resends the headers.
		firstLoad=false;
	}

	/**
	 * 监听事件
	 * 
	 */
	public interface EventListener {
		
		public boolean shouldOverrideUrl(WebView view, String url);
		
		public void onPageFinished(WebView view, String url);

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl);
	}

	class LsWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Redraws the view once a page has finished, before notifying the listener.
			LsCompatibleWebView.this.invalidate();
			if (eventListener != null) {
				eventListener.onPageFinished(view, url);
			}
		}



		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Every load error is logged as a warning, whether or not a listener is set.
			Log.w("WEBVIEW_ERROR", errorCode + ":" + description);
			if (eventListener != null) {
				eventListener.onReceivedError(view, errorCode, description,
						failingUrl);
			}

		}



		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Without a listener this returns true, so the WebView does not follow tapped links
			// itself; with one, the listener's answer decides.
			return eventListener != null ? eventListener.shouldOverrideUrl(view,
					url) : true;
		}

	}

}
