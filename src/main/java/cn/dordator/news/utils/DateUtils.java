/*
 * Provides time helpers in two units. The relative formatters and formatTimestamp take Unix
 * seconds, while isOlderThan and isNotBeforeToday take milliseconds. Day boundaries come from
 * Calendar in the default time zone: startOfDay and endOfDay bracket a date, and today, tomorrow
 * and yesterday are built from startOfDay.
 */
package cn.dordator.news.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	public static final String DATE_TIME_SLASH_FORMAT = "yyyy/MM/dd HH:mm";

	private static final int SECONDS_PER_YEAR = 365 * 24 * 60 * 60;
	private static final int SECONDS_PER_MONTH = 30 * 24 * 60 * 60;
	private static final int SECONDS_PER_DAY = 24 * 60 * 60;
	private static final int SECONDS_PER_HOUR = 60 * 60;
	private static final int SECONDS_PER_MINUTE = 60;

	private static String cachedText;

	/**
	 * The deprecated Date(year, month, day) constructor counts the year from 1900, so this is
	 * local midnight on 1 January 1900.
	 */
	static long dayOriginMillis = new Date(0, 0, 1).getTime();
	static long MILLIS_PER_DAY = 86400000L;

	public static Date today() {
		return getDateByDayOffset(0);
	}

	public static Date tomorrow() {
		return getDateByDayOffset(1);
	}

	public static Date yesterday() {
		return getDateByDayOffset(-1);
	}

	public static Date getDateByDayOffset(int dayOffset) {
		Calendar calendar = Calendar.getInstance();
		// Starting from local midnight strips the time of day, e.g. 13:30 goes back 13.5 hours;
		// whole calendar days are then added in the local time zone.
		calendar.setTime(startOfDay(now()));
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
		return calendar.getTime();
	}

	public static Date now() {
		return new Date(currentMillis());
	}

	public static Date fromMillis(long mills) {
		return new Date(mills);
	}

	public static long currentMillis() {
		return System.currentTimeMillis();
	}

	public static long toMillis(Date date) {
		return date.getTime();
	}

	public static long millisSince(long mills) {
		return Math.abs(currentMillis() - mills);
	}

	/**
	 * timestamp is in seconds, so 1500000000 becomes 1500000000000 ms before formatting in the
	 * default locale and time zone.
	 */
	public static String formatTimestamp(long timestamp, String template) {
		SimpleDateFormat formatter = new SimpleDateFormat(template);
		return formatter.format(new Date(timestamp * 1000));
	}

	/**
	 * timestamp is in milliseconds. Because the gap is absolute, a time more than millis in the
	 * future also counts as older.
	 */
	public static boolean isOlderThan(long timestamp, long millis) {
		long current = System.currentTimeMillis();
		return Math.abs(current - timestamp) > millis;
	}

	public static boolean isNotBeforeToday(long timestamp) {
		boolean result = false;
		long currentTime = System.currentTimeMillis();
		Date current = new Date(currentTime);
		Date target = new Date(timestamp);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = format.format(current);
		Date todayTime;
		// Formatting now as yyyy-MM-dd and parsing it back yields local midnight today. Any
		// millisecond timestamp at or after it gives true, future times included, and a parse
		// failure leaves false.
		try {
			todayTime = format.parse(currentDate);
			if (todayTime.getTime() - target.getTime() <= 0)
				result = true;

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String formatRelativeTime(long timestamp) {
		long timeGap = System.currentTimeMillis() / 1000 - timestamp; // 与现在时间相差了多少时间，即timeGap秒
		System.out.println("timeGap: " + timeGap);
		// Integer division truncates: a gap of 7199 s gives 1小时前, exactly 86400 s gives 24小时前, and
		// 200000 s gives 2天前. Gaps of 60 s or less, including negative ones, give 刚刚.
		return timeGap > 3 * SECONDS_PER_DAY ? Utils.formatDateTimeSlash(""
				+ timestamp)
				: timeGap > SECONDS_PER_DAY ? timeGap / SECONDS_PER_DAY + "天前"
						: timeGap > SECONDS_PER_HOUR ? timeGap
								/ SECONDS_PER_HOUR + "小时前"
								: timeGap > SECONDS_PER_MINUTE ? timeGap
										/ SECONDS_PER_MINUTE + "分钟前" : "刚刚";
	}

	public static String formatRelativeMinutes(long timestamp) {
		long timeGap = System.currentTimeMillis() / 1000 - timestamp; // 与现在时间相差了多少时间，即timeGap秒
		System.out.println("timeGap: " + timeGap);
		// Minutes round up: 61 s gives 2分钟前 and 3600 s gives 60分钟前. Any gap of 60 s or less,
		// including future times, shows 1分钟前.
		return timeGap > SECONDS_PER_HOUR ? Utils.formatDateTimeSlash(""
				+ timestamp)
				: timeGap > SECONDS_PER_MINUTE ? (int) Math
						.ceil(1.0 * timeGap / 60.0) + "分钟前"
						: "1分钟前";
	}

	/**
	 * Check if the specified date is within today.
	 *
	 * @param date
	 *            The date to check
	 * @return True if the date is within today, false otherwise
	 */
	public static boolean isWithinToday(Date date) {
		return isWithinDay(date, new Date());
	}

	public static boolean isWithinDay(Date target, Date day) {
		// Both ends are inclusive, from 00:00:00.000 to 23:59:59.999 of day's date in the default
		// zone.
		return target.getTime() >= startOfDay(day).getTime()
				&& target.getTime() <= endOfDay(day).getTime();
	}

	public static Date startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date endOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	public interface ChoseDateListener {
		public void onDateChosen(long milliseconds);
	}
}
