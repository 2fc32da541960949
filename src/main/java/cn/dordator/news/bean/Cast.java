/*
 * Integer codes that identify in-app broadcast events, grouped by hex hundreds: 0x1XX user login
 * state, 0x2XX configuration, 0x3XX cached data. Location codes sit below 0x10 and the version
 * check at 0x401. All shown values differ, and none equals NO_MATCH (-1).
 */
package cn.dordator.news.bean;

public class Cast {
	public static final int NO_MATCH = -1;
	// 2XX - SYSTEM CONFIG
	public static final int CONF_CHANGED = 0x201;

	// 1XX - USER LEVEL
	public static final int LOGIN_SUCCESS = 0x101;
	public static final int LOGIN_CANCEL = 0x102;
	public static final int LOGOUT_SUCCESS = 0x103;

	// 3XX - CACHE DATA
	public static final int PROFILE_UPDATED = 0x302;
	public static final int USER_FAVORITE_SYNCED = 0x303;
	public static final int USER_MONEY_CHANGED = 0x304;

	// LOCATION SERVICES
	public static final int LOCATION_SUCCESS = 0x02;
	public static final int LOCATION_CITY_DIFFERENT = 0x04; // 当前GPS位置城市与之前缓存城市不一致
	public static final int LOCATION_CITY_CHANGED = 0x03;

	public static final int WEATHER_UPDATED = 0x301;
	
	public static final int APP_VERSION_CHECK = 0x0401;
}
