/*
 * Supplies full-screen image ads per slot id from a local cache that is refreshed in the
 * background from Baidu's ad endpoint. getBaiduImageAdImmediately returns the cached ad when it is
 * inside its start/end window. When the last fetch is over an hour old, it also schedules a fetch;
 * parseFromBaidu parses the answer and save2cache stores it for a later call. Entries are JSON
 * strings kept in AppContext properties under the screen-ad key plus "_" and the id.
 */
package cn.dordator.news.bean;

import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.Utils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenAd {

	/**
	 * Jackson reads and writes the private fields directly and ignores getters such as isOnline,
	 * so the cached JSON holds only sourceUrl, targetUrl, startedAt, endedAt and id.
	 */
	@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
	public static class ImageAd {
		private String sourceUrl;
		private String targetUrl;
		private Calendar startedAt, endedAt;
		private int id;

		public static ImageAd parseFromBaidu(String response) {
			// The answer is scanned with regexes, not parsed as JSON; each value is the first
			// match, cut at the next double quote.
			String clickUrl = matchGroup(response, "\"clickUrl\":\"(.+?)\"");
			String src = matchGroup(response, "\"src\":\"(.+?)\"");
			String time = matchGroup(response, "\"title\":\"(.+?)\"");
			String[] times = null;
			Calendar cStart = null, cEnd = null;
			if (null != time) {
				// The title must hold exactly two comma-separated times in yyyy-MM-dd:HH form, the
				// start and end of the ad. Any other count, or a part that fails to parse, leaves
				// both bounds null, and the method then returns null.
				times = time.split(",");

				if (2 == times.length) {
					// Y-m-d:H
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd:HH", Locale.getDefault());

					try {
						Date dStart = fmt.parse(times[0]);
						Date dEnd = fmt.parse(times[1]);
						if (null != dStart && null != dEnd) {
							cStart = Calendar.getInstance();
							cStart.setTime(dStart);
							cEnd = Calendar.getInstance();
							cEnd.setTime(dEnd);
						}

					} catch (Exception e) {
						// NOTHING
					}
				}
			}

			ImageAd ad = null;
			if (null != clickUrl && null != src && null != cStart && null != cEnd) {
				ad = new ImageAd();
				ad.sourceUrl = src;
				ad.targetUrl = clickUrl;
				ad.startedAt = cStart;
				ad.endedAt = cEnd;
			}
			return ad;
		}

		private static String matchGroup(String long_str, String regex) {
			// Compiles the pattern on every call and returns group 1 of the first match, or null
			// when nothing matches.
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(long_str);
			if (m.find()) {
				return m.group(1);
			}
			return null;
		}

		public static ImageAd getOnlineAd(int id) {
			ImageAd ad = null;
			String json = AppContext.getProperty(Prop.APP_DATA_SCREEN_AD
					+ "_" + id);
			// A missing entry or a stored literal "null" both count as no ad.
			if (null != json && !"null".equals(json)) {
				ad = StringUtils.parseJson(json, ImageAd.class);
				// An ad cached outside its time window is treated as absent but stays stored.
				if (!ad.isOnline()) {
					ad = null;
				}
			}
			return ad;
		}

		public static void save2cache(ImageAd ad) {
			AppContext.setProperty(
					Prop.APP_DATA_SCREEN_AD + "_" + ad.id
					, StringUtils.toJson(ad)
					);
		}

		public boolean isOnline() {
			Calendar current = Calendar.getInstance();
			// Both bounds are exclusive. Calendar.after and before return false for a null
			// argument, so an ad missing a bound is never online.
			return current.after(startedAt) && current.before(endedAt);
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getSourceUrl() {
			return sourceUrl;
		}

		public String getTargetUrl() {
			return targetUrl;
		}
	}

	public static ImageAd getBaiduImageAdImmediately(final int id) {
		ImageAd ad = ImageAd.getOnlineAd(id);

		// The last fetch time for this id plus one hour is the earliest moment at which another
		// fetch may start.
		final Calendar lastUpdatestamp = Calendar.getInstance();
		lastUpdatestamp
				.setTimeInMillis(Utils.toLongSafe(AppContext
						.getProperty(Prop.APP_DATA_SCREEN_AD_LAST_UPDATEd_AT + "_" + id)));
		lastUpdatestamp.add(Calendar.HOUR, 1); // 1 hour later

		Calendar current = Calendar.getInstance();
		if (current.after(lastUpdatestamp)) {
			// 首次加载此上下文或者当前时间比上次更新时间晚1小时，立即加载
			Q.execute(new Runnable() {
				@Override
				public void run() {
					String URL = "http://cb.baidu.com/ecom?di=" + id
							+ "&dcb=BAIDU_DUP_define&dtm=BAIDU_DUP2_SETJSONADSLOT";

					// 统一加载,store in next(non-immeniately loading) time
					Q.createQuery(AppContext.instance)
							.ajax(URL, String.class,
									new AjaxCallback<String>() {
										@Override
										public void callback(String url,
												final String object,
												AjaxStatus status) {
											// The timestamp is written before the status is
											// checked, so a failed or empty answer also delays the
											// next attempt by an hour.
											AppContext
													.setProperty(
															Prop.APP_DATA_SCREEN_AD_LAST_UPDATEd_AT
																	+ "_" + id,
															Long.valueOf(Calendar.getInstance()
																	.getTimeInMillis()));
											if (status.getCode() == 200
													&& !TextUtils.isEmpty(object)) {

												ImageAd ad = ImageAd
														.parseFromBaidu(object);
												if (null != ad) {
													// parseFromBaidu leaves id unset, and save2cache
													// builds its key from id, so the id must be set
													// first.
													ad.setId(id);
													ImageAd.save2cache(ad);
												}
											}
										}
									});
				}
			});
		}
		// Returns the ad found before any fetch was scheduled; a fetched ad is seen only by a
		// later call.
		return ad;
	}

}
