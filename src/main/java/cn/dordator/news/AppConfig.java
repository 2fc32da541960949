package cn.dordator.news;

/**
 * 应用配置常量：版本更新用的偏好设置名（文件名与键同名）和接口的应用标识
 */
public class AppConfig {

	/** 接口请求头 App-Key / X-Wan-App-Key 的值 */
	public static final String APP_KEY = "YOUR_APP_KEY";

	/** 服务器返回的最新版本信息（common/appversion 的 data） */
	public static final String UPDATE_JSON_KEY = "update_json";

	/** 可下载的最新版本号，"0" 表示没有新版本 */
	public static final String APK_DOWNLOAD_VERSION_KEY = "apk_download_version";

	/** 用户上次选择"以后再说"的时间 */
	public static final String UPDATE_TIME_KEY = "update_time";

	/** 新版本安装包的下载地址 */
	public static final String UPDATE_LINK_KEY = "update_link";
}
