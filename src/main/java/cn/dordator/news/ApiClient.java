/*
 * Builds the request metadata for the app's HTTP calls and offers a blocking link shortener. The
 * session cookie is cached in a static field and persisted through AppContext properties. The
 * User-Agent string is built lazily once. applyRequestParams configures an AjaxCallback's method,
 * body or query string, headers and timeout from a loosely typed params object.
 * shortenUrlWithRedirect can wrap a link in the site's redirect page and calls the Weibo short-URL
 * endpoint, falling back to the long link on any failure.
 */
package cn.dordator.news;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.dordator.news.common.Q;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;

import java.io.Closeable;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class ApiClient
{
	/**
	 * An empty or null value means getCookie must reload the persisted "cookie" property on its
	 * next call.
	 */
	private static String cookie;
	private static String userAgent;

	private static AppContext appContext = AppContext.instance;

	public static void clearCookie()
	{
		cookie = "";
		AppContext.setProperty("cookie", cookie);
		try {
			// CookieSyncManager.getInstance throws IllegalStateException until createInstance has
			// run, which AppStart does only 3 s after launch; before that, the WebView cookies
			// stay and the exception is just printed.
			if (CookieSyncManager.getInstance() != null) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public static String getCookie()
	{
		if ((cookie == null) || (cookie == "")) {
			cookie = AppContext.getProperty("cookie");
		}
		return cookie;
	}

	public static void setCookie(String value)
	{
		cookie = value;
		AppContext.setProperty("cookie", value);
	}

	public static String getUserAgent()
	{
		// Built once per process, so later changes of network type or screen size are not
		// reflected; the result looks like
		// name/host/version_code/Android(release|sdk|model)/net(operator|subtype)/1080x1920@480.
		if ((userAgent == null) || (userAgent == "")) {
			String str = AppContext.displayMetrics.widthPixels
					+ "x"
					+ AppContext.displayMetrics.heightPixels + "@"
					+ AppContext.displayMetrics.densityDpi;
			StringBuilder uaSb = new StringBuilder(AppContext.userAgentName);
			uaSb.append("/" + AppContext.appHost);
			uaSb.append("/"
					+ appContext.getPackageInfo().versionName
					+ "_" + appContext.getPackageInfo().versionCode);
			uaSb.append("/Android(" + Build.VERSION.RELEASE + "|"
					+ Build.VERSION.SDK_INT + "|" + Build.MODEL + ")");
			uaSb.append("/" + appContext.getNetworkType() + "("
					+ AppContext.networkOperator + "|" + AppContext.networkSubtype + ")");
			uaSb.append("/" + str);
			userAgent = uaSb.toString();
		}
		
		return userAgent;
	}

	public static String shortenUrl(String url, boolean doShorten) {
		// Always goes through the redirect wrapper.
		return shortenUrlWithRedirect(url, doShorten, true);
	}

	// Optionally wraps the link in the site's redirect page, then asks Weibo for a short link
	public static String shortenUrlWithRedirect(String url, boolean doShorten, boolean shouldRedirect)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		if (shouldRedirect) {
			url = "http://m.newsportal.example/news_links?url=" + URLEncoder.encode(url);
		}
		// This is the fallback result: it is returned unchanged when doShorten is false, when the
		// request fails or is not HTTP 200, or when the response is not marked successful.
		String shortUrl = url;
		String urlStr = "https://api.weibo.com/2/short_url/shorten.json?source=YOUR_WEIBO_APP_KEY&url_long=" + URLEncoder.encode(url);

		if (doShorten)
			try {
				URL urlEntity=new URL(urlStr);
				conn = (HttpURLConnection)urlEntity.openConnection();
				// The call is synchronous with two-minute connect and read timeouts, so a caller
				// can block for several minutes.
				conn.setConnectTimeout(120000);
				conn.setReadTimeout(120000);
				conn.setRequestMethod("GET");
				conn.connect();
				int responseCode=conn.getResponseCode();
				if (responseCode== HttpURLConnection.HTTP_OK) {
					is =conn.getInputStream();
					Map<String,Object> result = AppContext.jsonMapper.readValue(is,Map.class);
					// shortUrl is replaced only when the value read for "urls.0.result" is Boolean
					// true; null or false keeps the long link.
					Boolean success = Q.getValue(result,"urls.0.result",Boolean.class);
					if (success!=null && success) {
						shortUrl = (String)Q.getValue(result,"urls.0.url_short",String.class);
					}
				}
			} catch (Exception localObject3)
            {
                localObject3.printStackTrace();
			}
			finally {
				// Runs on success and on failure; the stream may still be null if the request
				// never got a 200.
				AQUtility.close((Closeable) is);
				if (conn != null) {
					conn.disconnect();
				}
			}
		return shortUrl;
	}

	/**
	 * The request type decides the method. null or a String gives GET, and the String is appended
	 * to the URL. Anything else gives POST. A Map holding "%entity" is replaced by that value, so
	 * {"%entity":"a=1"} posts the raw body "a=1&map_api=baidu&city=…".
	 */
	public static void applyRequestParams(AjaxCallback callback, Object reqParams)
	{
		boolean isJsonEntityPost = false;
		String entityString = null;
		Map paramsMap = null;
		if ((reqParams == null) || ((reqParams instanceof String))) {
			callback.method(Constants.METHOD_GET);
		} else {
			callback.method(Constants.METHOD_POST);
			isJsonEntityPost = true;
			if ((reqParams instanceof Map)) {
				Map paramsMap2 = (Map)reqParams;
				// The map is swapped out, so its other keys are dropped and do not reach the
				// request.
				if (paramsMap2.containsKey("%entity")) {
					reqParams = paramsMap2.get("%entity");
				}
			}
		}

		if ((reqParams != null) && ((reqParams instanceof String))) {
			entityString = (String)Q.cast(reqParams);
		}

		// A POST object that is neither a String nor a Map leaves both fields null, and no body is
		// set.
		if ((reqParams != null) && ((reqParams instanceof Map))) {
			paramsMap = (Map)Q.cast(reqParams);
		}

		// Only POST requests carry the map provider and the current city
		if (isJsonEntityPost) {
			if (paramsMap != null) {
				// For maps, map_api is overwritten unconditionally, while for a string body it is
				// added only when absent; city is added only when absent in both cases.
				paramsMap.put("map_api", "baidu");
			}
			else if ((!TextUtils.isEmpty(entityString)) && (entityString.indexOf("map_api=") < 0)) {
				entityString = entityString + "&map_api=baidu";
			}

			String city = AppContext.getCity(true);

			if (!TextUtils.isEmpty(city)) {
				// A map that already has "city" falls to the else branch, where entityString is
				// null, so nothing is added.
				if ((paramsMap != null) && (!paramsMap.containsKey("city")))
					paramsMap.put("city", city);
				else if ((!TextUtils.isEmpty(entityString)) && (entityString.indexOf("city=") < 0))
					entityString = entityString + "&city=" + city;
			}
		}
		
		if (isJsonEntityPost) {
			if (paramsMap != null) {
				callback.params(paramsMap);
			} else if (entityString != null)
				try {
					// A string POST body is sent as a UTF-8 StringEntity under the "%entity" param
					// key.
					StringEntity reqEntity = new StringEntity(entityString, "UTF-8");
					callback.param("%entity", reqEntity);
				} catch (UnsupportedEncodingException localException) {
					localException.printStackTrace();
				}
		}
		else if (entityString != null) {
			callback.url(callback.getUrl() + (callback.getUrl().indexOf('?') < 0 ? "?" : "&") + entityString);
		}

		callback.header("Accept", "application/json, text/plain");
		callback.header("Accept-Encoding", "gzip");
		callback.header("Accept-Charset", "utf-8");
		callback.header("Connection", "Keep-Alive");
		callback.header("User-Agent", getUserAgent());
		callback.header("App-Key", AppConfig.APP_KEY);
		// 15 s for API calls, unlike the 120 s used by the shortener.
		callback.timeout(15000);
		String cookie = getCookie();
		// The Cookie header is sent only when a non-empty cookie is cached or persisted.
		if (!TextUtils.isEmpty(cookie))
			callback.header("Cookie", cookie);
	}
}
