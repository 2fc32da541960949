package cn.dordator.news.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.dordator.news.AppContext;

import com.androidquery.AQuery;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 应用公共助手：页面跳转、后台服务命令、主线程/后台线程任务、AQuery 创建和桌面快捷方式。
 * 页面以 lsapp://cn.dordator.news/&lt;page&gt;?&lt;query&gt; 的 VIEW 意图打开，由清单里的 intent-filter 找到对应的 Activity。
 */
public final class Q {
	private static final String TAG = "LSAPP-Q";

	private static final String APP_SCHEMA = "lsapp";
	/** 后台服务命令的 action，DaemonService 只处理这个 action 的意图 */
	private static final String ACTION_SERVICE_COMMAND = "cn.dordator.cmd.service";
	/** 应用内事件广播的 action */
	private static final String ACTION_EVENT = "cn.dordator.event";

	private static ExecutorService serialExecutor;
	private static ExecutorService executor;

	private Q() {
	}

	/**
	 * 页面地址，例如 buildUri("news", "id=12") 得到 lsapp://cn.dordator.news/news?id=12；query 为空时不带问号。
	 */
	public static Uri buildUri(String page, String query) {
		String uri = APP_SCHEMA + "://" + AppContext.appHost + "/" + page;
		if (!TextUtils.isEmpty(query))
			uri += "?" + query;
		return Uri.parse(uri);
	}

	public static void openPage(Context ctx, String page, String query) {
		openUri(ctx, buildUri(page, query), null);
	}

	public static void openPage(Context ctx, String page, String query, Bundle extras) {
		openUri(ctx, buildUri(page, query), extras);
	}

	/**
	 * 以 VIEW 意图打开地址，extras 作为意图的附加数据；ctx 不是 Activity 时加 FLAG_ACTIVITY_NEW_TASK。
	 */
	public static void openUri(Context ctx, Uri uri, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (extras != null)
			intent.putExtras(extras);
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * ".ui.HelpActivity" 相对于 cn.dordator.news 包，其它的是完整类名。
	 */
	public static ComponentName getComponent(String className) {
		if (className.startsWith("."))
			className = AppContext.appHost + className;
		return new ComponentName(AppContext.appHost, className);
	}

	/**
	 * 后台服务命令的意图，例如 buildIntent("daemon", "spm", "spm=x", null) 的数据是
	 * lsapp://cn.dordator.news/daemon/spm?spm=x，包名限定为本应用。
	 */
	public static Intent buildIntent(String service, String command, String query, Bundle extras) {
		Intent intent = new Intent(ACTION_SERVICE_COMMAND, buildUri(service + "/" + command, query));
		intent.setPackage(AppContext.appHost);
		if (extras != null)
			intent.putExtras(extras);
		return intent;
	}

	public static void runCommand(Context ctx, String service, String command) {
		runCommand(ctx, service, command, null);
	}

	/**
	 * 启动后台服务执行命令。服务启动失败时只记日志。
	 */
	public static void runCommand(Context ctx, String service, String command, String query) {
		try {
			ctx.startService(buildIntent(service, command, query, null));
		} catch (RuntimeException e) {
			Log.w(TAG, "service " + service + "/" + command + " not started", e);
		}
	}

	/**
	 * 发送应用内事件广播，意图数据为 lsapp://cn.dordator.news/&lt;name&gt;，只发给本应用。
	 */
	public static void sendBroadcast(Context ctx, String name) {
		Intent intent = new Intent(ACTION_EVENT, buildUri(name, null));
		intent.setPackage(AppContext.appHost);
		ctx.sendBroadcast(intent);
	}

	public static AQuery createQuery(Activity activity) {
		return new AQuery(activity);
	}

	public static AQuery createQuery(Context ctx) {
		return new AQuery(ctx);
	}

	public static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static void postDelayed(Runnable task, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
	}

	public static Future<?> execute(Runnable task) {
		return execute(task, false);
	}

	/**
	 * 在后台线程执行。inOrder 为 true 时进入一个单线程队列，按提交顺序逐个执行；否则交给线程池立即执行。
	 */
	public static synchronized Future<?> execute(Runnable task, boolean inOrder) {
		if (inOrder) {
			if (serialExecutor == null)
				serialExecutor = Executors.newSingleThreadExecutor();
			return serialExecutor.submit(task);
		}
		if (executor == null)
			executor = Executors.newCachedThreadPool();
		return executor.submit(task);
	}

	public static boolean isMainThread(Thread thread) {
		return thread == Looper.getMainLooper().getThread();
	}

	/**
	 * 按路径取 Map 中的值，路径以点分隔，列表用下标，例如 "urls.0.result"。
	 * 路径不存在或值不是 type 类型时返回 null。
	 */
	public static <T> T getValue(Map<String, ?> map, String path, Class<T> type) {
		Object value = map;
		for (String key : path.split("\\.")) {
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get(key);
			} else if (value instanceof List && key.matches("\\d+") && Integer.parseInt(key) < ((List<?>) value).size()) {
				value = ((List<?>) value).get(Integer.parseInt(key));
			} else {
				return null;
			}
		}
		return type.isInstance(value) ? type.cast(value) : null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object value) {
		return (T) value;
	}

	/**
	 * 对列表中每一项调用无参方法 getter，结果组成 type 类型的数组。
	 */
	@SuppressWarnings("unchecked")
	public static <T, E> E[] collect(List<T> list, String getter, Class<E> type) {
		E[] values = (E[]) Array.newInstance(type, list.size());
		try {
			for (int i = 0; i < values.length; i++) {
				T item = list.get(i);
				values[i] = type.cast(item.getClass().getMethod(getter).invoke(item));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(getter, e);
		}
		return values;
	}

	/**
	 * 取列表中每个 Map 的 key 对应的值，例如 pluck(rows, "id") 得到各行的 id。
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> pluck(List<? extends Map<String, ?>> list, String key) {
		ArrayList<T> values = new ArrayList<T>(list.size());
		for (Map<String, ?> item : list)
			values.add((T) item.get(key));
		return values;
	}

	/**
	 * 桌面快捷方式，点击时以 MAIN/LAUNCHER 打开 component。
	 */
	public static void addShortcut(Activity activity, int iconRes, ComponentName component) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent(component));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, iconRes));
		activity.sendBroadcast(shortcut);
	}

	public static void removeShortcut(Activity activity, ComponentName component) {
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent(component));
		activity.sendBroadcast(shortcut);
	}

	private static Intent launcherIntent(ComponentName component) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(component);
		return intent;
	}
}
