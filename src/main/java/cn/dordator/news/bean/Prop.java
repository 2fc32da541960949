/*
 * String keys for values the app stores and reads through AppContext.getProperty and setProperty,
 * plus the ENABLED and DISABLED value strings. The stored key is the string value, not the
 * constant's name. Renaming a constant is therefore harmless, but changing a value leaves data
 * saved under the old key unreadable. Some values end in an underscore, and callers complete them
 * with a suffix, as ScreenAd does by appending "_" and an ad id.
 */
package cn.dordator.news.bean;

/**
 * cache.* -- 用户缓存数据
 * 				接受来自服务器消息的缓存如APP_CACHE_MEDAL_RANKING_
 */
public class Prop {
	/**
	 * Unlike APP_CACHE_USER_NAME, this key and the cache keys that follow carry no "cache."
	 * prefix; the value string is the whole key.
	 */
	public final static String APP_CACHE_LOCATION = "location";
	public final static String APP_CACHE_USER_NAME = "cache.username";
	
	/**
	 * These keys and APP_CACHE_OTHER end in an underscore, the form the header shows for
	 * server-message caches. Any suffix a caller adds must keep the full key apart from the fixed
	 * keys in this class.
	 */
	public final static String APP_CACHE_NEWSLIST = "newslist_";
	public final static String APP_CACHE_NEWS = "news_";
	public final static String APP_CACHE_COMMENTS = "comments_";
	public final static String APP_CACHE_MEDAL_RANKING = "medal_ranking_";
	public final static String APP_CACHE_LIFE_HOME_DATA = "life_home_data";
	public final static String APP_CACHE_LIFE_WEATHER_DATA = "life_weather_data";

	public final static String APP_CACHE_OTHER = "other_";

	/**
	 * app.* -- 程序配置
	 * APP_DATA：程序内部数据变量
	 * APP_CONF：用户设置项
	 */
	// SYSTEM DATA
	public final static String APP_DATA_VERSION = "app.data.version";
	public final static String APP_DATA_DYNAMIC_URL = "app.data.dynamic_url";
	public final static String APP_DATA_DYNAMIC_TEXT = "app.data.dynamic_text";
	public final static String APP_DATA_IS_NETWORK_NOTIFIED = "app.data.is_network_notified";
	public final static String APP_DATA_LAST_LOCATION_AT = "app.data.last_location_at";
	public final static String APP_DATA_LAST_PUSHAT = "app.data.last_pushat";
	public final static String APP_DATA_LAST_UPDATED_AT = "app.data.last_updated_at";
	public final static String APP_DATA_MEDALMETA_LAST_UPDATED_AT = "app.data.medalmeta_last_updated_at";
	/**
	 * The stored key ends in "icon_version1", a trailing 1 the constant name lacks; reads and
	 * writes agree only if both go through this constant.
	 */
	public final static String APP_DATA_ICON_VERSION = "app.data.icon_version1";
	public final static String APP_DATA_CACHE_BUSCITY = "app.data._cache_buscity";
	public final static String APP_DATA_CACHE_PROVINCE_JNAMES = "app.data._cache_province_jnames";
	/**
	 * An underscore instead of a dot follows "app.data" here. A scan for keys starting with
	 * "app.data." therefore misses this key, the three news-button keys and the tip prefix.
	 */
	public final static String APP_DATA_TEXTICON_CACHE = "app.data_texticon_cache";
	public final static String APP_DATA_ACTIVED = "app.data.actived";

	// SPLASH AD
	public final static String APP_DATA_SPLASH_EXPIRE_AT = "app.data.splash_expire_at";

	// SCREEN AD
	public final static String APP_DATA_SCREEN_AD = "app.data.ad";
	public final static String APP_DATA_SCREEN_AD_START_AT = "app.data.ad_start_at";
	public final static String APP_DATA_SCREEN_AD_EXPIRE_AT = "app.data.ad_expire_at";
	/**
	 * ScreenAd appends "_" and the ad id to this key and to APP_DATA_SCREEN_AD. Ad 7 keeps its
	 * JSON under "app.data.ad_7" and its last fetch time in milliseconds under
	 * "app.data.ad_last_updated_at_7". Numeric ids keep these keys apart from
	 * "app.data.ad_start_at" and "app.data.ad_expire_at".
	 */
	public final static String APP_DATA_SCREEN_AD_LAST_UPDATEd_AT = "app.data.ad_last_updated_at";

	// USER DATA
	public final static String APP_DATA_USER_USERNAME = "app.data.user_username";
	/**
	 * The nickname and email keys put an underscore right after "app.data." while the other user
	 * keys do not, so their stored strings must be matched exactly.
	 */
	public final static String APP_DATA_USER_NICKNAME = "app.data._user_nickname";
	public final static String APP_DATA_USER_EMAIL = "app.data._user_email";
	public final static String APP_DATA_USER_AVATAR = "app.data.user_avatar";
	public final static String APP_DATA_USER_MOBILE = "app.data.user_mobile";
	public final static String APP_DATA_USER_SEX = "app.data.user_sex";
	public final static String APP_DATA_USER_LAST_UPDATED_AT = "app.data.user_last_updated_at";
	public final static String APP_DATA_USER_UID = "app.data.user_uid";
	public final static String APP_DATA_USER_REALNAME = "app.data.user_realname";
	public final static String APP_DATA_CITY = "app.data.selected_city";
	public final static String APP_DATA_USER_ADDRESS = "app.data.user_address";
	public final static String APP_DATA_USER_PASSWORD = "app.data.user_password";

	// MESSAGES DATA
	public final static String APP_DATA_TONGCHENG_COUPON_LASTID = "app.data.tongcheng_coupon_lastid";
	public final static String APP_DATA_TONGCHENG_ACTION_LASTID = "app.data.tongcheng_action_lastid";
	public final static String APP_DATA_TONGCHENG_COUPON_LASTID_LAST = "app.data.tongcheng_coupon_lastid_last";
	public final static String APP_DATA_TONGCHENG_ACTION_LASTID_LAST = "app.data.tongcheng_action_lastid_last";

	// NEWS READ BUTTON DATA
	public final static String APP_DATA_NEWS_DING = "app.data_news_ding";
	public final static String APP_DATA_NEWS_CAI = "app.data_news_cai";
	public final static String APP_DATA_TRAIL_COMMENT_DING = "app.data_trail_comment_ding";

	// TIP
	public final static String APP_DATA_TIP_ = "app.data_tip_"; // 前缀

	// USER CONFIG
	public final static String APP_CONF_VERSION_NEW = "app.conf.version.new";
	public final static String APP_CONF_PHONE_ID = "app.conf.phone";
	public final static String APP_CONF_PHONE_NUMBER = "app.conf.phone_number";
	public final static String APP_CONF_SHOW_IMAGE = "app.conf.show_image";
	public final static String APP_CONF_AUTO_OFFLINE_DOWNLOAD = "app.conf.auto_offline_download";
	public final static String APP_CONF_FONT_SIZE = "app.conf.font_size";
	public final static String APP_CONF_NIGHT_MODE = "app.conf.night_mode";
	public final static String APP_CONF_SHOW_SUMMARY = "app.conf.show_summary";

	public final static String APP_CONF_POP_MESSAGE_NEWS = "app.conf.pop_message_news";
	public final static String APP_CONF_POP_MESSAGE_REPLYS = "app.conf.pop_message_replys";
	public final static String APP_CONF_POP_MESSAGE_DEV_UPDATE = "app.conf.pop_message_dev_update";
	public final static String APP_CONF_POP_MESSAGE_TRAIL_COMMENT = "app.conf.pop_message_trail_comment";
	public final static String APP_CONF_POP_MESSAGE_MEDALS = "app.conf.pop_message_medals";
	public final static String APP_CONF_POP_MESSAGE_TESTING_TRAIL_NOTICE = "app.conf.pop_message_testing_trail_notice";

	public final static String APP_CONF_IS_TESTING = "app.conf.is_testing";
	public final static String APP_CONF_POP_MESSAGE_TESTING_MSG = "app.conf.pop_message_testing_msg";
	public final static String APP_CONF_IS_DEV = "app.conf.is_dev";

	public final static String APP_CONF_NOTIFICATION_TAGS = "app.conf.notification_tags";
	public final static String APP_CONF_INVITE_UID = "app.conf.invite_uid";

	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";

}
