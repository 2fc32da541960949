/*
 * Static helpers shared by the app's screens and services. Pages, service commands and in-app
 * events are all addressed by URIs that buildUri makes from APP_SCHEMA and the app host. So the
 * receiver filter in registerReceiver and the path parsing in getEventCode must agree with that
 * layout. Background work goes to three executors held in static fields and created on first use,
 * while main-thread work is posted to the main looper. The reflection helpers let ajax and
 * scheduleMethod call handler methods by name, so those methods must keep exactly the parameter
 * types passed in.
 */
package cn.dordator.news.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Result;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.apkupdate.download.ApkDownloader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 应用公共助手：页面跳转、后台服务命令、主线程/后台线程任务、AQuery 创建和桌面快捷方式。
 * 页面以 lsapp://cn.dordator.news/&lt;page&gt;?&lt;query&gt; 的 VIEW 意图打开，由清单里的 intent-filter 找到对应的 Activity。
 */
public final class Q {
	private static final String TAG = "LSAPP-Q";

	/**
	 * Shared by buildUri, openApp and the receiver filter, so changing it changes every page,
	 * command and event address at once.
	 */
	private static final String APP_SCHEMA = "lsapp";
	/** 后台服务命令的 action，DaemonService 只处理这个 action 的意图 */
	private static final String ACTION_SERVICE_COMMAND = "cn.dordator.cmd.service";
	/** 应用内事件广播的 action */
	private static final String ACTION_EVENT = "cn.dordator.event";

	/**
	 * Created on the first ordered submit and never replaced afterwards, so all ordered tasks
	 * share one worker thread.
	 */
	private static ExecutorService serialExecutor;
	/**
	 * Cached pool for unordered tasks: idle threads are reused, and a new thread is created when
	 * all are busy.
	 */
	private static ExecutorService executor;
	/**
	 * A single worker runs every periodic task, so one long-running task delays all other
	 * scheduled tasks.
	 */
	private static ScheduledExecutorService scheduler;
	/** 事件名到接收者登记时给的事件码，例如 login_success -> 257 */
	private static final Map<String, Integer> eventCodes = new HashMap<String, Integer>();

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
		// Starting an activity from a non-Activity context, such as a service or the application,
		// requires a new task.
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * 以地址 lsapp://cn.dordator.&lt;app&gt;/ 作为 uri 打开掌上万家（cn.dordator.lbs）的 AppStart，不论 app 是哪个，
	 * 例如 openApp(ctx, "lbs", null)；query 为空时地址不带问号。
	 */
	public static void openApp(Context ctx, String app, String query) {
		// With an empty query the address ends in "/". Otherwise "/?" plus the raw query is
		// appended, without encoding.
		openApp(ctx, Uri.parse(APP_SCHEMA + "://cn.dordator." + app + "/" + (TextUtils.isEmpty(query) ? "" : "?" + query)));
	}

	/**
	 * 以附加数据 uri 打开掌上万家（cn.dordator.lbs）的 AppStart；没有安装时提示安装。
	 */
	public static void openApp(Context ctx, Uri u) {
		Intent iLBS = new Intent();
		// CLEAR_TASK only takes effect together with NEW_TASK: the target's existing task is
		// cleared before the activity starts.
		iLBS.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		iLBS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The address travels only as the "uri" extra; this intent carries no data.
		iLBS.putExtra("uri", u);
		iLBS.setComponent(new ComponentName("cn.dordator.lbs",
				"cn.dordator.lbs.AppStart"));
		// If the component is absent, startActivity throws ActivityNotFoundException. Any
		// exception here leads to the install prompt instead of a crash.
		try {
			ctx.startActivity(iLBS);
		} catch (Exception e) {
			AlertDialog.Builder b = UIHelper.createDialogBuilder(ctx);
			b.setTitle("此功能需要安装掌上万家");
			b.setMessage("主要功能：\n·同城消费商家、随时随地查地址、看点评\n·随时随地畅享海量本地优惠券\n·加入会员卡商家会员，享专属折扣\n·查公交、火车、长途，便民出行查询\n·吃喝玩乐购，尽在“掌”握");
			b.setPositiveButton("安装", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApkDownloader.download(AppContext.instance, "", "掌上万家", "http://m.newsportal.example/lbs.channel.Android_Market.apk", null);
				}
			});
			b.setNegativeButton("取消", null);
			// The prompt is shown through an AQuery built from the same ctx.
			createQuery(ctx).show(b.create());
		}
	}

	/**
	 * ".ui.HelpActivity" 相对于 cn.dordator.news 包，其它的是完整类名。
	 */
	public static ComponentName getComponent(String className) {
		// For example, ".ui.HelpActivity" becomes "<appHost>.ui.HelpActivity". The package part is
		// always appHost, so only this app's activities can be named.
		if (className.startsWith("."))
			className = AppContext.appHost + className;
		return new ComponentName(AppContext.appHost, className);
	}

	/**
	 * 以 intent 打开名为 className 的 Activity（名字规则同 getComponent）；ctx 不是 Activity 时加 FLAG_ACTIVITY_NEW_TASK。
	 */
	public static void startActivity(Context ctx, Intent intent, String className) {
		intent.setComponent(getComponent(className));
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * 后台服务命令的意图，例如 buildIntent("daemon", "spm", "spm=x", null) 的数据是
	 * lsapp://cn.dordator.news/daemon/spm?spm=x，包名限定为本应用。
	 */
	public static Intent buildIntent(String service, String command, String query, Bundle extras) {
		Intent intent = new Intent(ACTION_SERVICE_COMMAND, buildUri(service + "/" + command, query));
		// Setting the package makes the implicit service intent resolve only within this app,
		// which startService requires on newer platform levels.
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
			// A refused start or a missing permission surfaces as a RuntimeException. It is caught
			// here, so the caller continues and gets no signal beyond the log.
			ctx.startService(buildIntent(service, command, query, null));
		} catch (RuntimeException e) {
			Log.w(TAG, "service " + service + "/" + command + " not started", e);
		}
	}

	public static void sendBroadcast(Context ctx, String name) {
		sendBroadcast(ctx, name, null, null);
	}

	public static void sendBroadcast(Context ctx, String name, String query) {
		sendBroadcast(ctx, name, query, null);
	}

	/**
	 * 发送应用内事件广播，意图数据为 lsapp://cn.dordator.news/&lt;name&gt;?&lt;query&gt;，extras 作为附加数据，只发给本应用。
	 */
	public static void sendBroadcast(Context ctx, String name, String query, Bundle extras) {
		Intent intent = new Intent(ACTION_EVENT, buildUri(name, query));
		// Restricting the broadcast to the app package keeps it from reaching other apps.
		intent.setPackage(AppContext.appHost);
		if (extras != null)
			intent.putExtras(extras);
		ctx.sendBroadcast(intent);
	}

	/**
	 * 接收名为 name 的事件广播，并登记它的事件码，接收者用 getEventCode(intent.getData()) 区分收到的是哪个事件。
	 */
	public static void registerReceiver(Context ctx, int code, String name, BroadcastReceiver receiver) {
		synchronized (eventCodes) {
			// The code is stored before the receiver is registered, so an event that arrives at
			// once already maps to its code. The map is static, so registering the same name again
			// with another code replaces it for every receiver.
			eventCodes.put(name, code);
		}
		IntentFilter filter = new IntentFilter(ACTION_EVENT);
		filter.addDataScheme(APP_SCHEMA);
		filter.addDataAuthority(AppContext.appHost, null);
		// PATTERN_LITERAL means the path must equal "/" plus name exactly, so a broadcast whose
		// path is /name/x does not match.
		filter.addDataPath("/" + name, android.os.PatternMatcher.PATTERN_LITERAL);
		ctx.registerReceiver(receiver, filter);
	}

	/**
	 * 注销接收者；没有登记过的接收者忽略。
	 */
	public static void unregisterReceiver(Context ctx, BroadcastReceiver receiver) {
		try {
			// Unregistering an unknown receiver throws IllegalArgumentException. Catching it lets
			// lifecycle code unregister twice without crashing.
			ctx.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "receiver not registered", e);
		}
	}

	/**
	 * 事件广播地址对应的事件码，没有登记过的事件为 0。
	 */
	public static int getEventCode(Uri data) {
		// Only one leading slash is removed: path "/login" looks up "login". A null path looks up
		// "", which gives 0 unless "" was registered.
		String name = data.getPath() == null ? "" : data.getPath().replaceFirst("^/", "");
		synchronized (eventCodes) {
			Integer code = eventCodes.get(name);
			return code == null ? 0 : code;
		}
	}

	public static AQuery createQuery(Activity activity) {
		return new AQuery(activity);
	}

	public static AQuery createQuery(Context ctx) {
		return new AQuery(ctx);
	}

	/**
	 * 当前视图就是 view。AQuery 0.25.9 的构造器不设默认的请求选项，id(view) 设好它们，使 image(..) 可以直接调用。
	 */
	public static AQuery createQuery(View view) {
		return new AQuery(view).id(view);
	}

	/**
	 * 在 parent 中占满的布局参数。
	 */
	public static ViewGroup.LayoutParams createLayoutParams(android.widget.FrameLayout parent) {
		return new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * root 及其所有子孙中 type 类型的视图，按先序遍历的顺序。
	 */
	public static View[] findViews(View root, Class<?> type) {
		List<View> found = new ArrayList<View>();
		collectViews(root, type, found);
		return found.toArray(new View[found.size()]);
	}

	/**
	 * Depth-first pre-order: a matching group is added before its children, and the search
	 * descends into every group whether or not the group itself matches.
	 */
	private static void collectViews(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view))
			found.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collectViews(group.getChildAt(i), type, found);
		}
	}

	/**
	 * 调用接口：params 为空或字符串（查询串）时 GET，为 Map 时 POST（见 ApiClient.applyRequestParams）。
	 * 应答解析为 Result 后调用 handler 的 callback(String url, Result)；没有应答或解析不了时调用
	 * handler 的 failCallback(String url, AjaxStatus)；回调名为空时不回调，handler 为空时只发请求。
	 */
	public static AjaxCallback<String> ajax(AQuery aq, String url, Object params, final Object handler,
			final String callback, final String failCallback) {
		AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String body, AjaxStatus status) {
				// Both a missing body and a null parse result leave ret null, and any null ret
				// goes to failCallback.
				Result ret = body == null ? null : Result.parse(body);
				if (handler == null)
					return;
				// Handler methods are looked up by exact signature, (String, Result) or (String,
				// AjaxStatus). A handler without the named method makes invokeMethod throw
				// IllegalArgumentException inside the callback.
				if (ret != null && !TextUtils.isEmpty(callback))
					invokeMethod(null, handler, callback, new Class[] { String.class, Result.class }, new Object[] { url, ret });
				else if (ret == null && !TextUtils.isEmpty(failCallback))
					invokeMethod(null, handler, failCallback, new Class[] { String.class, AjaxStatus.class }, new Object[] { url, status });
			}
		};
		// The response is kept as a raw String so that Result.parse alone decides how it is
		// decoded.
		ajaxCallback.url(url).type(String.class);
		ApiClient.applyRequestParams(ajaxCallback, params);
		aq.ajax(ajaxCallback);
		// The returned callback gives the caller a handle on the request it started.
		return ajaxCallback;
	}

	/**
	 * 在 activity 的主线程执行；activity 为空时交给主线程队列。
	 */
	public static void runOnUiThread(Activity activity, Runnable task) {
		if (activity != null)
			activity.runOnUiThread(task);
		else
			post(task);
	}

	public static void post(Runnable task) {
		// Builds a new Handler on the main looper for each call. Tasks posted from any thread run
		// on the main thread in post order.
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
		// The class lock makes lazy creation race-free: two threads calling at first use cannot
		// create two executors.
		if (inOrder) {
			if (serialExecutor == null)
				serialExecutor = Executors.newSingleThreadExecutor();
			// Tasks share one thread: if A is submitted before B, B starts only after A returns.
			return serialExecutor.submit(task);
		}
		if (executor == null)
			executor = Executors.newCachedThreadPool();
		// Exceptions thrown by the task are captured in the returned Future and are not logged;
		// only get() reveals them.
		return executor.submit(task);
	}

	/**
	 * delay 毫秒后在后台线程开始，之后每隔 period 毫秒执行一次，直到 cancel。
	 */
	public static synchronized ScheduledFuture<?> schedule(Runnable task, long delay, long period) {
		if (scheduler == null)
			scheduler = Executors.newSingleThreadScheduledExecutor();
		// If one run throws, scheduleAtFixedRate suppresses all later runs. If a run takes longer
		// than period, the next run starts late rather than overlapping it.
		return scheduler.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * delay 毫秒后在主线程调用 target 上无参数的方法 method，之后每隔 period 毫秒一次，直到 cancel。
	 */
	public static ScheduledFuture<?> scheduleMethod(final Object target, final String method, long delay, long period) {
		return schedule(new Runnable() {
			public void run() {
				// The scheduler thread only posts the call, and the method runs on the main
				// thread. So a slow method delays UI work, not the scheduler.
				post(new Runnable() {
					public void run() {
						// With type null the method is looked up on target's runtime class, and
						// non-public declared methods are found as well.
						invokeMethod(null, target, method, new Class[0], new Object[0]);
					}
				});
			}
		}, delay, period);
	}

	public static void cancel(ScheduledFuture<?> future) {
		if (future != null)
			future.cancel(false);
	}

	public static boolean isMainThread(Thread thread) {
		// True only for the thread that owns the main looper.
		return thread == Looper.getMainLooper().getThread();
	}

	/**
	 * 按路径取 Map 中的值，路径以点分隔，列表用下标，例如 "urls.0.result"。
	 * 路径不存在或值不是 type 类型时返回 null。
	 */
	public static <T> T getValue(Map<String, ?> map, String path, Class<T> type) {
		Object value = map;
		// Trace for "urls.0.result": map.get("urls") yields a List, "0" is all digits and below
		// its size, so element 0 is taken, and that element must be a Map for the "result" lookup.
		// Any step that meets neither a Map nor an in-range list index returns null.
		for (String key : path.split("\\.")) {
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get(key);
			} else if (value instanceof List && key.matches("\\d+") && Integer.parseInt(key) < ((List<?>) value).size()) {
				value = ((List<?>) value).get(Integer.parseInt(key));
			} else {
				return null;
			}
		}
		// isInstance(null) is false, so a key that is missing or mapped to null also yields null.
		return type.isInstance(value) ? type.cast(value) : null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object value) {
		// Unchecked: a wrong type shows up as ClassCastException at the caller's assignment, not
		// here.
		return (T) value;
	}

	/**
	 * 对列表中每一项调用无参方法 getter，结果组成 type 类型的数组。
	 */
	@SuppressWarnings("unchecked")
	public static <T, E> E[] collect(List<T> list, String getter, Class<E> type) {
		// The array length equals the list size. getter is looked up on each item's runtime class
		// and must be a public no-argument method.
		E[] values = (E[]) Array.newInstance(type, list.size());
		try {
			for (int i = 0; i < values.length; i++) {
				T item = list.get(i);
				values[i] = type.cast(item.getClass().getMethod(getter).invoke(item));
			}
		} catch (Exception e) {
			// Every failure becomes an IllegalArgumentException whose message is the getter name:
			// a missing method, a getter that throws, a null item, or a result that is not of
			// type.
			throw new IllegalArgumentException(getter, e);
		}
		return values;
	}

	/**
	 * 取列表中每个 Map 的 key 对应的值，例如 pluck(rows, "id") 得到各行的 id；key 以逗号分隔多个键时，
	 * 每行取这些键组成的 Map，例如 pluck(rows, "id,url")。
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> pluck(List<? extends Map<String, ?>> list, String key) {
		ArrayList<T> values = new ArrayList<T>(list.size());
		for (Map<String, ?> item : list) {
			if (key.indexOf(',') < 0) {
				// The value is stored unchecked as T, so the caller's T must match the stored
				// values.
				values.add((T) item.get(key));
				continue;
			}
			// For example, key "id, url" gives each row a new map with keys id and url. Names are
			// trimmed, and a missing key maps to null.
			Map<String, Object> picked = new java.util.HashMap<String, Object>();
			for (String name : key.split(","))
				picked.put(name.trim(), item.get(name.trim()));
			values.add((T) picked);
		}
		return values;
	}

	/**
	 * 调用 target 的方法 name（公开的或在 type 及其父类中声明的），type 为空时用 target 的类。
	 * 方法抛出的异常原样抛出（非受检异常）或包成 RuntimeException。
	 */
	public static Object invokeMethod(Class<?> type, Object target, String name, Class<?>[] parameterTypes, Object[] args) {
		// getMethod in findMethod finds public methods, including inherited ones. The fallback
		// then walks from type up through its superclasses and returns the first declared match of
		// any visibility.
		Method method = findMethod(type == null ? target.getClass() : type, name, parameterTypes);
		if (method == null)
			throw new IllegalArgumentException(name);
		try {
			// Set even on public methods, so that members of non-public classes can also be
			// invoked.
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unchecked exceptions from the method keep their type. An Error or checked exception
			// is wrapped in a RuntimeException whose cause is the original.
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean hasMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
		return findMethod(type, name, parameterTypes) != null;
	}

	private static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
		try {
			return type.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				try {
					return c.getDeclaredMethod(name, parameterTypes);
				} catch (NoSuchMethodException e2) {
				}
			}
			return null;
		}
	}

	/**
	 * 读 type 中声明的字段 name（可以是私有的）在 target 上的值。
	 */
	public static Object getFieldValue(Class<?> type, Object target, String name) {
		try {
			// getDeclaredField does not search superclasses, so type must be the class that
			// declares the field.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public static void setFieldValue(Class<?> type, Object target, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/**
	 * 以 prefix 加上每项 key 的值为键索引列表，例如 indexBy(rows, "api", "") 按各行的 api 取行。
	 */
	public static Map<String, Map> indexBy(List<Map<String, Object>> list, String key, String prefix) {
		Map<String, Map> index = new HashMap<String, Map>();
		// A later row with the same key replaces an earlier one. A missing key becomes the text
		// "null": prefix "api:" then gives "api:null".
		for (Map<String, Object> item : list)
			index.put(prefix + item.get(key), item);
		return index;
	}

	/**
	 * 列表中含有 regex 匹配的字符串（exclude 为 true 时为不含的）。
	 */
	public static ArrayList<String> filterByPattern(List<String> list, String regex, boolean exclude) {
		java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
		ArrayList<String> found = new ArrayList<String>();
		for (String s : list)
			if (s != null && pattern.matcher(s).find() != exclude)
				found.add(s);
		return found;
	}

	/**
	 * 可放入 Bundle 的 Map 副本。
	 */
	public static java.io.Serializable toSerializable(Map<?, ?> map) {
		// A shallow copy: keys and values are shared, and each must itself be serializable for the
		// Bundle to write it.
		return new HashMap<Object, Object>(map);
	}

	/**
	 * 桌面快捷方式，点击时以 MAIN/LAUNCHER 打开 component。
	 */
	public static void addShortcut(Activity activity, int iconRes, ComponentName component) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// The app label is the shortcut name. removeShortcut builds the same name and the same
		// target intent so the launcher can match the shortcut.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
		// Asks launchers that honour this extra not to add a second copy.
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

	/**
	 * Shared by addShortcut and removeShortcut so that both send equal target intents.
	 */
	private static Intent launcherIntent(ComponentName component) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(component);
		return intent;
	}
}
