/*
 * Persists search histories, search label lists and per-account profile counters. History and
 * label calls each submit a task to the app's executor and return at once. Loaded data reaches the
 * caller only through the listener interfaces at the end, called from inside that task. Label data
 * comes from fetch methods that cache a successful server response under a key, which the matching
 * load method later reads and parses. The counters are read and written synchronously in
 * preferences named after the logged-in user or the device.
 */
package cn.dordator.news.utils;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeSearchLabels;
import cn.dordator.news.bean.news.NewsSearchHotLabels;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.datamanage.UserManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 此工具类基于 {@link LsCache}，并为网络数据做了缓存机制
 */
public class CacheUtils {

	/**
	 * The passed map is trimmed in place inside the background task, after this method has
	 * returned, and the remaining pairs are written as one JSON object under the key
	 * loadLifeSearchHistory reads.
	 */
	public static void saveLifeSearchHistory(final Map<String, Long> history) {
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				// Keeps at most 5 entries. Each pass drops the key whose value ranks lowest by
				// StringUtils.toLong of its text. On a tie the strict comparison keeps the first such
				// key in iteration order. With 7 entries, two passes remove two keys.
				while (history.size() > 5) {
					long temp = Long.MAX_VALUE;
					String remove = "";
					for (String key : history.keySet()) {
						if (StringUtils.toLong(history.get(key).toString()) < temp) {
							temp = StringUtils.toLong(history.get(key).toString());
							remove = key;
						}
					}
					history.remove(remove);
				}
				try {
					JSONObject jHistory = new JSONObject();
					for (String key : history.keySet()) {
						jHistory.put(key, history.get(key));
					}
					LsCache.get(AppContext.getInstance()).put(
							"life_search_history.json", jHistory);
				} catch (JSONException e) {

					// If building the JSON fails, nothing is written and the previously cached
					// history stays.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * If nothing is cached the listener is never called, and one unreadable entry ends the whole
	 * load with no callback.
	 */
	public static void loadLifeSearchHistory(
			final OnGetLifeSearchHistoryListener listener) {
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject jHistory = LsCache.get(AppContext.getInstance()).getAsJSONObject(
						"life_search_history.json");
				if (jHistory != null) {
					Iterator<String> keys = jHistory.keys();
					Map<String, Long> mHistory = new LinkedHashMap<String, Long>();
					String key;
					try {
						while (keys.hasNext()) {
							key = keys.next();
							mHistory.put(key, jHistory.getLong(key));
						}
						if (listener != null) {
							// Sorting runs only when a listener exists; the result of
							// Utils.sortMapByValueDesc replaces the insertion-ordered map before
							// it is handed over.
							mHistory = Utils.sortMapByValueDesc(mHistory);
							listener.onHistoryLoaded(mHistory);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Same trimming and saving as saveLifeSearchHistory, under a separate key, so the news and
	 * life histories never overwrite each other.
	 */
	public static void saveNewsSearchHistory(final Map<String, Long> history) {
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				// Example: values 1 to 7 lose the keys holding 1 and then 2, leaving five.
				while (history.size() > 5) {
					long temp = Long.MAX_VALUE;
					String remove = "";
					for (String key : history.keySet()) {
						if (StringUtils.toLong(history.get(key).toString()) < temp) {
							temp = StringUtils.toLong(history.get(key).toString());
							remove = key;
						}
					}
					history.remove(remove);
				}
				try {
					JSONObject jHistory = new JSONObject();
					for (String key : history.keySet()) {
						jHistory.put(key, history.get(key));
					}
					LsCache.get(AppContext.getInstance()).put(
							"news_search_history.json", jHistory);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Mirrors loadLifeSearchHistory for the news history key, with the same cases that produce no
	 * callback.
	 */
	public static void loadNewsSearchHistory(
			final OnGetNewsSearchHistoryListener listener) {
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject jHistory = LsCache.get(AppContext.getInstance()).getAsJSONObject(
						"news_search_history.json");
				if (jHistory != null) {
					Iterator<String> keys = jHistory.keys();
					Map<String, Long> mHistory = new LinkedHashMap<String, Long>();
					String key;
					try {
						while (keys.hasNext()) {
							key = keys.next();
							mHistory.put(key, jHistory.getLong(key));
						}
						if (listener != null) {
							mHistory = Utils.sortMapByValueDesc(mHistory);
							listener.onHistoryLoaded(mHistory);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 默认搜索热词
	public static void loadLifeSearchLabels(
			final onGetLifeSearchLabelsListener listener) {
		// Prefers labels cached by fetchLifeSearchLabels and falls back to the bundled asset. The
		// asset copy is not written back, so it is read again on every call until a fetch
		// succeeds.
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject labels = LsCache.get(AppContext.getInstance()).getAsJSONObject(
						"life_labels.json");
				if (labels == null) {
					// 如果缓存中没有 则从assets文件夹读取离线包
					try {
						// If the asset text is not valid JSON, labels stays null and the listener
						// is skipped.
						labels = new JSONObject(FileUtils.readFileFromAssets(
								AppContext.getInstance(), "ask_label.json"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				if (labels != null) {
					try {
						// If Parser.parseEntity throws, the exception is only printed and no
						// callback happens.
						LifeSearchLabels mLabels = Parser.parseEntity(
								new LifeSearchLabels(), labels.toString());
						if (listener != null) {
							listener.onLabelsLoaded(mLabels);
						}
					} catch (HttpResponseResultException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Requests the label list and caches the raw body only when Parser.parseResponse reports code
	 * 0, so an error reply never replaces stored labels. A loadLifeSearchLabels call made before
	 * the response arrives still sees the old cache.
	 */
	public static void fetchLifeSearchLabels() {
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				DataManage.request(
						URLs.buildApiUrl("ask/labels", new String[] {}),
						HttpParamsFactory.HttpParamType.SIMPLE, KJHTTPFactory
								.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), null, 0,
						new HttpCallBack() {
							@Override
							public void onSuccess(String str) {
								try {
									if (Parser.parseResponse(str).getCode() == 0) {
										LsCache.get(AppContext.getInstance())
												.put("life_labels.json",
														new JSONObject(str));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// super.onSuccess runs after the caching step in every case,
								// whatever the code and even if parsing failed.
								super.onSuccess(str);
							}
						});
			}
		});
	}

	/**
	 * There is no bundled fallback here, so the listener is never called until fetchNewsHotLabels
	 * has cached a response.
	 */
	public static void loadNewsSearchHotLabels(
			final onGetNewsSearchHotLabelsListener listener) {
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject labels = LsCache.get(AppContext.getInstance()).getAsJSONObject(
						"news_hot_search.json");
				if (labels != null) {
					try {
						NewsSearchHotLabels mLabels = Parser.parseEntity(
								new NewsSearchHotLabels(), labels.toString());
						if (listener != null) {
							listener.onHotLabelsLoaded(mLabels);
						}
					} catch (HttpResponseResultException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Applies the same code-0 caching rule as fetchLifeSearchLabels, writing the key that
	 * loadNewsSearchHotLabels reads.
	 */
	public static void fetchNewsHotLabels() {
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				DataManage.request(
						URLs.buildApiUrl("news/hotnews", new String[] {}),
						HttpParamsFactory.HttpParamType.SIMPLE, KJHTTPFactory
								.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), null, 0,
						new HttpCallBack() {
							@Override
							public void onSuccess(String str) {
								try {
									if (Parser.parseResponse(str).getCode() == 0) {
										LsCache.get(AppContext.getInstance())
												.put("news_hot_search.json",
														new JSONObject(str));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								super.onSuccess(str);
							}

						});
			}
		});
	}

	/**
	 * 缓存勋章个数
	 * 
	 * @param count
	 */
	public static void setMedalCount(int count) {
		// The preference file name holds the user id when logged in and the device id otherwise.
		// Each account and the logged-out state therefore keep separate counters, and logging in
		// or out switches which set is read.
		PreferenceHelper.write(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"medal_count", count);
	}

	public static int getMedalCount() {
		// Returns -1 when nothing was written for the current identity, which tells "never cached"
		// apart from a real zero.
		return PreferenceHelper.readInt(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"medal_count", -1);

	}

	/**
	 * 缓存勋章变化个数
	 * 
	 * @param count
	 */
	public static void setMedalDeltaCount(int count) {
		// Delta and total counts use different keys in the same per-identity file, so each must be
		// written on its own.
		PreferenceHelper.write(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"medal_delta_count", count);
	}

	public static int getMedalDeltaCount() {
		return PreferenceHelper.readInt(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"medal_delta_count", -1);

	}

	/**
	 * 缓存关注个数
	 * 
	 * @param count
	 */
	public static void setRelatedCount(int count) {
		PreferenceHelper.write(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"related_count", count);
	}

	public static int getRelatedCount() {
		return PreferenceHelper.readInt(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"related_count", -1);

	}

	/**
	 * 缓存关注变化个数
	 * 
	 * @param count
	 */
	public static void setRelatedDeltaCount(int count) {
		PreferenceHelper.write(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"related_delta_count", count);
	}

	public static int getRelatedDeltaCount() {
		return PreferenceHelper.readInt(AppContext.getInstance(), String.format(
				"UserProfileMsg_%s", UserManager.isLoggedIn() ? UserManager
						.getUserId()
						: AppContext.deviceId),
				"related_delta_count", -1);

	}

	/**
	 * Each listener below is called from inside the executor task, not on the thread that called
	 * the load method.
	 */
	public interface onGetLifeSearchLabelsListener {
		public void onLabelsLoaded(LifeSearchLabels labels);
	}

	public interface OnGetLifeSearchHistoryListener {
		public void onHistoryLoaded(Map<String, Long> mHistory);
	}

	public interface OnGetNewsSearchHistoryListener {
		public void onHistoryLoaded(Map<String, Long> mHistory);
	}

	public interface onGetNewsSearchHotLabelsListener {
		public void onHotLabelsLoaded(NewsSearchHotLabels labels);
	}
}
