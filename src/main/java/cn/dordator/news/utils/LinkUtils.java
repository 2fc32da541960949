/*
 * Routes links opened inside the app. openLinkWithOptions passes lsapp links to parseLink, which
 * matches the path against each LinkType regex and fills a LinkObj. handleLinkObj then may require
 * login first and starts the screen for the matched type. http, https and ftp links go to the
 * external browser or to one of two in-app web activities, in some cases after
 * LoginUtils.checkLogin. The boolean result tells the caller whether the link was taken. The other
 * static methods parse, build, encode and split query strings and do not take part in this flow.
 */
package cn.dordator.news.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import cn.dordator.news.AppContext;
import cn.dordator.news.datamanage.CountManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.ui.base.CompatibleWebActivity;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.base.LsWebBrowserActivity;
import cn.dordator.news.ui.imageshow.ImagePreviewActivity;
import cn.dordator.news.ui.video.LiveVideoPalyerActivity;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.ui.video.YouKuPlayerActivity;
import cn.dordator.news.widget.SimpleBackPage;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class LinkUtils {

	/**
	 * LinkType
	 */
	public enum LinkType {
		/**
		 * Each pattern is matched against the link path without its leading slash, in declaration
		 * order, and the first match wins. Types with a capture group take everything after their
		 * prefix, slashes included, as group 1, which handleLinkObj decodes as Base64 JSON.
		 */
		NEWS("^news$"), SPECIAL("^special$"), IMAGE_NEWS("^image_news$"), TRAIL(
				"^trail$"), ASK("^ask$"), MY_EVENTS("^my_events$"),MY_MESSAGE("^my_messages$"),MY_MEDAL("^my_medal$"),
				HOT_NEWS("^hot_news$"), LIVE_VIDEO(
				"^live/([\\W\\w\\s]+)$"), SHOW_GALLERY("^show_gallery$"), SHOW_IMAGE(
				"^show_image/([\\W\\w\\s]+)$"), VIDEO_PLAYER(
				"^video/([\\W\\w\\s]+)$"), LIFE_COMMUNITY("^lifecommunity$");

		private String pattern;

		private LinkType(String pattern) {
			this.pattern = pattern;
		}

		public String getPattern() {
			return pattern;
		}

		/**
		 * Changing a pattern affects every later parseLink call, because each enum constant is a
		 * single shared instance.
		 */
		public void setPattern(String pattern) {
			this.pattern = pattern;
		}
	}

	/**
	 * 系统默认浏览器打开外部页面
	 */
	public static final String SYSTEM_BROWSER_PARAM = "_system_browser";
	/**
	 * app webview打开外部页面
	 */
	public static final String APP_BROWSER_PARAM = "_app_browser";
	/**
	 * 登录的参数
	 */
	public static final String NEED_LOGIN_PARAM = "_need_login";
	/**
	 * 浏览器样式的参数
	 */
	public static final String BROWSER_STYLE_PARAM = "_browser_style";
	/**
	 * 老版本的浏览器模式
	 */
	public static final String STYLE_OLD = "old";
	/**
	 * 新版本的浏览器模式
	 */
	public static final String STYLE_NEW = "new";

	/**
	 * *************************APP________CONFIG********************************
	 */

	/**
	 * LSApp
	 */
	public static final String SCHEME_APP = "lsapp";
	/**
	 * app scheme http头
	 */
	public static final String APP_URL_PREFIX = "lsapp://cn.dordator.news/";

	/**
	 * http
	 */
	public static final String SCHEME_HTTP = "http";

	/**
	 * https
	 */
	public static final String SCHEME_HTTPS = "https";

	/**
	 * ftp
	 */
	public static final String SCHEME_FTP = "ftp";

	/**
	 * 打开新闻内连接，在APP里面处理
	 * 
	 * @param activity
	 * @param url
	 */
	public static boolean openLink(Activity activity, String url) {
		return openLinkWithOptions(activity, url, "", true);
	}

	/**
	 * 打开新闻内连接，在APP里面处理
	 * 
	 * @param activity
	 * @param url
	 * @param showMoreActions
	 *            webview右上角是否显示更多操作条目
	 */
	public static boolean openLink(Activity activity, String url,
			final boolean showMoreActions) {
		return openLinkWithOptions(activity, url, "", showMoreActions);
	}

	/**
	 * 通用链接解析方法，配置参数表现webview行为
	 * 
	 * @param activity
	 * @param url
	 * @param title
	 *            url 地址title，空则使用默认title
	 * @param showMoreActions
	 *            显示更多
	 */
	public static boolean openLinkWithOptions(final Activity activity,
			final String url, final String title, final boolean showMoreActions) {
		boolean handled = false;
		// Every lsapp link counts as handled. This includes links that lack the full app prefix or
		// match no LinkType, which open nothing.
		if (url.startsWith(SCHEME_APP)) {
			handled = true;
			if (url.startsWith(LinkUtils.APP_URL_PREFIX)) {
				LinkObj linkObj = parseLink(url);
				if (linkObj != null) {
					handleLinkObj(activity, linkObj);
				}
			}
		} else if ((url.startsWith(LinkUtils.SCHEME_HTTP)
				|| url.startsWith(LinkUtils.SCHEME_HTTPS) || url
					.startsWith(LinkUtils.SCHEME_FTP))
				&& !StringUtils.isEmpty(url)) {
			handled = true;
			// Checked first, so a system-browser URL opens externally even from inside an in-app
			// web activity.
			if (Utils.isSystemBrowserUrl(url)) {
				Utils.openUrlExternal(activity, url);
			} else if (activity instanceof LsWebBrowserActivity
					|| activity instanceof CompatibleWebActivity) {
				// Inside an in-app web activity nothing is started and false is returned.
				handled = false;
			} else if (Utils.isOldBrowserUrl(url)) {
				// Old-style pages open in CompatibleWebActivity under bundle_key_url, without
				// title or showMoreActions. When login is required, the start happens inside the
				// listener given to LoginUtils.checkLogin.
				if (Utils.isLoginRequiredUrl(url)) {
					LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
						@Override
						public void onLoginSuccess() {
							Intent intent = new Intent(activity,
									CompatibleWebActivity.class);
							// _app_browser=1 is rewritten to =0 before loading, so
							// ?_app_browser=1&id=2 becomes ?_app_browser=0&id=2.
							intent.putExtra("bundle_key_url",
									url.replace(APP_BROWSER_PARAM + "=1",
											APP_BROWSER_PARAM + "=0"));
							activity.startActivity(intent);
						}
					});

				} else {
					Intent intent = new Intent(activity,
							CompatibleWebActivity.class);
					intent.putExtra("bundle_key_url",
							url.replace(APP_BROWSER_PARAM + "=1",
									APP_BROWSER_PARAM + "=0"));
					activity.startActivity(intent);
				}
			} else {
				// Other URLs open in LsWebBrowserActivity with url, title and showMoreActions
				// extras. When login is required, they also go through LoginUtils.checkLogin
				// first.
				if (Utils.isLoginRequiredUrl(url)) {
					LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
						@Override
						public void onLoginSuccess() {
							Intent intent = new Intent(activity,
									LsWebBrowserActivity.class);
							intent.putExtra("url",
									url.replace(APP_BROWSER_PARAM + "=1",
											APP_BROWSER_PARAM + "=0"));
							intent.putExtra("title", title);
							intent.putExtra("showMoreActions", showMoreActions);
							activity.startActivity(intent);
						}
					});

				} else {
					Intent intent = new Intent(activity,
							LsWebBrowserActivity.class);
					intent.putExtra("url", url.replace(
							LinkUtils.APP_BROWSER_PARAM + "=1",
							LinkUtils.APP_BROWSER_PARAM + "=0"));
					intent.putExtra("title", title);
					intent.putExtra("showMoreActions", showMoreActions);
					activity.startActivity(intent);
				}
			}
		}
		// Stays false for any URL without one of the handled schemes, such as a mailto: link.
		return handled;
	}

	/**
	 * 解析链接对象
	 * 
	 * @param activity
	 * @param linkObj
	 */
	public static void handleLinkObj(final Activity activity,
			final LinkObj linkObj) {
		// Uses LinkObj.parseQuery, so query values here are not URL-decoded.
		HashMap<String, String> params = linkObj.parseQuery();
		// A guest is sent to login only when _need_login parses to exactly 1. A missing or
		// non-numeric value counts as 0. After login the same link object is handled again.
		if (params.containsKey(NEED_LOGIN_PARAM)
				&& StringUtils.toInt(params.get(NEED_LOGIN_PARAM), 0) == 1
				&& !UserManager.isLoggedIn()) {
			LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
				@Override
				public void onLoginSuccess() {
					handleLinkObj(activity, linkObj);
				}
			});
		} else {
			// NEWS, IMAGE_NEWS and SPECIAL work the same way. Each reports the raw id string, then
			// opens its page with the id as an int (0 when missing or non-numeric) and the full
			// link under LINK_URL.
			if (LinkType.NEWS == linkObj.getLinkType()) {
				// 统计文章点击
				CountManager.reportStat(linkObj.parseQuery().get("id"));
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("bundle_key_id",
						StringUtils.toInt(linkObj.parseQuery().get("id"), 0));
				args.put("LINK_URL", linkObj.getUrl());
				LsSimpleBackActivity.startActivity(activity, args,
						SimpleBackPage.NEWS_INFO_FRAGMENT);
			} else if (LinkType.IMAGE_NEWS == linkObj.getLinkType()) {
				// 统计文章点击
				CountManager.reportStat(linkObj.parseQuery().get("id"));
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("bundle_key_id",
						StringUtils.toInt(linkObj.parseQuery().get("id"), 0));
				args.put("LINK_URL", linkObj.getUrl());
				LsSimpleBackActivity.startActivity(activity, args,
						SimpleBackPage.IMAGE_NEWS);
			} else if (LinkType.SPECIAL == linkObj.getLinkType()) {
				// 统计文章点击
				CountManager.reportStat(linkObj.parseQuery().get("id"));
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("bundle_key_id",
						StringUtils.toInt(linkObj.parseQuery().get("id"), 0));
				args.put("LINK_URL", linkObj.getUrl());
				LsSimpleBackActivity.startActivity(activity, args,
						SimpleBackPage.SPECIAL_NEWS);
			} else if (LinkType.ASK == linkObj.getLinkType()) {
				// ASK and LIFE_COMMUNITY pass the id under their own keys and send no link URL.
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("life_id_key",
						StringUtils.toInt(linkObj.parseQuery().get("id"), 0));
				LsSimpleBackActivity.startActivity(activity, args,
						SimpleBackPage.LIFE_DETAIL);
			} else if (LinkType.TRAIL == linkObj.getLinkType()) {
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("bundle_key_id",
						StringUtils.toInt(linkObj.parseQuery().get("id"), 0));
				// Only the presence of is_from_user is checked, so is_from_user=0 still sets the
				// flag.
				if (linkObj.parseQuery().containsKey("is_from_user")) {
					args.put("bundle_key_from_user_center", true);
				}
				LsSimpleBackActivity.startActivity(activity, args,
						SimpleBackPage.HOT_LINE_INFO);
			} else if (LinkType.LIFE_COMMUNITY == linkObj.getLinkType()) {
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("life_community_id_key",
						StringUtils.toInt(linkObj.parseQuery().get("id"), 0));
				LsSimpleBackActivity.startActivity(activity, args,
						SimpleBackPage.LIFE_COMMUNITY);
			} else if (linkObj.getLinkType() == LinkType.SHOW_IMAGE) {
				// Group 1 of the SHOW_IMAGE pattern is the Base64 JSON that follows show_image/.
				String jsonParam = linkObj.getParams()[1];
				try {
					JSONObject jo = decodeJsonParam(jsonParam);
					// The JSON must hold current, imgs and water_mark. A missing key or bad
					// encoding throws, is caught below, and nothing opens.
					int currentIndex = jo.getInt("current");
					String[] images = new String[jo.getJSONArray("imgs")
							.length()];
					// An empty imgs array opens nothing.
					if (images.length >= 1) {
						// An index past the end is clamped to the last image: with 3 images and
						// current 7, index 2 is shown.
						if (currentIndex > images.length - 1) {
							currentIndex = images.length - 1;
						}
						for (int i = 0; i < jo.getJSONArray("imgs").length(); i++) {
							images[i] = jo.getJSONArray("imgs").getString(i);
						}
						int waterMask = jo.getInt("water_mark");
						Intent intent = new Intent(activity,
								ImagePreviewActivity.class);
						// Only water_mark equal to 1 turns the watermark on; any other number
						// turns it off.
						intent.putExtra("bundle_key_water_mark",
								waterMask == 1 ? true : false);
						intent.putExtra("bundle_key_images",
								new ArrayList<String>(Arrays.asList(images)));
						intent.putExtra("bundle_key_index", currentIndex);
						activity.startActivity(intent);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (linkObj.getLinkType() == LinkType.VIDEO_PLAYER) {
				String jsonParam = linkObj.getParams()[1];
				try {
					JSONObject jo = decodeJsonParam(jsonParam);
					String sVideo = jo.getString("videouri");
					String sVideoType = jo.getString("source");
					// Sources other than youku, official and qqvideo (case-insensitive) are
					// ignored and nothing is shown to the user.
					if ("youku".equalsIgnoreCase(sVideoType)) {
						Intent openYoukuVideo = new Intent(activity,
								YouKuPlayerActivity.class);
						openYoukuVideo.putExtra("vid", sVideo);
						activity.startActivity(openYoukuVideo);
					} else if ("official".equalsIgnoreCase(sVideoType)
							|| "qqvideo".equalsIgnoreCase(sVideoType)) {
						Intent openVideoScreen = new Intent(activity,
								NormalVideoPalyerActivity.class);
						openVideoScreen.putExtra("video_url", sVideo);
						openVideoScreen.putExtra("video_type", sVideoType);
						activity.startActivity(openVideoScreen);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (linkObj.getLinkType() == LinkType.MY_EVENTS) {
				// These four types take no parameters. MY_EVENTS opens MY_RELATIVES and MY_MESSAGE
				// opens USER_CENTER.
				LsSimpleBackActivity
						.startActivity(activity, null, SimpleBackPage.MY_RELATIVES);
			}else if (linkObj.getLinkType() == LinkType.MY_MESSAGE) {
				LsSimpleBackActivity
						.startActivity(activity, null, SimpleBackPage.USER_CENTER);
			} else if (linkObj.getLinkType() == LinkType.MY_MEDAL) {
				LsSimpleBackActivity
						.startActivity(activity, null, SimpleBackPage.MY_MEDAL);
			} else if (linkObj.getLinkType() == LinkType.HOT_NEWS) {
				LsSimpleBackActivity.startActivity(activity, null,
						SimpleBackPage.HOT_VIEW_PAGE);
			} else if (linkObj.getLinkType() == LinkType.LIVE_VIDEO) {
				String jsonParam = linkObj.getParams()[1];
				try {
					JSONObject jo = decodeJsonParam(jsonParam);
					String sVideo = jo.getString("liveurl");
					// The intent is built on the application context but started from the
					// activity.
					Intent openLiveVideoScreen = new Intent(
							AppContext.getInstance(),
							LiveVideoPalyerActivity.class);
					openLiveVideoScreen.putExtra("video_url", sVideo);
					activity.startActivity(openLiveVideoScreen);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Reached by SHOW_GALLERY, which has a pattern but no branch here, and by a null
				// link type.
				Toast.makeText(AppContext.getInstance(),
						"当前版本不支持此功能，请升级到最新版本", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 解析lsapp链接中经过base64编码的json参数
	 * 
	 * @param jsonParam
	 * @throws org.json.JSONException
	 * @throws java.io.UnsupportedEncodingException
	 */
	private static JSONObject decodeJsonParam(String jsonParam)
			throws JSONException, UnsupportedEncodingException {
		String encodedJsonParam = SecurityUtils.fromUrlSafe(jsonParam);
		// Missing '=' padding is restored to a multiple of four. A 10-character string gets 2
		// added and becomes 12.
		if (encodedJsonParam.length() % 4 != 0) {
			int leftPadding = 4 - encodedJsonParam.length() % 4;
			for (int i = 0; i < leftPadding; i++) {
				encodedJsonParam += '=';
			}
		}
		// Base64.decode throws IllegalArgumentException on invalid input. The callers in
		// handleLinkObj catch Exception and drop the link.
		String jsonParamStr = new String(Base64.decode(encodedJsonParam,
				Base64.DEFAULT), "utf-8");
		return new JSONObject(jsonParamStr);
	}

	/**
	 * 链接解析，自动过滤http,https等非程序内链接
	 * 
	 * @param link
	 */
	public static LinkObj parseLink(String link) {
		LinkObj linkObj = null;
		// The prefix may appear anywhere in link. A URISyntaxException is printed and leaves the
		// result null.
		if (link.contains(LinkUtils.APP_URL_PREFIX)) {
			URI uri = null;
			try {
				uri = new URI(link);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (uri != null && !StringUtils.isEmpty(uri.getPath())) {
				String path = uri.getPath().substring(1);
				// Returns at the first matching type. The bare prefix leaves an empty path that no
				// pattern matches, so the result is null.
				for (LinkType clicktype : LinkType.values()) {
					Pattern p = Pattern.compile(clicktype.getPattern());
					Matcher m = p.matcher(path);
					if (m.find()) {
						linkObj = new LinkObj();
						linkObj.setLinkType(clicktype);
						int length = m.groupCount();
						String[] param = new String[length + 1];
						// params[0] holds the whole match and params[i] holds group i.
						for (int i = 0; i <= length; i++) {
							param[i] = m.group(i);
						}
						linkObj.setParams(param);
						// URI.getQuery returns the query with percent escapes already decoded.
						linkObj.setQuery(uri.getQuery());
						linkObj.setUrl(link);
						return linkObj;
					}
				}
			}
		}
		return linkObj;
	}

	/**
	 * 解析查询字符串，不对空格或特殊字符做转码处理
	 * 
	 * @param queryString
	 */
	public static Map<String, String> parseQueryString(String queryString) {
		return parseQueryStringDecoded(queryString, false);
	}

	/**
	 * 解析查询字符串，decode为true时对空格或特殊字符做转码处理
	 * 
	 * @param queryString
	 * @param decode
	 */
	public static Map<String, String> parseQueryStringDecoded(
			String queryString, boolean decode) {
		// A null query is treated as empty and yields an empty map.
		queryString = (queryString == null) ? "" : queryString;
		Map<String, String> queries = new HashMap<String, String>();
		String[] splitQueryString = queryString.split("&");
		for (String query : splitQueryString) {
			if (!StringUtils.isEmpty(query)) {
				int split = query.indexOf('=');
				// Pieces without '=' or with an empty name are skipped. The value keeps any later
				// '=', so a=1=2&=x&b gives {a=1=2}, and a= gives a with an empty value.
				if (split > 0) {
					String name = query.substring(0, split);
					String value = (split + 1 >= query.length()) ? "" : query
							.substring(split + 1, query.length());
					// If decoding fails with UnsupportedEncodingException the raw text is kept.
					// Duplicate names keep the last value.
					if (decode)
						try {
							name = URLDecoder.decode(name, "utf-8");
							value = URLDecoder.decode(value, "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
					queries.put(name, value);
				}
			}
		}
		return queries;
	}

	/**
	 * 将map构建成请求参数,map的value会执行toString()做拼接
	 * 
	 * @param map
	 * @param encode
	 */
	public static String buildQueryString(Map<String, ?> map, boolean encode) {
		StringBuilder ret = new StringBuilder();
		for (String key : map.keySet()) {
			String name = key;
			// Every value must be non-null because toString is called on it. Pairs follow the
			// map's iteration order.
			String value = map.get(key).toString();
			if (encode) {
				try {
					name = URLEncoder.encode(name, "utf-8");
					value = URLEncoder.encode(value, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			ret.append('&').append(name).append('=').append(value);
		}
		// The leading '&' is dropped. With encode, {a=1, b=x y} gives a=1&b=x+y, and an empty map
		// gives an empty string.
		return (ret.length() > 0) ? ret.substring(1) : "";
	}

	/**
	 * 将请求参数格式化并转码
	 * 
	 * @param queryString
	 */
	public static String encodeQueryString(String queryString) {
		queryString = (queryString == null) ? "" : queryString;
		StringBuilder builderQuery = new StringBuilder();
		String[] splitQueryString = queryString.split("&");
		for (String query : splitQueryString) {
			if (!StringUtils.isEmpty(query)) {
				int s = query.indexOf('=');
				// Filters the same way as parseQueryStringDecoded, but keeps order and duplicates.
				// q=a b&x becomes q=a+b.
				if (s > 0) {
					String name = query.substring(0, s);
					String value = (s + 1 >= query.length()) ? "" : query
							.substring(s + 1, query.length());
					builderQuery.append('&');
					try {
						builderQuery.append(URLEncoder.encode(name, "utf-8"))
								.append('=')
								.append(URLEncoder.encode(value, "utf-8"));
					} catch (UnsupportedEncodingException e) {
						// If UTF-8 encoding fails, the pair is appended unencoded.
						builderQuery.append(name).append('=').append(value);
					}
				}
			}
		}
		return (builderQuery.length() > 0) ? builderQuery.substring(1) : "";
	}

	/**
	 * 分割action和query queryString
	 * 
	 * @param actionQueryString
	 */
	public static String[] splitPathAndQuery(String actionQueryString) {
		// Uses the first ':' and the first '?'. lsapp:news?id=3 gives [news, id=3]. With no '?',
		// or a '?' before the ':', everything after ':' becomes the path. With no ':', two empty
		// strings are returned.
		String[] outPath = new String[] { "", "" };
		if (actionQueryString.indexOf(':') >= 0) {
			// : 后面到? 前面就是action 剩余的就是query
			if ((actionQueryString.indexOf('?') >= 0)
					&& actionQueryString.indexOf('?') > actionQueryString
							.indexOf(':')) {
				outPath[0] = actionQueryString.substring(
						actionQueryString.indexOf(':') + 1,
						actionQueryString.indexOf('?'));
				outPath[1] = actionQueryString.substring(actionQueryString
						.indexOf('?') + 1);
			} else {
				outPath[0] = actionQueryString.substring(actionQueryString
						.indexOf(':') + 1);
				outPath[1] = "";
			}
		}
		return outPath;
	}
}
