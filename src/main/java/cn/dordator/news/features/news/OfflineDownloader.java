/*
 * Fetches news lists, topic pages, article details and resized images into the app's caches, and
 * reports stage and percentage progress to a Handler. startDownload runs the stages in a fixed
 * order on a background task. prepareNewsLists merges lists that are already cached,
 * downloadNewsLists fetches lists that had no data, downloadTopics turns topic entries into
 * article ids, downloadNews fetches uncached articles in batches of ten, and downloadImages
 * fetches the images. The stages share the id and URL sets held in fields: earlier stages fill
 * them and later stages read them. A five-thread executor runs the batch and image downloads in
 * parallel.
 */
package cn.dordator.news.features.news;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppConfig;
import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.widget.LsSimpleAdapter;

import com.androidquery.util.AQUtility;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class OfflineDownloader {
	/**
	 * Receives what=1 when a stage starts (arg1 is the stage index, obj is its label), what=2 with
	 * the overall percentage as an Integer, and what=3 at the end, with obj 1 after a full run or
	 * 0 from cancel().
	 */
	Handler handler;

	/**
	 * Created anew for each run in startDownload, then shut down and set to null at the end or in
	 * abort(). downloadNews and downloadImages block on it through invokeAll.
	 */
	ExecutorService executor;

	/**
	 * Built once and shared by every request, both on the worker thread and on pool threads.
	 */
	DefaultHttpClient httpClient;

	/**
	 * Article ids as strings, filled by downloadTopics. downloadNews then removes the ids that are
	 * already cached, so afterwards it holds only the ids that still need fetching.
	 */
	Set<String> newsIds = new HashSet<String>();

	/**
	 * Filled from each list item's image field by mergeNewsData. The next set takes each item's
	 * images gallery.
	 */
	Set<String> thumbnailUrls = new HashSet<String>();

	Set<String> contentImageUrls = new HashSet<String>();

	/**
	 * Filled from article details by collectImageUrls, which pool threads also call, so writes to
	 * it are synchronized.
	 */
	Set<String> largeImageUrls = new HashSet<String>();

	/**
	 * Reused with a different meaning in each stage: api ids with no list data (stages 0–1),
	 * uncached topic ids (stages 2–3), and in stage 4 the ids of articles that are already cached.
	 */
	Set<String> missingIds = new HashSet<String>();

	boolean downloading;

	/**
	 * cancel() only sets this flag. The worker checks it between stages through abortIfCancelled,
	 * so a stage that is running still finishes first.
	 */
	boolean cancelled;

	Thread workerThread;

	/**
	 * Base percentage of the current stage. postStage sets it to index * 12.5, so the eight stages
	 * 0 to 7 cover 0 to 100.
	 */
	float progress;

	/**
	 * Counts for the current invokeAll batch. completedTasks goes up when a task starts, not when
	 * it ends, so progress counts started tasks.
	 */
	int totalTasks, completedTasks;

	/**
	 * Connect and read timeouts are 15000 ms. At most 5 pooled connections are allowed, matching
	 * the 5 pool threads. Only plain http on port 80 is registered. The retry handler retries a
	 * failed request up to 2 times, but not once the request has been sent.
	 */
	public OfflineDownloader(Handler handler) {
		this.handler = handler;
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry);
		cm.setMaxTotal(5);
		cm.setDefaultMaxPerRoute(5);
		this.httpClient = new DefaultHttpClient(cm, params);
		this.httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(2, false));
	}

	public void startDownload(final List<String> apis) {
		// A run starts only if none is flagged, or if the recorded worker thread is absent or
		// dead. This lets a run that died without clearing downloading be started again.
		if (!downloading || workerThread == null || !workerThread.isAlive()) {
			cancelled = false;
			downloading = true;
			Q.execute(new Runnable() {
				@Override
				public void run() {
					workerThread = Thread.currentThread();
					// An exception from any stage ends up in abort(), which clears the state. On
					// this path no what=3 message is sent.
					Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread, Throwable ex) {
							ex.printStackTrace();
							abort();
						}
					});

					// A new pool is needed each time because both abort() and the normal end shut
					// the previous one down.
					executor = Executors.newFixedThreadPool(5);

					// Clears the ids and URLs left over from the previous run.
					resetState();
					progress = 0.0f;

					List<Map<String, Object>> list = prepareNewsLists(apis);
					if (abortIfCancelled()) return;
					downloadNewsLists(list);
					if (abortIfCancelled()) return;
					downloadTopics(list);
					if (abortIfCancelled()) return;
					downloadNews();
					if (abortIfCancelled()) return;
					// When the network type differs, the last progress reported is the value from
					// stage 5.
					if (AppContext.instance.getNetworkType() == 1) { // 仅在网络类型为1时下载图片
						downloadImages();
					}

					executor.shutdown();
					executor = null;
					downloading = false;
					Message.obtain(handler, 3, Integer.valueOf(1)).sendToTarget();
				}

			});
		}

	}

	/**
	 * Calls shutdown, which lets tasks already submitted run to the end. resetState also clears
	 * cancelled again.
	 */
	private void abort() {
		cancelled = true;
		downloading = false;
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		resetState();
	}

	/**
	 * The cancellation message goes out at once, while the worker stops only at its next check
	 * between stages.
	 */
	public void cancel() {
		cancelled = true;
		downloading = false;
		Message.obtain(handler, 3, Integer.valueOf(0)).sendToTarget();
	}

	public boolean isDownloading() {
		return this.downloading;
	}

	private void postStage(int index, String message) {
		// 12.5% * N
		progress = index * 12.5f;
		Message.obtain(handler, 1, index, 0, message).sendToTarget();
	}

	private void postProgress(float percent) {
		// Example: in stage 2 (base 25), percent 6.25 gives Math.round(31.25), which is 31.
		Message.obtain(handler, 2, Integer.valueOf(Math.round(progress + percent))).sendToTarget();
	}

	private void resetState() {
		cancelled = false;
		newsIds.clear();
		thumbnailUrls.clear();
		contentImageUrls.clear();
		largeImageUrls.clear();
		missingIds.clear();
	}

	private boolean abortIfCancelled() {
		// The flag is read before abort() runs, because abort() resets it through resetState.
		boolean wasCancelled = cancelled;
		if (wasCancelled) {
			abort();
		}
		return wasCancelled;
	}

	/**
	 * Builds one map per list holding its cache-key, its api id when it came from apis, and data
	 * as id/url pairs. The keySet skips the requested channels and the specials list, so those
	 * lists are not added twice.
	 */
	private List<Map<String, Object>> prepareNewsLists(final List<String> apis) {
		// Step 1: 准备更新新闻列表
		postStage(0, "准备更新列表");
		List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		float total = apis.size();
		int index = -1;
		// 专题及当前频道列表的缓存键
		Set<String> keySet = new HashSet<String>();
		keySet.add("newslist_" + LsSimpleAdapter.hashKey(URLs.getApiUrl("news/list_specials")));
		for (String api : apis) {
			keySet.add("newslist_" + LsSimpleAdapter.hashKey(URLs.getApiUrl(api)));
		}
		for (String key : AppContext.cacheMap.keySet()) {
			// Lists from other channels are taken only if their cache entry is at most 600000 ms
			// (10 minutes) old. They are never fetched, only merged.
			if (key.startsWith("newslist_") && !keySet.contains(key) && DateUtils.millisSince(AppContext.getCacheTime(key)) <= 600000) { // 是否存在于其他打开的频道中
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("cache-key", key);
				mergeNewsData(AppContext.getCache(key, Map.class), map);
				list.add(map);
			}
		}

		for (String api : apis) {
			index++;
			postProgress(12.5f * index / total);

			String cacheKey = "newslist_" + LsSimpleAdapter.hashKey(URLs.getApiUrl(api));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("cache-key", cacheKey);
			// The first five characters of the api path are dropped. What remains is the id sent
			// in the list request, and downloadNewsLists uses it to match replies.
			map.put("api", api.substring(5));
			// 3个小时内更新过缓存先合并
			if (DateUtils.millisSince(AppContext.getCacheTime(cacheKey)) <= 10800000) {
				mergeNewsData(AppContext.getCache(cacheKey, Map.class), map);
			}
			list.add(map);

			// 首先筛选出不存在的新闻列表
			List<Map<String, Object>> news = (List<Map<String, Object>>) map.get("data");
			if (news == null || news.size() <= 0)
				missingIds.add((String) map.get("api"));
		}

		return list;
	}

	private void downloadNewsLists(List<Map<String, Object>> list) {
		// Step 2: 下载新闻列表
		postStage(1, "下载新闻列表");
		if (missingIds.size() > 0) {
			// Indexed by the api value so that ids in the reply map back to the list maps. Maps
			// from other channels have no api value.
			Map<String, Map> mapping = Q.indexBy(list, "api", "");
			// Sorting makes the ids query string independent of the HashSet's iteration order.
			List<String> listMissingIds = Arrays.asList(missingIds.toArray(new String[0]));
			if (listMissingIds.size() > 1)
				Collections.sort(listMissingIds, new Comparator<String>() {
					@Override
					public int compare(String lsh, String rsh) {
						return compareStrings(lsh, rsh);
					}

					public int compareStrings(String lsh, String rsh) {
						return lsh.compareTo(rsh);
					}
				});
			String ids = StringUtils.join(listMissingIds, ",");
			// The stage is split into thirds: 4.17 once the request is built, 8.33 after an OK
			// reply, then 8.33 to 12.5 across the entries. Example: with 4 entries, index 2 gives
			// 4.1667 * 2.5 = 10.42, and 12.5 + 10.42 rounds to 23.
			postProgress(4.1666665f);
			String json = httpGet(URLs.getApiUrl("news/offline_v2") + "?type=list&ids=" + ids);
			Result result = null;
			try {
				result = Result.parse(json);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			if (result != null && result.OK()) {
				Map<String, String> mdata = result.getData_Map();
				if (mdata != null && mdata.size() != 0) {
					postProgress(8.333333f);
					float total = mdata.size();
					float index = -1;
					// The reply maps each id to its own JSON string, and each string is parsed
					// separately, so one bad entry skips only itself.
					for (String id : mdata.keySet()) {
						index++;
						postProgress(4.1666665f * (2 + index / total));

						String news = mdata.get(id);
						try {
							result = Result.parse(news);
						} catch (RuntimeException e) {
							e.printStackTrace();
							result = null;
						}
						if (result != null) {
							if (!result.OK()) continue;
							// 更新缓存和map
							Map<String, Object> data = result.getData_oMap();
							Map<String, Object> map = (Map<String, Object>) mapping.get(id);
							// An id that matches no list gets a fresh map without a cache-key.
							// Nothing is cached for it, but its image URLs are still collected.
							if (map == null) {
								map = new HashMap<String, Object>();
								mapping.put(id, map);
							}
							String cacheKey = (String) map.get("cache-key");
							// The full reply data is cached under the list's key. mergeNewsData
							// then replaces the map's data with the id/url pairs.
							if (!TextUtils.isEmpty(cacheKey)) AppContext.putCache(cacheKey, data, 604800);
							// 合并数据
							mergeNewsData(data, map);
						}
					}
				}
			}
		}
	}

	/**
	 * Entries whose URL is a topic URL are expanded into the article ids of that topic's cached
	 * detail. Any other entry's id is treated as an article id. Topics not yet cached are fetched
	 * in stage 3, and their details are then expanded in the same way.
	 */
	private void downloadTopics(List<Map<String, Object>> list) {
		// Step 3: 下载专题
		postStage(2, "下载专题");
		missingIds.clear();
		float total = list.size();
		int index = -1;
		for (Map<String, Object> map : list) {
			index++;
			postProgress(12.5f * index / total);

			List<Map<String, Object>> lst = Q.getValue(map, "data", List.class);
			if (lst == null || lst.size() == 0) continue;
			for (Map<String, Object> item : lst) {
				String url = Q.getValue(item, "url", String.class);
				int id = Q.getValue(item, "id", Number.class).intValue();
				if (TextUtils.isEmpty(url)) continue;
				if (LsNewsListAdapter.isSpecialUrl(url)) {
					Map<String, Object> news = AppContext.getCache("news_" + id, Map.class);
					if (news == null) {
						missingIds.add(id + "");
						continue;
					}
					collectNewsIds(news);
				} else {
					newsIds.add(id + "");
				}
			}
		}

		// 下载未缓存专题的内容
		postStage(3, "下载专题");
		if (missingIds.size() <= 0) {
			postProgress(12.5f);
		} else {
			List<String> listMissingIds = Arrays.asList(missingIds.toArray(new String[0]));
			if (listMissingIds.size() > 1)
				Collections.sort(listMissingIds, new Comparator<String>() {
					@Override
					public int compare(String lsh, String rsh) {
						return compareStrings(lsh, rsh);
					}

					public int compareStrings(String lsh, String rsh) {
						return lsh.compareTo(rsh);
					}
				});
			String ids = StringUtils.join(listMissingIds, ",");
			postProgress(4.1666665f);
			String json = httpGet(URLs.getApiUrl("news/offline_v2") + "?type=detail&ids=" + ids);
			Result result = null;
			try {
				result = Result.parse(json);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			if (result != null && result.OK()) {
				postProgress(8.333333f);
				Map<String, String> mdata = result.getData_Map();
				// The progress follows the same thirds as in downloadNewsLists.
				float total2 = mdata.size();
				int index2 = -1;
				for (String id : mdata.keySet()) {
					index2++;
					postProgress(4.1666665f * (2 + index2 / total2));

					String news = mdata.get(id);
					try {
						result = Result.parse(news);
					} catch (RuntimeException e) {
						e.printStackTrace();
						result = null;
					}
					if (result != null) {
						if (!result.OK()) continue;
						// 更新缓存
						Map<String, Object> data = (Map<String, Object>) result.getData();
						// The key matches the one that downloadNews and stage 2 look up.
						AppContext.putCache("news_" + id, data, 604800);
						// 收集新闻ID
						collectNewsIds(data);
					}
				}
			}
		}
	}

	private void downloadNews() {
		// Step 4: 筛选未缓存的新闻
		postStage(4, "下载新闻");
		missingIds.clear();
		float total = newsIds.size();
		int index = -1;
		// Example: with newsIds {1,2,3} and only 2 cached, missingIds ends as {2} and newsIds as
		// {1,3}. Cached articles still add their large image URLs.
		idloop: for (String id : newsIds) {
			index++;
			postProgress(12.5f * index / total);

			Map<String, Object> news = AppContext.getCache("news_" + id, Map.class);
			if (news == null) continue idloop;
			missingIds.add(id);
			collectImageUrls(news);
		}
		newsIds.removeAll(missingIds); // 删除已缓存的新闻

		// Step 5: 下载未缓存的新闻
		postStage(5, "下载新闻");
		if (newsIds.size() <= 0) {
			postProgress(12.5f);
		} else {
			missingIds.clear();
			List<String> listMissingIds = Arrays.asList(newsIds.toArray(new String[0]));
			if (listMissingIds.size() > 1)
				Collections.sort(listMissingIds, new Comparator<String>() {
					@Override
					public int compare(String lsh, String rsh) {
						return compareStrings(lsh, rsh);
					}

					public int compareStrings(String lsh, String rsh) {
						return lsh.compareTo(rsh);
					}
				});
			String[] ids = listMissingIds.toArray(new String[0]);
			List<String> mapList = new ArrayList<String>(50);
			// 每10个ID合并为一个请求
			for (int i = 0; i < ids.length;) {
				int c = Math.min(10, ids.length - i);
				String[] lst = new String[c];
				System.arraycopy(ids, i, lst, 0, c);
				i += c;
				mapList.add(StringUtils.join(Arrays.asList(lst), ","));
			}
			List<Callable<Object>> taskList = new ArrayList<Callable<Object>>((int) total);
			for (String id : mapList) {
				taskList.add(Executors.callable(new NewsDownloader(id)));
			}
			try {
				totalTasks = mapList.size();
				completedTasks = 0;
				// invokeAll returns only after every batch has finished. An interruption is
				// printed and the run goes on.
				executor.invokeAll(taskList);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void downloadImages() {
		// Step 6: 下载图片
		postStage(6, "下载图片");
		// The set merges equal resized URLs that come from different sources.
		Set<String> imageUrls = new HashSet<String>();

		// Thumbnails are requested at 80 by 60.
		float[] imageSize = { 80, 60 };
		float total = thumbnailUrls.size();
		int index = -1;
		for (String url : thumbnailUrls) {
			index++;
			// Thumbnails span 4.17 to 8.33 of the stage. Content images and large images each span
			// 8.33 to 12.5, one after the other.
			postProgress(4.1666665f * (1 + index / total));
			imageUrls.add(cn.dordator.news.common.URLs.getThumbUrl(url, imageSize, 90, 2));
		}

		index = -1;
		float screenWidth = AQUtility.pixel2dip(AppContext.instance, AppContext.displayMetrics.widthPixels);
		// Example: a screen 360 dp wide gives (360 - 20) / 3 = 113.33 wide and 85 high.
		imageSize[0] = (screenWidth - 20) / 3;
		imageSize[1] = (float) (imageSize[0] * 0.75);
		total = contentImageUrls.size();
		for (String url : contentImageUrls) {
			index++;
			postProgress(4.1666665f * (2 + index / total));
			imageUrls.add(cn.dordator.news.common.URLs.getThumbUrl(url, imageSize, 90, 2));
		}

		index = -1;
		imageSize[0] = screenWidth;
		// Large images are requested at the full screen width with a height of 3000.
		imageSize[1] = 3000;
		total = largeImageUrls.size();
		for (String url : largeImageUrls) {
			index++;
			postProgress(4.1666665f * (2 + index / total));
			imageUrls.add(cn.dordator.news.common.URLs.getThumbUrl(url, imageSize, 1, 70, 1));
		}

		// Step 7: 下载图片
		postStage(7, "下载图片");
		Set<String> cachedImages = new HashSet<String>();
		File folder = AQUtility.getCacheDir((Context) AppContext.instance);
		for (String url : imageUrls) {
			// A URL already present in the image cache folder is skipped.
			if (AQUtility.getExistedCacheByUrl(folder, url) != null) {
				cachedImages.add(url);
			}
		}
		imageUrls.removeAll(cachedImages);
		List<Callable<Object>> taskList = new ArrayList<Callable<Object>>((int) total);
		for (String url : imageUrls) {
			taskList.add(Executors.callable(new ImageDownloader(url)));
		}
		try {
			totalTasks = imageUrls.size();
			completedTasks = 0;
			executor.invokeAll(taskList);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 将列表中的id和url复制到map，并收集图片地址
	private void mergeNewsData(Map<String, Object> data, Map<String, Object> map) {
		List<Map<String, Object>> list = Q.getValue(data, "data", List.class);
		if (list != null && list.size() > 0) {
			// 合并缩略图
			thumbnailUrls.addAll(Q.pluck(list, "image"));
			// 合并Data
			List<Map<String, Object>> d = Q.pluck(list, "id,url");
			List<Map<String, Object>> sliders = Q.pluck(Q.getValue(data, "extras.slider", List.class),
					"id, url");
			d.addAll(sliders);
			map.put("data", d);
			// 合并图集
			int count = list.size();
			for (int i = 0; i < count; i++) {
				Map<String, Object> item = list.get(i);
				if (item == null || item.size() <= 0) continue;
				// 收集图集
				List<Map<String, Object>> imgs = Q.getValue(item, "images", List.class);
				contentImageUrls.addAll(Q.pluck(imgs, "image"));
			}
		}
	}

	private void collectNewsIds(Map<String, Object> data) {
		// Expects topic details shaped as blocks, each with links, each link carrying an id.
		List<Map<String, Object>> blocks = Q.getValue(data, "blocks", List.class);
		if (blocks == null || blocks.size() <= 0) return;
		for (Map<String, Object> block : blocks) {
			List<Map<String, Object>> links = Q.getValue(block, "links", List.class);
			if (links == null || links.size() <= 0) continue;
			for (Map<String, Object> p : links) {
				int id = Q.getValue(p, "id", Number.class).intValue();
				newsIds.add(id + "");
			}
		}
	}

	private void collectImageUrls(Map<String, Object> data) {
		List<Map<String, Object>> images = Q.getValue(data, "images", List.class);
		if (images == null || images.size() == 0) return;
		// Locked because NewsDownloader tasks call this method at the same time on pool threads.
		// The other sets are written only by the worker thread.
		synchronized (largeImageUrls) {
			largeImageUrls.addAll(Q.pluck(images, "image"));
		}
	}

	/**
	 * Returns the body with its lines joined without separators. It returns the literal string
	 * "null" when the response is not 200, when the request fails, or when the body is empty. In
	 * both branches the entity is consumed, which releases the pooled connection. Without this,
	 * the five connections would run out.
	 */
	private String httpGet(String url) {
		String response = null;

		InputStream inputStream = null;

		// GET数据
		Log.d("LS-HTTP", url);
		HttpGet request = new HttpGet(url);
		request.addHeader("User-Agent", ApiClient.getUserAgent());
		request.addHeader("App-Key", AppConfig.APP_KEY);
		request.addHeader("Accept-Encoding", "gzip");
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = httpResponse.getEntity();

			StringBuilder builder = new StringBuilder();
			try {
				inputStream = entity.getContent();
				Header contentEncoding = entity.getContentEncoding();
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
					inputStream = new GZIPInputStream(inputStream);
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					EntityUtils.consume(entity);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The stream is closed after consuming, and it may be the GZIP wrapper around the
				// entity stream.
				AQUtility.close((Closeable) inputStream);
			}
			if (builder.length() == 0) {
				response = "null";
			} else {
				response = builder.toString();
			}
		} else {
			if (httpResponse != null) {
				try {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) EntityUtils.consume(entity);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			response = "null";
		}

		return response;
	}

	/**
	 * Writes one image into the file that AQuery's cache maps to its URL, so stage 7 of a later
	 * run finds it and skips it.
	 */
	class ImageDownloader implements Runnable {
		String imageUrl;

		ImageDownloader(String url) {
			this.imageUrl = url;
		}

		@Override
		public void run() {
			// Several pool threads increment this counter, so the lock is taken on the outer
			// instance.
			synchronized (OfflineDownloader.this) {
				completedTasks++;
			}
			Log.d("LS-HTTP", imageUrl);
			// 处理http请求
			HttpGet request = new HttpGet(imageUrl);
			HttpResponse response = null;
			try {
				response = httpClient.execute(request);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();

				File destFile = AQUtility.getCacheFile(AQUtility.getCacheDir((Context) AppContext.instance), imageUrl);
				if (!destFile.exists()) {
					try {
						destFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				OutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(destFile);
					entity.writeTo(outputStream);
					outputStream.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A partly written file is deleted so that it is not found later as a cached
					// image.
					destFile.delete();
				} finally {
					if (outputStream != null) AQUtility.close(outputStream);
				}

				try {
					EntityUtils.consume(entity);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// Progress is posted only after a 200 response. Failed downloads report nothing.
				postProgress(12.5f * completedTasks / totalTasks);
			} else {
				HttpEntity entity = null;
				if (response != null) entity = response.getEntity();

				if (entity != null) {
					try {
						EntityUtils.consume(entity);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Fetches one batch of up to ten comma-joined ids, caches each article, and collects its large
	 * image URLs.
	 */
	class NewsDownloader implements Runnable {
		String ids;

		NewsDownloader(String ids) {
			this.ids = ids;
		}

		@Override
		public void run() {
			synchronized (OfflineDownloader.this) {
				completedTasks++;
			}
			String json = httpGet(URLs.getApiUrl("news/offline_v2") + "?type=detail&ids=" + ids);
			// 解析新闻内容
			Result result = null;
			try {
				result = Result.parse(json);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			if (result != null && result.OK()) {
				Map<String, String> mdata = result.getData_Map();
				for (String id : mdata.keySet()) {
					String news = mdata.get(id);
					try {
						result = Result.parse(news);
					} catch (RuntimeException e) {
						e.printStackTrace();
						result = null;
					}
					if (result == null || !result.OK()) continue;
					Map<String, Object> data = (Map<String, Object>) result.getData();
					AppContext.putCache("news_" + id, data, 604800);
					collectImageUrls(data);
				}
				// Posted once per batch, and only when the batch reply parsed as OK.
				postProgress(12.5f * completedTasks / totalTasks);
			}
		}
	}
}
