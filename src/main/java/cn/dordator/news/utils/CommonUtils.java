package cn.dordator.news.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Common Utility Methods
 */

@SuppressLint("NewApi")
public class CommonUtils {
	/**
	 * Returns whether or not there is an active Internet connection, and if
	 * not, shows a toast
	 * 
	 * @param context
	 * @return whether the connection is available
	 */
	public static boolean isNetworkAvailableWithToast(Context context) {
		// Check whether there is an active network
		NetworkInfo activeNetwork = getActiveNetworkInfo2(context);
		// The toast is shown both when there is no active network and when it reports unavailable,
		// throttled by ToastUtils.
		boolean isAvailable = false;
		if (null != activeNetwork) {
			// Check for an active network connection
			isAvailable = activeNetwork.isAvailable();
			if (!isAvailable) {
				ToastUtils.showToastThrottled(context, "当前无可用网络");
			}
		} else {
			ToastUtils.showToastThrottled(context, "当前无可用网络");
		}

		return isAvailable;
	}

	/**
	 * Same check as isNetworkAvailableWithToast, but it never shows a toast.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Check whether there is an active network
		NetworkInfo activeNetwork = getActiveNetworkInfo2(context);
		boolean isAvailable = false;
		if (null != activeNetwork) {
			// Check for an active network connection
			isAvailable = activeNetwork.isAvailable();
		}

		return isAvailable;
	}

	/**
	 * Returns whether or not WIFI is connected
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		// Check whether there is an active network
		NetworkInfo activeNetwork = getActiveNetworkInfo2(context);
		boolean isConnected = false;
		if (null != activeNetwork) {
			// Compares only the type of the active network and does not consult isConnected().
			isConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return isConnected;
	}

	/**
	 * Returns whether or not mobile data is connected
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isMobileConnected(Context context) {
		// Check whether there is an active network
		NetworkInfo activeNetwork = getActiveNetworkInfo2(context);
		boolean isConnected = false;
		if (null != activeNetwork) {
			isConnected = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		return isConnected;
	}

	/**
	 * Returns the currently active network, or null if there is none
	 */
	public static NetworkInfo getActiveNetworkInfo2(Context context) {
			// Throws NullPointerException if context is null. Returns null when the device has no
			// active network.
			return ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
	}

	/**
	 * Returns whether or not the external storage is mounted
	 * 
	 * @return
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}
