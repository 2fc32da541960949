/*
 * Holds process-wide state: onCreate fills the static fields (device, network, storage, database
 * managers) and loads the key/value configuration from its private file before anything reads it.
 * Configuration goes through the static getProperty/setProperty family. Each of those calls locks
 * the one Properties object, and each write rewrites the whole file at once. Expiring caches go
 * through LsCache, while objects kept only in memory, such as the last location fix, sit in a
 * synchronized map. login, refresh and logout store the account fields in the configuration, hand
 * the response cookie to ApiClient and call handler methods by name through reflection.
 */
package cn.dordator.news;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import cn.dordator.news.bean.Prop;
import cn.dordator.news.bean.Result;
import cn.dordator.news.common.Q;
import cn.dordator.news.bean.Version;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.features.favorite.support.FavoriteManager;
import cn.dordator.news.features.medal.support.MedalManager;
import cn.dordator.news.features.message.support.MessageManager;
import cn.dordator.news.features.news.support.NewsReadlogManager;
import cn.dordator.news.features.news.support.SearchHistoryManager;
import cn.dordator.news.features.trail.support.TrailManager;
import cn.dordator.news.features.profile.support.ProfileManager;
import cn.dordator.news.home.support.LocationAdapter;
import cn.dordator.news.hotfix.Hotfix;
import cn.dordator.news.hotfix.Hotfix0;
import cn.dordator.news.hotfix.Hotfix1;
import cn.dordator.news.utils.LsCache;
import cn.dordator.news.utils.Utils;
import cn.jpush.android.api.JPushInterface;

import com.aliyun.struct.snap.AliyunSnapVideoParam;
import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.baidu.location.BDLocation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据
 *
 * 程序配置（app.data.* / app.conf.*）保存在 app_config 目录下的 config 文件中；
 * 带有效期的缓存存放在 {@link LsCache} 中（缓存目录下的 lscache）。
 */
public class AppContext extends Application {

	public static final String PACKAGE_PREFIX = "cn.dordator.news.";

	/** lsapp://cn.dordator.news/... 链接的 authority */
	public static final String appHost = "cn.dordator.news";

	/** User-Agent 开头的应用名 */
	public static String userAgentName;

	/**
	 * Set in onCreate. Every static helper that reaches files, system services or caches
	 * dereferences it, so none of them may run before onCreate.
	 */
	public static AppContext instance;

	public static AppContext context;

	public static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Filled in place by refreshDisplayMetrics, so readers see the values from the last call.
	 */
	public static DisplayMetrics displayMetrics = new DisplayMetrics();

	public static String packageName;

	/** 设备标识 */
	public static String deviceId;

	/**
	 * Stays an empty string, never null, when the telephony service or the operator name is
	 * missing. It is read only once, at startup.
	 */
	public static String networkOperator = "";

	public static String networkSubtype = "";

	/** 推送别名：登录用户的 uid，未登录时为空 */
	public static String pushAlias = "";

	/**
	 * reset assigns it again after the data directory has been cleared.
	 */
	public static File cacheRoot;

	/** 临时文件目录，设置中清除缓存时清空 */
	public static File tempDir;

	/** 外部存储是否已挂载 */
	public static boolean storageMounted;

	/** 程序保存文件的目录 */
	public static File storageDir;

	public static MessageManager messageManager;

	/** 用户的各项统计（profile 数据库），其中 addon 为各项的未读数 */
	public static ProfileManager assetsManager;

	/** 收藏的新闻（favorite 数据库） */
	public static FavoriteManager favoriteManager;

	/** 已读新闻（news_readlog 数据库） */
	public static NewsReadlogManager readlogManager;

	/** 新闻搜索历史（news_search_history 数据库） */
	public static SearchHistoryManager historyDb;

	/** 关注的爆料（trail 数据库） */
	public static TrailManager assetsData;

	private static final String CONFIG_FILE = "config";

	/**
	 * The single in-memory copy of the configuration. It is also the lock for every read and
	 * write, and the setters hold it while the file is rewritten.
	 */
	private static final Properties properties = new Properties();

	/** 只保存在内存中的对象（如最近一次定位结果） */
	private static final Map<String, Object> objects = new HashMap<String, Object>();

	/**
	 * A cached pool: idle threads are reused and new ones are created with no upper limit.
	 */
	private final ExecutorService executorService = Executors.newCachedThreadPool();

	/** 已点赞的爆料 */
	private final Set<Integer> readIds = new HashSet<Integer>();
	/** 已点赞的爆料回复 */
	private final Set<Integer> likedIds = new HashSet<Integer>();
	/** 已顶的新闻评论 */
	private final Set<Integer> ignoredIds = new HashSet<Integer>();
	/** 已踩的新闻评论 */
	private final Set<Integer> blockedIds = new HashSet<Integer>();
	/** 已点赞的问答回复 */
	private final Set<Integer> collectedIds = new HashSet<Integer>();

	/** 已读新闻 id，格式为 "_id1__id2_" */
	private String userLocation = "";

	/** 用户资料 */
	private JSONObject jsonObject;

	/** 百度广告链接模板，%s 处为广告位 id */
	private String baiduAdUrl;

	private AliyunSnapVideoParam snapVideoParam;

	public static AppContext getInstance() {
		return instance;
	}

	/**
	 * Order matters here. instance must be set before any static helper runs, loadProperties must
	 * come before anything reads configuration, and updateStorageState needs instance to look up
	 * directories.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = this;
		CrashHandler.getInstance().init(this);
		packageName = getPackageName();
		userAgentName = getAppName();
		cacheRoot = getCacheDir();
		// Only a File object is made here; the directory itself is not created.
		tempDir = new File(cacheRoot, "temp");
		loadProperties();
		String storageState = Environment.getExternalStorageState();
		// Read-only media counts as mounted but not writable, so storageDir then falls back to
		// internal storage.
		updateStorageState(Environment.MEDIA_MOUNTED.equals(storageState)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState),
				Environment.MEDIA_MOUNTED.equals(storageState));
		deviceId = Utils.getDeviceUuid(this);
		refreshDisplayMetrics();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getNetworkOperatorName() != null) {
			networkOperator = tm.getNetworkOperatorName();
		}
		// Taken once at startup; later network changes do not update networkSubtype.
		NetworkInfo info = getActiveNetworkInfo();
		if (info != null && info.getSubtypeName() != null) {
			networkSubtype = info.getSubtypeName();
		}
		// The static managers are null until this point and are all built on the application
		// context.
		messageManager = new MessageManager(this);
		assetsManager = new ProfileManager(this);
		favoriteManager = new FavoriteManager(this);
		readlogManager = new NewsReadlogManager(this);
		dingcaiManager = new cn.dordator.news.features.comment.support.DingcaiManager(this);
		trailCommentDingManager = new cn.dordator.news.features.trail.support.TrailCommentDingManager(this);
		historyDb = new SearchHistoryManager(this);
		assetsDataManager = new MedalManager(this);
		assetsData = new TrailManager(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Both strings come from their own preference files and default to an empty string.
		// resolveAdLink returns null while baiduAdUrl is empty.
		userLocation = PreferenceHelper.readString(this, "news_read", "news_read_str", "");
		baiduAdUrl = PreferenceHelper.readString(this, "bdad_link", "bdad_link", "");
		snapVideoParam = new AliyunSnapVideoParam();
		LocationAdapter.initCityData();
		// Registered once, so every activity of the process reports its create, resume, pause and
		// destroy events.
		registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
		AppUncaughtExceptionHandler.getInstance();
	}

	// ---------------------------------------------------------------- 设备与应用信息

	public PackageInfo getPackageInfo() {
		// Never returns null. If the lookup fails, a blank PackageInfo is returned whose fields
		// are unset, including versionName.
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info == null) {
			info = new PackageInfo();
		}
		return info;
	}

	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	/**
	 * Uses instance, so it needs onCreate to have run.
	 */
	public static void refreshDisplayMetrics() {
		WindowManager wm = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * @return ConnectivityManager 的网络类型（1 为 WIFI），无网络时为 -1
	 */
	public int getNetworkType() {
		NetworkInfo info = getActiveNetworkInfo();
		// A network that is still connecting counts as no network and gives -1.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = instance.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * 取主题属性对应的颜色
	 */
	public static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference chain is followed. If the result is an inline color
		// value it is returned as is; otherwise resourceId is looked up as a color resource.
		context.getTheme().resolveAttribute(attr, value, true);
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return context.getResources().getColor(value.resourceId);
	}

	/** 开发模式（app.conf.is_dev） */
	public static boolean isDevMode() {
		return getBooleanProperty(Prop.APP_CONF_IS_DEV);
	}

	/** 测试组（app.conf.is_testing） */
	public static boolean isTestMode() {
		return getBooleanProperty(Prop.APP_CONF_IS_TESTING);
	}

	/**
	 * 外部存储挂载状态变化时更新 storageMounted 和 storageDir：外部存储可用且可写时用它的文件目录，
	 * 否则用内部文件目录
	 */
	public static void updateStorageState(boolean mounted, boolean writable) {
		storageMounted = mounted;
		// Even when storage is mounted and writable, getExternalFilesDir can return null, and the
		// internal files directory is used then.
		File external = mounted && writable ? instance.getExternalFilesDir(null) : null;
		storageDir = external != null ? external : instance.getFilesDir();
	}

	public static boolean isNightMode() {
		// Only the exact string "1" counts here, unlike getBooleanProperty, which also accepts
		// "true" and the enabled value.
		return "1".equals(getProperty(Prop.APP_CONF_NIGHT_MODE));
	}

	/**
	 * 启动页广告的定时检查只在 app.data.splash_expire_at（秒）之前开启
	 */
	public static boolean isSplashCheckEnabled() {
		String expireAt = getProperty(Prop.APP_DATA_SPLASH_EXPIRE_AT);
		// Compares in seconds. With now at 1000 s, a stored "1000" is still enabled, "999" is
		// disabled, and a non-numeric value such as "abc" falls into the catch and gives false.
		try {
			return !TextUtils.isEmpty(expireAt)
					&& System.currentTimeMillis() / 1000 <= Long.parseLong(expireAt);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 任一类推送开启（app.conf.pop_message_* 为 enabled）
	 */
	public static boolean isPopMessageEnabled() {
		// Returns at the first key whose value equals Prop.ENABLED exactly; a missing key counts
		// as off.
		for (String key : new String[] { Prop.APP_CONF_POP_MESSAGE_NEWS, Prop.APP_CONF_POP_MESSAGE_MEDALS,
				Prop.APP_CONF_POP_MESSAGE_REPLYS, Prop.APP_CONF_POP_MESSAGE_TRAIL_COMMENT,
				Prop.APP_CONF_POP_MESSAGE_DEV_UPDATE, Prop.APP_CONF_POP_MESSAGE_TESTING_MSG,
				Prop.APP_CONF_POP_MESSAGE_TESTING_TRAIL_NOTICE }) {
			if (Prop.ENABLED.equals(getProperty(key)))
				return true;
		}
		return false;
	}

	/** 设置项（即配置） */
	public static Properties getSettings() {
		// Returns the live object, not a copy. Changes made through it reach the file only on the
		// next save triggered by one of the setters.
		return properties;
	}

	/** 把设置项写入配置并保存到配置文件 */
	public static void saveSettings(Properties settings) {
		synchronized (properties) {
			// Merges the settings in: keys present in settings overwrite existing ones, and keys
			// absent from settings keep their values.
			properties.putAll(settings);
			saveProperties();
		}
	}

	// ---------------------------------------------------------------- 城市

	/**
	 * 最近一次定位所在的城市；没有定位结果时，useDefault 为 true 则返回所选城市
	 */
	public static String getCity(boolean useDefault) {
		String city = null;
		// Only a BDLocation stored through putObject under APP_CACHE_LOCATION is used; any other
		// object is ignored.
		Object location = getObject(Prop.APP_CACHE_LOCATION);
		if (location instanceof BDLocation) {
			city = ((BDLocation) location).getCity();
			// Drops a trailing 市, so "合肥市" becomes "合肥" and matches the city names used by
			// LocationAdapter.
			if (city != null && city.endsWith("市")) {
				city = city.substring(0, city.length() - 1);
			}
		}
		if (TextUtils.isEmpty(city) && useDefault) {
			// Passing true means the fallback chain ends at 合肥, so the result is non-empty
			// whenever useDefault is set.
			city = getDefaultCity(true);
		}
		return city;
	}

	/**
	 * 用户所选的城市；未选择时，useDefault 为 true 则返回"合肥"
	 */
	public static String getDefaultCity(boolean useDefault) {
		String city = getProperty(Prop.APP_DATA_CITY);
		if (TextUtils.isEmpty(city) && useDefault) {
			city = "合肥";
		}
		return city;
	}

	public static void setCurrentCity(String city) {
		setProperty(Prop.APP_DATA_CITY, city);
	}

	/**
	 * 所选城市是否为省会合肥（本地生活的优惠列表只在合肥提供）
	 */
	public static boolean isMainCity() {
		// Also true when no city has been selected, because the default is 合肥.
		return "合肥".equals(getDefaultCity(true));
	}

	/**
	 * 所选城市的城市代码，例如合肥为 101220101
	 */
	public static String getCityId(boolean useDefault) {
		// With useDefault false and no selected city, the key is null. For a city with no entry
		// the lookup gives null.
		return LocationAdapter.cityCodeMap.get(getDefaultCity(useDefault));
	}

	/**
	 * 所选城市的本地新闻接口，例如合肥为 news/list_hefei
	 */
	public static String getCityApi() {
		return "news/list_" + LocationAdapter.cityPinyinMap.get(getDefaultCity(true));
	}

	/**
	 * 请后台服务重新定位
	 */
	public static void updateLocation() {
		Q.runCommand(instance, "daemon", "location", "cmd=update");
	}

	/**
	 * 是否为程序提供本地频道的城市
	 */
	public static boolean isLocationCity(String city) {
		return LocationAdapter.cityNames.contains(city);
	}

	// ---------------------------------------------------------------- 程序配置

	private static File getConfigFile() {
		// getDir creates the private directory when it is missing, so the file's parent always
		// exists before the file is read or written.
		return new File(instance.getDir("config", Context.MODE_PRIVATE), CONFIG_FILE);
	}

	private static void loadProperties() {
		synchronized (properties) {
			// Clearing first means a missing file leaves an empty configuration, and reset sees no
			// stale keys.
			properties.clear();
			File file = getConfigFile();
			if (!file.exists()) {
				return;
			}
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				// If reading fails partway, the keys parsed before the error stay loaded.
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Does no locking of its own. Every caller shown holds the properties lock, and each call
	 * rewrites the whole file from the in-memory copy.
	 */
	private static void saveProperties() {
		OutputStream out = null;
		try {
			out = new FileOutputStream(getConfigFile());
			properties.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static String getProperty(String key) {
		synchronized (properties) {
			return properties.getProperty(key);
		}
	}

	/**
	 * "1"、"true" 或 "enabled" 为真
	 */
	public static boolean getBooleanProperty(String key) {
		String value = getProperty(key);
		// Comparison with "true" ignores case, so "TRUE" is true, while "yes" or a missing key is
		// false.
		return "1".equals(value) || "true".equalsIgnoreCase(value) || Prop.ENABLED.equals(value);
	}

	/**
	 * 保存一项配置，value 以 String.valueOf 保存；value 为 null 时删除该项
	 */
	public static void setProperty(String key, Object value) {
		synchronized (properties) {
			if (value == null) {
				properties.remove(key);
			} else {
				// Values are stored as text, e.g. Integer 5 becomes "5"; getLoginUid parses such a
				// value back.
				properties.setProperty(key, String.valueOf(value));
			}
			// Every single set rewrites the file. removeProperty and saveSettings write once for
			// several keys.
			saveProperties();
		}
	}

	public static boolean containsProperty(String key) {
		synchronized (properties) {
			return properties.containsKey(key);
		}
	}

	public static void removeProperty(String... keys) {
		synchronized (properties) {
			for (String key : keys) {
				properties.remove(key);
			}
			saveProperties();
		}
	}

	// ---------------------------------------------------------------- 缓存

	/** 本次运行中保存过的缓存键及保存时间（毫秒） */
	public static final Map<String, Long> cacheMap = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	/**
	 * 保存一个对象到缓存，ttl 为有效期（秒）
	 */
	public static void putCache(String key, Object value, int ttl) {
		// value must be Serializable, or the cast throws ClassCastException before anything is
		// stored.
		LsCache.get(instance).put(key, (Serializable) value, ttl);
		// cacheMap records only the puts of this run; getCacheTime reads LsCache, not this map.
		cacheMap.put(key, System.currentTimeMillis());
	}

	/**
	 * 保存一个不过期的对象到缓存
	 */
	public static void putCache(String key, Object value) {
		putCache(key, value, -1);
	}

	/**
	 * 取缓存中的对象，不存在时为 null
	 */
	public static Object getCache(String key) {
		return LsCache.get(instance).getAsObject(key);
	}

	/**
	 * 取缓存中的对象，不存在或已过期时为 null
	 */
	public static <T> T getCache(String key, Class<T> clazz) {
		Object value = LsCache.get(instance).getAsObject(key);
		// A stored value of the wrong type also gives null, e.g. a String read with Integer.class.
		return clazz.isInstance(value) ? clazz.cast(value) : null;
	}

	/**
	 * @return 缓存保存时的时间戳（毫秒），不存在时为 0
	 */
	public static long getCacheTime(String key) {
		return LsCache.get(instance).getSavedTime(key);
	}

	/**
	 * 在后台清理 AQuery 的文件缓存（超过上限时删去最旧的文件）
	 */
	public static void cleanCache() {
		AQUtility.cleanCacheAsync(instance);
	}

	public static void removeCache(String key) {
		LsCache.get(instance).remove(key);
		// Removes the key from both LsCache and the run's key map so the two stay in step.
		cacheMap.remove(key);
	}

	public static void putObject(String key, Object value) {
		synchronized (objects) {
			objects.put(key, value);
		}
	}

	public static Object getObject(String key) {
		synchronized (objects) {
			return objects.get(key);
		}
	}

	/**
	 * 程序数据目录被清空后重新载入配置和内存数据
	 */
	public static void reset() {
		// Reloading from file discards any in-memory change that was never saved. LsCache entries
		// and cacheMap are left as they are.
		loadProperties();
		synchronized (objects) {
			objects.clear();
		}
		cacheRoot = instance.getCacheDir();
	}

	/**
	 * 版本更新后第一次启动时执行各个 Hotfix，并记下当前版本
	 */
	public static void initAppData() {
		String current = instance.getPackageInfo().versionName;
		String last = getProperty(Prop.APP_DATA_VERSION);
		// On first install last is empty, so no hotfix runs and only the current version is
		// recorded. When the version is unchanged, only the same value is written again.
		if (!TextUtils.isEmpty(last) && !last.equals(current)) {
			// Keeps only digits and dots, e.g. "2.1.0-beta" becomes "2.1.0", so Version can parse
			// every segment.
			Version lastVersion = new Version(last.replaceAll("[^.0-9]", ""));
			Version currentVersion = new Version(current.replaceAll("[^.0-9]", ""));
			// Each hotfix is checked on its own against the old version, Hotfix0 before Hotfix1,
			// so both run when the old version lies in both ranges (bounds included).
			for (Hotfix hotfix : new Hotfix[] { new Hotfix0(), new Hotfix1() }) {
				if (lastVersion.compareTo(hotfix.getMinVersion()) >= 0
						&& lastVersion.compareTo(hotfix.getMaxVersion()) <= 0) {
					hotfix.apply(lastVersion, currentVersion);
				}
			}
		}
		// Recorded only after the hotfixes, so the next launch with the same version skips them.
		setProperty(Prop.APP_DATA_VERSION, current);
	}

	// ---------------------------------------------------------------- 用户

	public static int getLoginUid() {
		String uid = getProperty(Prop.APP_DATA_USER_UID);
		try {
			// A missing or non-numeric uid gives 0, and isLogin treats 0 as logged out.
			return TextUtils.isEmpty(uid) ? 0 : Integer.parseInt(uid);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isLogin() {
		return getLoginUid() != 0;
	}

	/**
	 * 按保存的登录状态设置推送别名
	 */
	public static void initLoginInfo() {
		// Only sets the field; updatePushAlias is the method that sends an alias to JPush.
		pushAlias = isLogin() ? String.valueOf(getLoginUid()) : "";
	}

	/**
	 * 用 aq 上的账号（BasicHandle）取用户资料：成功时保存 uid、资料各项、统计 stats 和应答的 cookie（ApiClient 此后随每个请求发送）并回调
	 * handler.onHandleLoginSuccess(Map 资料)，失败时回调 handler.onHandleLoginFailure(String 错误信息)
	 */
	public static void login(AQuery aq, final Object handler) {
		AjaxCallback<String> callback = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String body, AjaxStatus status) {
				// A null body, for example after a network failure, takes the failure path with
				// the default login-failure text.
				Result ret = body == null ? null : Result.parse(body);
				if (ret != null && ret.OK() && ret.getData() instanceof Map) {
					Map<String, Object> profile = ret.getData_oMap();
					Object uid = profile.get("uid");
					// uid is overwritten only when the response has one. The other fields are
					// written even when absent, and since setProperty removes a key for null, a
					// missing field clears its old value.
					if (uid != null) {
						setProperty(Prop.APP_DATA_USER_UID, uid);
					}
					setProperty(Prop.APP_DATA_USER_NICKNAME, profile.get("nickname"));
					setProperty(Prop.APP_DATA_USER_EMAIL, profile.get("email"));
					setProperty(Prop.APP_DATA_USER_AVATAR, profile.get("avatar"));
					setProperty(Prop.APP_DATA_USER_MOBILE, profile.get("mobile"));
					setProperty(Prop.APP_DATA_USER_REALNAME, profile.get("realname"));
					setProperty(Prop.APP_DATA_USER_ADDRESS, profile.get("address"));
					if (profile.get("stats") instanceof Map) {
						// getLoginUid reads the uid stored just above, so the uid must be saved
						// before the stats.
						assetsManager.saveStats((Map<String, Object>) profile.get("stats"), getLoginUid());
					}
					StringBuilder cookie = new StringBuilder();
					for (Cookie c : status.getCookies()) {
						// Joins the cookies as name=value pairs separated by "; ", e.g. a=1 and
						// b=2 give "a=1; b=2".
						cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
					}
					// With no cookie in the response, the cookie ApiClient already held is kept.
					if (cookie.length() > 0) {
						ApiClient.setCookie(cookie.toString());
					}
					// Runs after the uid is stored, so pushAlias reflects the newly logged-in
					// account.
					initLoginInfo();
					invokeHandler(handler, "onHandleLoginSuccess", Map.class, profile);
				} else {
					String error = ret == null || ret.getErrorMessage() == null
							? instance.getString(R.string.msg_login_fail) : ret.getErrorMessage();
					invokeHandler(handler, "onHandleLoginFailure", String.class, error);
				}
			}
		};
		callback.url(cn.dordator.news.bean.URLs.getApiUrl("inner/userProfile")).type(String.class);
		ApiClient.applyRequestParams(callback, null);
		// The request uses whatever auth aq carries; checkLogin sets a BasicHandle from the stored
		// credentials before calling login.
		aq.ajax(callback);
	}

	/**
	 * 已登录时用保存的用户名和密码重新验证登录
	 */
	public static void checkLogin(AQuery aq, Object handler) {
		// When logged out it returns at once, and the handler is never called.
		if (!isLogin()) {
			return;
		}
		aq.auth(new BasicHandle(getProperty(Prop.APP_DATA_USER_USERNAME),
				getProperty(Prop.APP_DATA_USER_PASSWORD)));
		login(aq, handler);
	}

	/**
	 * 已登录时用保存的账号取用户资料（inner/userProfile），资料中的统计 stats 存入 assetsManager
	 * （由此算出各项的未读数），然后发送 profile_updated。handler 不为空时回调
	 * handler.onHandleLoginSuccess(Map 资料)。
	 */
	public static void refresh(AQuery aq, final Object handler) {
		if (!isLogin()) {
			return;
		}
		// Captured before the request, so the stats go to the account that was logged in when
		// refresh started, even if the login changes before the response arrives.
		final int uid = getLoginUid();
		aq.auth(new BasicHandle(getProperty(Prop.APP_DATA_USER_USERNAME),
				getProperty(Prop.APP_DATA_USER_PASSWORD)));
		// The method name passed after this object matches the method declared inside it; keep the
		// two in step.
		Q.ajax(aq, cn.dordator.news.bean.URLs.getApiUrl("inner/userProfile"), null, new Object() {
			public void onHandleProfile(String url, Result ret) {
				// A failed or non-map response does nothing: no broadcast is sent and the handler
				// is not called.
				if (ret.OK() && ret.getData() instanceof Map) {
					Map<String, Object> profile = ret.getData_oMap();
					if (profile.get("stats") instanceof Map) {
						assetsManager.saveStats((Map<String, Object>) profile.get("stats"), uid);
					}
					Q.sendBroadcast(instance, "profile_updated");
					invokeHandler(handler, "onHandleLoginSuccess", Map.class, profile);
				}
			}
		}, "onHandleProfile", null);
	}

	public static void logout() {
		// Removes all account keys with one file write, then clears the API cookie and empties
		// pushAlias.
		removeProperty(Prop.APP_DATA_USER_UID, Prop.APP_DATA_USER_USERNAME, Prop.APP_DATA_USER_PASSWORD,
				Prop.APP_DATA_USER_NICKNAME, Prop.APP_DATA_USER_EMAIL, Prop.APP_DATA_USER_AVATAR,
				Prop.APP_DATA_USER_MOBILE, Prop.APP_DATA_USER_REALNAME, Prop.APP_DATA_USER_ADDRESS);
		ApiClient.clearCookie();
		initLoginInfo();
	}

	private static void invokeHandler(Object handler, String method, Class<?> type, Object arg) {
		if (handler == null) {
			return;
		}
		try {
			// getMethod finds only public methods whose parameter type is exactly type (a method
			// taking HashMap does not match Map.class). Any failure, such as a missing method, is
			// printed and otherwise ignored.
			handler.getClass().getMethod(method, type).invoke(handler, arg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getUserLocation() {
		return userLocation;
	}

	/**
	 * 已读新闻串（"_id_" 连接）；没有记录时为空串
	 */
	public void setUserLocation(String userLocation) {
		// null is stored as an empty string, so getUserLocation never returns null after a set.
		this.userLocation = userLocation == null ? "" : userLocation;
	}

	/**
	 * The id sets are returned live, not copied, and callers change them directly. They exist only
	 * in memory and start empty on each launch.
	 */
	public Set<Integer> getReadIds() {
		return readIds;
	}

	public Set<Integer> getLikedIds() {
		return likedIds;
	}

	public Set<Integer> getIgnoredIds() {
		return ignoredIds;
	}

	public Set<Integer> getBlockedIds() {
		return blockedIds;
	}

	public Set<Integer> getCollectedIds() {
		return collectedIds;
	}

	// ---------------------------------------------------------------- 推送

	/**
	 * 推送标签：所选城市的城市代码；测试组账号另加 "develop"
	 */
	public static String getTags() {
		// Reads the city code from the location preference file, not from the configuration. Empty
		// tags give "develop"; "101220101" gives "101220101,develop".
		String tags = PreferenceHelper.readString(instance, "location", "news_city_code", "");
		if (Utils.isDevelopMode(instance)) {
			tags = TextUtils.isEmpty(tags) ? "develop" : tags + ",develop";
		}
		return tags;
	}

	public static Set<String> toTagSet(String tags) {
		// Keeps the first-seen order, trims each tag and drops blanks and duplicates, e.g. " a,
		// ,b,a" gives [a, b].
		Set<String> set = new LinkedHashSet<String>();
		if (!TextUtils.isEmpty(tags)) {
			for (String tag : tags.split(",")) {
				if (!TextUtils.isEmpty(tag.trim())) {
					set.add(tag.trim());
				}
			}
		}
		return set;
	}

	/**
	 * 登录状态、城市或测试组变化后更新推送别名和标签
	 */
	public void updatePushAlias() {
		// The alias comes from UserManager here, whereas initLoginInfo uses the stored uid. It is
		// an empty string when logged out.
		pushAlias = UserManager.isLoggedIn() ? String.valueOf(UserManager.getUserId()) : "";
		JPushInterface.setAliasAndTags(this, pushAlias, toTagSet(getTags()));
	}

	// ---------------------------------------------------------------- 广告与短视频

	public void setBaiduAdUrl(String baiduAdUrl) {
		this.baiduAdUrl = baiduAdUrl;
	}

	/**
	 * 广告位 id 对应的百度广告请求地址；服务器未下发链接时为 null
	 */
	public String resolveAdLink(String adId) {
		if (TextUtils.isEmpty(baiduAdUrl)) {
			return null;
		}
		// The template's %s is replaced by adId, e.g. "slot=%s" with "42" gives "slot=42".
		return String.format(baiduAdUrl, adId);
	}

	public AliyunSnapVideoParam getSnapVideoParam() {
		return snapVideoParam;
	}

	/** 评论的顶、踩记录 */
	public static cn.dordator.news.features.comment.support.DingcaiManager dingcaiManager;
	/**
	 * Assigned in onCreate together with the other database managers, and null before that.
	 */
	public static cn.dordator.news.features.trail.support.TrailCommentDingManager trailCommentDingManager;
	/** 勋章数据库 medal */
	public static MedalManager assetsDataManager;
}
