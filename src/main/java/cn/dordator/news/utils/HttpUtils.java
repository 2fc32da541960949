/*
 * Builds HttpURLConnection objects for the API and adds headers to them. openConnection2 turns an
 * API name into a full URL unless it is already absolute. It then opens the connection with a
 * 30-second connect timeout and the given method, and adds the User-Agent. Callers add the token
 * header through addUserToken or addAccessTokenHeader, and the key header through setAppKeyHeader,
 * on the returned object before it is used. The User-Agent string is built from package, OS,
 * device and display data and cached in a static field for later calls.
 */
package cn.dordator.news.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.common.URLs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.kymjs.kjframe.utils.StringUtils;

public class HttpUtils {

	/**
	 * Cached User-Agent. It stays empty until getUserAgent succeeds, so a failed package lookup is
	 * tried again on the next call.
	 */
	private static String userAgent;

	public static void setAppKeyHeader(HttpURLConnection connection) {
		connection.setRequestProperty("X-Wan-App-Key", "YOUR_APP_KEY");
	}

	public static HttpURLConnection openConnection2(String method, String api,
			String... pathParams) throws IOException {
		HttpURLConnection connection = null;
		// Absolute http and https URLs are used as given. Anything else is treated as an API name
		// and expanded by URLs.buildApiUrl, passing pathParams only when there are any.
		if (api.startsWith("http://") || api.startsWith("https://")) {
			// do nothing
		} else {
			if (pathParams.length == 0) {
				api = URLs.buildApiUrl(api);
			} else {
				api = URLs.buildApiUrl(api, pathParams);
			}
		}
		try {
			URL url = new URL(api);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30 * 1000);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			// A malformed URL yields null rather than an exception, so callers must null-check the
			// result.
			return null;
		}
		// setRequestMethod throws ProtocolException, an IOException, for a method that
		// HttpURLConnection does not accept.
		connection.setRequestMethod(method);
		addUserAgent(connection);
		return connection;
	}

	public static void addUserToken(HttpURLConnection connection) {
		// With no current token the request carries no access-token header.
		UserToken currentToken = UserToken.getCurrentToken();
		if (currentToken != null) {
			HttpUtils.addAccessTokenHeader(connection, currentToken);
		}
	}

	/**
	 * 为http请求添加useragent用于统计
	 * 
	 * @param connection
	 */
	public static void addUserAgent(HttpURLConnection connection) {
		String userAgent = getUserAgent();
		// Skipped when getUserAgent returned an empty string after a failed package lookup.
		if (!TextUtils.isEmpty(userAgent)) {
			connection.addRequestProperty("User-Agent", userAgent);
		}
	}

	/**
	 * 为http请求添加token header
	 * 
	 * @param connection
	 * @param userToken
	 */
	public static void addAccessTokenHeader(HttpURLConnection connection,
			UserToken userToken) {
		// The header value is whatever UserToken.toString produces.
		connection.addRequestProperty("X-Wan-Access-Token",
				userToken.toString());
	}

	/**
	 * 生成UA Generated user-agent:
	 * AppName/PkgName/AppVersion_AppVersionCode
	 * /Android(AndroidVersion|SDKVersion|Model)
	 * /DeviceId(DeviceId|AndroidId)/ScreenWidthxScreenHeight@Dpi
	 */
	public static String getUserAgent() {
		// The string is built only while the cache is empty; after that the cached value is
		// returned unchanged.
		if (StringUtils.isEmpty(userAgent)) {
			StringBuilder ua = new StringBuilder();
			AppContext context = AppContext.getInstance();
			PackageInfo packageInfo = null;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			String imei = "";
			String androidId = "";
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// Returns an empty string without caching it, so the next call tries the lookup
				// again.
				return "";
			}

			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			// imei takes the same AppContext.deviceId value that is also appended before the
			// parentheses below.
			imei = AppContext.deviceId;
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// For example, a 1080 by 1920 display at 480 dpi gives the last segment 1080x1920@480.
			String resolution = displayMetrics.widthPixels + "x"
					+ displayMetrics.heightPixels + "@"
					+ displayMetrics.densityDpi;
			ua.append(context.getAppName()).append(
					"/" + context.getPackageName());
			ua.append("/" + packageInfo.versionName + "_"
					+ packageInfo.versionCode);
			ua.append("/" + "Android(" + Build.VERSION.RELEASE + "|"
					+ Build.VERSION.SDK_INT + "|"
					+ Build.MODEL + ")");
			ua.append("/" + AppContext.deviceId + "(" + imei + "|" + androidId
					+ ")");
			ua.append("/" + resolution);
			userAgent = ua.toString();
		}
		return userAgent;
	}

}
