/*
 * Shared date formats and validation regexes kept as constants; the Pattern objects are compiled
 * once when the class loads.
 */
package cn.dordator.news.bean;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * 日期处理类
 * 
 */
public class Format {
	/**
	 * SS is the millisecond field padded to at least two digits, and dashes and underscores stand
	 * in for spaces and colons, so the text has neither.
	 */
	public static final SimpleDateFormat FMT_DATE_FILENAME = new SimpleDateFormat(
			"yyyy-MM-dd_HH-mm-ss_SS");
	public static final SimpleDateFormat FMT_DATE_FULL_SECOND = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat FMT_DATE_FULL_MINUTE = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat FMT_DATE_DAY = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static final SimpleDateFormat FMT_DATE_SHORTYEAR = new SimpleDateFormat(
			"yy-MM-dd");
	public static final SimpleDateFormat FMT_DATE_DAY_CLEAN = new SimpleDateFormat(
			"yyyyMMdd");
	public static final SimpleDateFormat FMT_DATE_DAY_SLASH = new SimpleDateFormat(
			"yyyy/MM/dd");
	/**
	 * EEEE gives the full weekday name in the default locale, followed by a line break and then
	 * the date.
	 */
	public static final SimpleDateFormat FMT_DATE_DAY_AND_WEEK = new SimpleDateFormat(
			"EEEE\nyyyy-MM-dd");
	/**
	 * Without ^ or $ anchors, matches() still demands the whole string, but find() accepts an
	 * address inside longer text.
	 */
	public static final Pattern FMT_STRING_EMAIL = Pattern
			.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	/**
	 * Eleven digits starting 13, 14, 15 or 18, with an optional leading 0: "13800000000" and
	 * "013800000000" match, "12800000000" does not.
	 */
	public static final Pattern FMT_STRING_MOBILE = Pattern
			.compile("^0?1[3458][0-9]{9}$");
	/**
	 * "-3.5" and "42" match; ".5", "3." and "+1" do not.
	 */
	public static final Pattern FMT_STRING_NUMERIC = Pattern
			.compile("^-?[0-9]{1,}([.][0-9]+)?$");// 整数或者小数

}
