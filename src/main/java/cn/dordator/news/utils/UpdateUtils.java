/*
 * Provides the app's update check and its shared HTTP request helpers. checkUpdate fetches version
 * info, and handleVersionInfo caches it and decides whether to show the update dialog. Choosing to
 * update goes through performUpdate, which may ask for confirmation on a non-WiFi network, and
 * then startDownloadService hands the link and version to DownloadService. Cancelling the dialog
 * stores a timestamp under UPDATE_TIME_KEY, and handleVersionInfo reads it back to limit how often
 * the prompt appears; handleVersionInfoWithoutThrottle ignores that timestamp.
 */
package cn.dordator.news.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import cn.dordator.news.AppConfig;
import cn.dordator.news.AppContext;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.services.DownloadService;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.dialog.UpdateDialogBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.Request;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.SystemTool;

public class UpdateUtils {
	public static void checkUpdate(final Activity activity) {
		// Requests the version info with method code 0, without a token and with no parameters.
		sendRequest("common/appversion", null, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);

						try {
							JSONObject params = new JSONObject(t);
							int code = params.getInt("code");
							// A non-zero code resets the cached version to "0" instead of handling
							// data, so no dialog is shown on this path.
							if (code == 0) {

								JSONObject responseData = params
										.optJSONObject("data");
								// 缓存更新包信息
								handleVersionInfo(responseData, activity);
							} else {
								PreferenceHelper
										.write(AppContext
												.getInstance(),
												AppConfig.APK_DOWNLOAD_VERSION_KEY,
												AppConfig.APK_DOWNLOAD_VERSION_KEY,
												"0");
							}
						} catch (JSONException e) {
							// A malformed response is only logged, so the check ends silently.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
					}
				});
	}

	/**
	 * 缓存版本号并判断是否更新
	 * 
	 * @param data
	 */
	public static void handleVersionInfo(JSONObject data,
			final Activity activity) {
		// 缓存更新包信息
		PreferenceHelper.write(AppContext.getInstance(),
				AppConfig.UPDATE_JSON_KEY, AppConfig.UPDATE_JSON_KEY,
				data.toString());

		// The data object must be non-null, because it was already dereferenced by toString above.
		final String version = data.optString("version");
		final String sourceLink = data.optString("source_link");
		final String desc = data.optString("desc");
		// When auto_update is true the dialog appears even if the user cancelled it earlier today.
		boolean isAotuUpdate = data.optBoolean("auto_update");
		// 缓存版本号
		PreferenceHelper.write(AppContext.getInstance(),
				AppConfig.APK_DOWNLOAD_VERSION_KEY,
				AppConfig.APK_DOWNLOAD_VERSION_KEY, version);

		// 强制更新时总是提示；否则仅在上次取消提示的时间早于今天时才提示更新
		if ((!DateUtils.isNotBeforeToday(PreferenceHelper
				.readLong(AppContext.getInstance(), AppConfig.UPDATE_TIME_KEY,AppConfig.UPDATE_TIME_KEY, 0L)) || isAotuUpdate)
				&& !isServiceRunning(activity, "cn.dordator.news.services.DownloadService")
				&& (Integer.parseInt(version) > getVersionCode(activity)))
			showUpdateDialog(sourceLink, desc, version, isAotuUpdate, activity);

	}

	/**
	 * 更新无时间限制
	 * 
	 * @param data
	 * @param activity
	 */
	public static void handleVersionInfoWithoutThrottle(JSONObject data,
			final Activity activity) {
		PreferenceHelper.write(AppContext.getInstance(),
				AppConfig.UPDATE_JSON_KEY, AppConfig.UPDATE_JSON_KEY,
				data.toString());
		// Same steps as handleVersionInfo, except that the cancel timestamp is neither read nor
		// checked.
		final String version = data.optString("version");
		final String sourceLink = data.optString("source_link");
		final String desc = data.optString("desc");
		boolean isAotuUpdate = data.optBoolean("auto_update");

		// The running-service check comes first, so the version is parsed only when no download is
		// in progress. For example, server version "12" against installed code 11 shows the
		// dialog, while "11" does not.
		if (!isServiceRunning(activity, "cn.dordator.news.services.DownloadService")
				&& Integer.parseInt(version) > getVersionCode(activity))
			showUpdateDialog(sourceLink, desc, version, isAotuUpdate, activity);
	}

	private static void showUpdateDialog(final String sourceLink,
			final String desc, final String version,
			final boolean isAotuUpdate, final Activity activity) {
		UpdateDialogBuilder.getInstance(activity, isAotuUpdate).setContent(desc)
				.setUpdateClickListener(new UpdateDialogBuilder.UpdateClickListener() {
					@Override
					public void onSure() {
						 performUpdate(activity, sourceLink,
								 version, desc, isAotuUpdate);
					}

					@Override
					public void onCancel() {
						// This timestamp is what handleVersionInfo later reads to suppress the
						// prompt for the rest of the day.
						PreferenceHelper.write(AppContext.getInstance(),
								AppConfig.UPDATE_TIME_KEY,
								AppConfig.UPDATE_TIME_KEY,
								DateUtils.currentMillis());
					}
				}).show();
	}

	public static void performUpdate(final Activity activity,
									 final String sourceLink, final String version, String desc,
									 boolean isAotuUpdate) {
		// Without a connection, only a throttled toast is shown and nothing is downloaded.
		if (SystemTool.checkNet(activity)) {
			if (!SystemTool.isWiFi(activity)) {
				// On a non-WiFi network, the download starts only after the user taps the continue
				// button; the cancel button has no listener.
				NiftyDialogBuilder.showTwoButtonDialog(activity,
						"您当前处于非WIFI网络环境,下载会消耗一定流量,可能产生一定费用,是否继续?", "取消", null,
						"继续下载", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startDownloadService(activity, sourceLink, version);
							}
						});
			} else {
				startDownloadService(activity, sourceLink, version);
			}
		} else {
			ToastUtils.showToastThrottled(activity, "当前网络已断开,请确认网络是否连接");
		}
	}

	/**
	 * Caches the link under UPDATE_LINK_KEY, then starts DownloadService through the application
	 * context with the URL and version as extras.
	 */
	private static void startDownloadService(Context context,
			String sourceLink, String version) {
		// 缓存更新更新包地址
		PreferenceHelper.write(AppContext.getInstance(),
				AppConfig.UPDATE_LINK_KEY, AppConfig.UPDATE_LINK_KEY,
				sourceLink);
		// 请求版本更新
		Intent intent = new Intent(context.getApplicationContext(),
				DownloadService.class);
		intent.putExtra("APK_DOWNLOAD_URL", sourceLink);
		intent.putExtra("APK_DOWNLOAD_VERSION",
				version);
		context.startService(intent);
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails, in which case any
	 * positive server version counts as newer.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * The three senders differ only in the method code passed to doRequest: 0 here, 1 for
	 * sendPostRequest and 3 for sendRequestMode3.
	 */
	public static Request<byte[]> sendRequest(String apiPath,
			Map<String, Object> params, boolean withToken,
			HttpCallBack callBack, String... pathParts) {
		return doRequest(apiPath, getParamType(withToken), params,
				0, callBack, pathParts);
	}

	public static Request<byte[]> sendPostRequest(String apiPath,
			Map<String, Object> params, boolean withToken,
			HttpCallBack callBack, String... pathParts) {
		return doRequest(apiPath, getParamType(withToken), params,
				1, callBack, pathParts);
	}

	public static Request<byte[]> sendRequestMode3(String apiPath,
			Map<String, Object> params, boolean withToken,
			HttpCallBack callBack, String... pathParts) {
		return doRequest(apiPath, getParamType(withToken), params,
				3, callBack, pathParts);
	}

	/**
	 * 获取请求参数类型
	 * 
	 * @param withToken
	 *            是否需要包含token数据
	 * @return
	 */
	public static HttpParamsFactory.HttpParamType getParamType(boolean withToken) {
		// Defaults to SIMPLE and switches to WITHTOKEN only when a token is requested.
		HttpParamsFactory.HttpParamType paramType = HttpParamsFactory.HttpParamType.SIMPLE;
		if (withToken)
			paramType = HttpParamsFactory.HttpParamType.WITHTOKEN;
		return paramType;
	}

	public static Request<byte[]> doRequest(String apiPath,
			HttpParamsFactory.HttpParamType paramType, Map<String, Object> params, int method,
			HttpCallBack callBack, String... pathParts) {
		// The URL comes from apiPath plus any pathParts, and every request uses the SIMPLE client
		// from KJHTTPFactory.
		String url = URLs.buildApiUrl(apiPath, pathParts);
		return DataManage.request(url, paramType, KJHTTPFactory
				.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), params, method, callBack);
	}
	

	public static boolean isServiceRunning(Context context, String serviceName) {  
	    boolean isRunning = false;  
	    ActivityManager activityManager = (ActivityManager) context  
	            .getSystemService(Context.ACTIVITY_SERVICE);  
	    // Asks for up to 1000 running services, so a service beyond that limit would not be found.
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager  
	            .getRunningServices(1000);  
	    // An empty list means the named service is not running.
	    if (!(serviceList.size() > 0)) {  
	        return false;  
	    }  
	  
	    for (int i = 0; i < serviceList.size(); i++) {  
	        // Matches on the exact fully qualified class name, such as the DownloadService name
	        // used by the update checks.
	        if (serviceList.get(i).service.getClassName().toString().equals(serviceName)) {  
	            isRunning = true;  
	            break;  
	        }  
	    }  
	    return isRunning;  
	}

}
