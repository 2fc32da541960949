package cn.dordator.news.bean;

/**
 * 接口地址：getApiUrl("news/topline") 得到 http://portal.example/news/api2/news/topline.json，
 * 与 common.URLs.ACTIVE_DEVICE_URL 同一基址；应答为 Result 的 {type,status,message}。
 */
public class URLs {

	public static final String API_BASE = cn.dordator.news.common.URLs.HTTP_PREFIX + "portal.example/news/api2/";

	/**
	 * path 带查询串时 .json 加在问号之前，例如 "news/list?id_only=1" 得到 .../news/list.json?id_only=1。
	 */
	public static String getApiUrl(String path) {
		int query = path.indexOf('?');
		if (query < 0)
			return API_BASE + path + ".json";
		return API_BASE + path.substring(0, query) + ".json" + path.substring(query);
	}
}
