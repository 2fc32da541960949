/*
 * Static text helpers: relative-time labels for dates, URL query parsing, building and
 * re-encoding, JSON conversion through the app-wide mapper in AppContext, joining, buffered
 * concatenation, underscore-to-camel conversion, URI splitting, reversal, and attaching size or
 * image spans. The methods are independent; the only shared state is the buffer concatShared locks
 * on.
 */
package cn.dordator.news.common;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Format;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Reused by concatShared under its own lock and cut back to about 256 characters of capacity,
	 * so one long concatenation does not keep a large array alive.
	 */
	static StringBuffer sharedBuffer = new StringBuffer(256);

	/**
	 * 格式化时间
	 */
	public static String formatRelativeTime(Date msecond) {
		Calendar cd = Calendar.getInstance();
		String ftime = "";
		// 判断是否是同一天
		String curDate = Format.FMT_DATE_DAY.format(cd.getTime());
		String paramDate = Format.FMT_DATE_DAY.format(msecond);
		// Same calendar day under FMT_DATE_DAY: less than an hour shows minutes, or 刚刚 for 0 or
		// fewer, otherwise whole hours, so 150 minutes ago gives 2小时前.
		if (curDate.equals(paramDate)) {
			int hour = (int) ((cd.getTimeInMillis() - msecond.getTime()) / (1000 * 3600));
			int min = (int) ((cd.getTimeInMillis() - msecond.getTime()) / (1000 * 60));
			if (hour == 0)
				ftime = min <= 0 ? "刚刚" : min + "分钟前";
			else
				ftime = hour + "小时前";
			return ftime;
		}

		// Counts whole 86400000 ms blocks since the epoch, so the day difference follows UTC day
		// boundaries, not the local date compared above; 30 hours back can give 1 or 2.
		long lt = msecond.getTime() / 86400000;
		long ct = cd.getTimeInMillis() / 86400000;
		int days = (int) (ct - lt);
		// Reached when the local dates differ but the UTC day is the same, so the minute and hour
		// labels are reused.
		if (days == 0) {
			int hour = (int) ((cd.getTimeInMillis() - msecond.getTime()) / (1000 * 3600));
			int min = (int) ((cd.getTimeInMillis() - msecond.getTime()) / (1000 * 60));
			if (hour == 0)
				ftime = min <= 0 ? "刚刚" : min + "分钟前";
			else
				ftime = hour + "小时前";
		} else if (days == 1) {
			ftime = "昨天";
		} else if (days == 2) {
			ftime = "前天";
		} else if (days > 2 && days <= 10) {
			ftime = days + "天前";
		} else if (days > 10) {
			// Beyond 10 days the plain date is shown; a negative day count matches no branch and
			// returns the empty string.
			ftime = Format.FMT_DATE_DAY.format(msecond);
		}
		return ftime;
	}

	public static Map<String, String> parseQuery(String query) {
		return parseQuery(query, false);
	}

	/**
	 * Splits on & and then on the first =; pieces without = or with an empty name are dropped, and
	 * a later duplicate name overwrites an earlier one. "a=1&b=&=3&c" gives {a=1, b=""}; null
	 * gives an empty map. A failed decode keeps the raw text.
	 */
	public static Map<String, String> parseQuery(String query, boolean decode) {
		if (query == null)
			query = "";
		Map<String, String> maps = new HashMap<String, String>();
		for (String param : query.split("&")) {
			if (TextUtils.isEmpty(param))
				continue;
			int index = param.indexOf('=');
			if (index > 0) {
				String name = param.substring(0, index);
				String value = index + 1 >= param.length() ? ""
						: param.substring(index + 1, param.length());
				if (decode)
					try {
						name = URLDecoder.decode(name, "utf-8");
						value = URLDecoder.decode(value, "utf-8");
					} catch (UnsupportedEncodingException e) {
					}
				maps.put(name, value);
			}
		}
		return maps;
	}

	/**
	 * Emits key=value pairs joined by & in the map's iteration order, converting each value with
	 * toString; an empty map yields "".
	 */
	public static String buildQuery(Map<String, ?> params, boolean encode) {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			String value = params.get(key).toString();
			if (encode)
				try {
					key = URLEncoder.encode(key, "utf-8");
					value = URLEncoder.encode(value, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			query.append('&').append(key).append('=').append(value);
		}
		return query.length() > 0 ? query.substring(1) : "";
	}

	/**
	 * Re-encodes each name=value pair in UTF-8 and drops pieces the same way parseQuery does, so
	 * "q=a b&x" becomes "q=a+b".
	 */
	public static String encodeQuery(String query) {
		if (query == null)
			query = "";
		StringBuilder qry = new StringBuilder();
		for (String param : query.split("&")) {
			if (TextUtils.isEmpty(param))
				continue;
			int index = param.indexOf('=');
			if (index > 0) {
				String name = param.substring(0, index);
				String value = index + 1 >= param.length() ? ""
						: param.substring(index + 1, param.length());
				qry.append('&');
				try {
					qry.append(URLEncoder.encode(name, "utf-8")).append('=')
							.append(URLEncoder.encode(value, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					qry.append(name).append('=').append(value);
				}
			}
		}
		return qry.length() > 0 ? qry.substring(1) : "";
	}

	/**
	 * Empty input and any parse error both return null; the error is printed, not thrown.
	 */
	public static <T> T parseJson(String json, Class<T> clazz) {
		T result = null;
		if (!TextUtils.isEmpty(json))
			try {
				result = AppContext.jsonMapper.readValue(json, clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * A null argument and any serialization failure both give the text "null".
	 */
	public static String toJson(Object data) {
		try {
			return data == null ? "null" : AppContext.jsonMapper.writeValueAsString(data);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "null";
	}

	/**
	 * Each element is prefixed with the delimiter and the first prefix is cut off, so ["a","b"]
	 * with "-" gives "a-b"; a null delimiter means a comma.
	 */
	public static String join(Iterable<?> list, String delimiter) {
		StringBuilder sb = new StringBuilder();
		if (delimiter == null)
			delimiter = ",";
		for (Object obj : list)
			sb.append(delimiter).append(obj);
		return sb.length() > 0 ? sb.substring(delimiter.length()) : "";
	}

	public static String concatShared(Object... objs) {
		synchronized (sharedBuffer) {
			sharedBuffer.setLength(0);
			for (Object obj : objs)
				sharedBuffer.append(obj);
			String result = sharedBuffer.toString();
			// The result is taken first; then a grown buffer is truncated to 256 so trimToSize
			// brings capacity back down, and it is emptied.
			if (sharedBuffer.capacity() > 256) {
				sharedBuffer.setLength(256);
				sharedBuffer.trimToSize();
				sharedBuffer.setLength(0);
			}
			return result;
		}
	}

	private static final Pattern UnderscoreLowerPattern = Pattern
			.compile("(_|^)([a-z])");

	/**
	 * Uppercases matched letters in place, which keeps later match positions valid, then drops
	 * every underscore. When exceptFirst is false the first match is left alone: "user_name" gives
	 * "userName", and with true it gives "UserName".
	 */
	public static String toCamelCase(String str, boolean exceptFirst) {
		StringBuilder sb = new StringBuilder(str);
		Matcher matcher = UnderscoreLowerPattern.matcher(str);
		int index = 0;
		while (matcher.find()) {
			MatchResult res = matcher.toMatchResult();
			int pos = matcher.toMatchResult().start(2);
			if (index++ == 0 && !exceptFirst)
				continue;
			sb.replace(pos, pos + 1, res.group(2).toUpperCase());
		}
		return sb.toString().replaceAll("_", "");
	}

	/**
	 * The path lies between the first ':' and the first '?', and the query follows '?';
	 * "app:news/list?id=3" gives {"news/list","id=3"}. A '?' before the ':' leaves everything
	 * after ':' as path, and no ':' gives two empty strings.
	 */
	public static String[] splitUriPathAndQuery(String uri) {
		String[] parts = new String[] { "", "" };
		if (uri.indexOf(':') >= 0) {
			if (uri.indexOf('?') >= 0 && uri.indexOf('?') > uri.indexOf(':')) {
				parts[0] = uri.substring(uri.indexOf(':') + 1,
						uri.indexOf('?'));
				parts[1] = uri.substring(uri.indexOf('?') + 1);
			} else {
				parts[0] = uri.substring(uri.indexOf(':') + 1);
				parts[1] = "";
			}
		}
		return parts;
	}

	/**
	 * Swaps characters from both ends toward the middle; strings of length 0 or 1 come back
	 * unchanged.
	 */
	public static String reverse(String str) {
		char[] chars = str.toCharArray();
		int length = chars.length - 1;
		if (length > 0) {
			for (int i = 0; i < chars.length / 2; i++) {
				char c = chars[length - i];
				chars[length - i] = chars[i];
				chars[i] = c;
			}
			str = new String(chars);
		}
		return str;
	}

	/**
	 * The span is returned even when ss is null, so the caller can attach it later.
	 */
	public static CharacterStyle applyRelativeSize(SpannableStringBuilder ss,
			int start, int end, float proportion) {
		CharacterStyle span = new RelativeSizeSpan(proportion);
		if (ss != null)
			ss.setSpan(span, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle applyImageSpan(SpannableStringBuilder ss,
			int start, int end, int resId, int verticalAlignment) {
		CharacterStyle span = new ImageSpan(AppContext.context, resId,
				verticalAlignment);
		if (ss != null)
			ss.setSpan(span, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

}
