/*
 * Shows a run of news articles that the user swipes through, one web view per page. Each page
 * loads a local HTML template and is then fed the article as JSON through javascript: URLs. Page
 * URLs come from the launching intent's "urls" extra, or else from its data URI. A page's first
 * template load leads to prepareWebView, which reads the article from the cache or queues a detail
 * request; the queue sends one request at a time through apiCall and apiQueue. Successful
 * responses are cached, their image markup is rewritten, and they are pushed into every attached
 * view whose position tag points at that article. The previousNews, currentNews and nextNews maps
 * shift on each page change, and the toolbar, share, favorite and image handlers all read from
 * them.
 */
package cn.dordator.news.features.news;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.PlatformCompat;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsWebView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The onHandle... methods are tied to the toolbar, menu items, the reload view and the AJAX calls
 * only by their string names, so renaming one breaks its hookup without a compile error.
 */
public class NewsActivity extends BaseActivity {

	/**
	 * 处理评论按钮点击
	 * 
	 * @param params
	 */
	public void onHandleCommentTap(Map<String, String> params) {
		// currentNews stays null until loadNewsIntoView has filled the displayed page, so a tap
		// made before that does nothing.
		if (currentNews == null) {
			return;
		}
		// This differs from the toolbar comment button only by the extra hot_first=1 flag; both
		// expect the article id to be stored as a Number.
		Q.openPage(this, "comment_list",
				"can_comment=" + (toolbar.getCanComment() ? 1 : 0) + "&id="
						+ ((Number) currentNews.get("id")).intValue()
						+ "&hot_first=1", null);
	}

	/**
	 * 处理新闻工具条点击评论
	 * 
	 * @param v
	 */
	public void onHandleNewsToolbarCommentClicked(View v) {
		if (currentNews == null) {
			return;
		}
		Q.openPage(this, "comment_list",
				"can_comment=" + (toolbar.getCanComment() ? 1 : 0) + "&id="
						+ ((Number) currentNews.get("id")).intValue(), null);
	}

	/**
	 * 处理新闻工具条点击分享
	 * 
	 * @param view
	 */
	public void onHandleNewsToolbarShareClicked(final View view) {
		if (currentNews == null) {
			return;
		}
		int newsId = ((Number) currentNews.get("id")).intValue();
		String title = currentNews.get("title") + " 【示例应用】 ";
		String content = null;
		// Sharing runs in two passes. Without a cached "_short_link", the else branch shortens the
		// link off the UI thread, stores it on the article map and calls this method again.
		if (currentNews.containsKey("_short_link")) {
			String shortLink = Q.getValue(currentNews, "_short_link",
					String.class);
			// An empty short link ends the share without any message.
			if (!TextUtils.isEmpty(shortLink)) {
				content = title + shortLink;
				String pic = (String) currentNews.get("banner");
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> images = (List<Map<String, Object>>) currentNews
						.get("images");
				// The article banner is preferred; the first gallery image is the fallback.
				if (TextUtils.isEmpty(pic) && images != null && images.size() > 0) {
					pic = (String) images.get(0).get("image");
				}
				Uri shareImageUri = null;
				if (!TextUtils.isEmpty(pic)) {
					// The screen width is turned into dip and truncated to an int, so the
					// thumbnail width is a whole number.
					float width = (int) AQUtility
							.pixel2dip(this, AppContext.displayMetrics.widthPixels);
					// These thumbnail arguments (width, 3000, 1, 70, 1) are the same ones
					// decorateImages passes, so the share image has the same URL as the image
					// shown in the page.
					pic = cn.dordator.news.common.URLs.getThumbUrl(pic, new float[] { width, 3000 },
							1.0f, 70f, 1);
					File file = AQUtility.getCacheFile(AQUtility.getCacheDir(this), pic);
					// A null view marks the re-entry made after the download, so the download is
					// tried at most once per tap.
					if (view != null && (file == null || !file.exists())) {
						aq.progress(UIHelper.createProgressDialog(this,
								"正在载入数据, 请稍候...")).download(pic,
								file, new AjaxCallback<File>() {
									@Override
									public void callback(String url,
											File object, AjaxStatus status) {
										super.callback(url, object, status);
										onHandleNewsToolbarShareClicked(null);
									}
								});
						return;
					}
					if (file.exists()) {
						// The image is looked up in MediaStore by a title built from the news id,
						// so sharing the same article again reuses the existing row instead of
						// inserting a new copy.
						String imgTitle = "cn.dordator.news.news_pic_" + newsId
								+ "_0";
						Cursor cursor = MediaStore.Images.Media.query(
								getContentResolver(),
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { BaseColumns._ID }, "title=?",
								new String[] { imgTitle }, null);
						int result = 0;
						if (cursor != null) {
							if (cursor.moveToNext()) {
								result = cursor.getInt(0);
							}
							cursor.close();
						}
						// A row id of 0 means no row was found. A positive id is appended to the
						// external images URI to form the share URI.
						if (result > 0) {
							shareImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
									.buildUpon().appendPath("" + result)
									.build();
						} else {
							// Any exception from insertImage leaves shareImageUri null, so the
							// launcher-icon fallback below is used.
							try {
								String imgUri = MediaStore.Images.Media
										.insertImage(getContentResolver(),
												file.getAbsolutePath(), imgTitle,
												"");
								if (!TextUtils.isEmpty(imgUri)) {
									shareImageUri = Uri.parse(imgUri);
								}
							} catch (Exception e) {
								// gracefully fade...
								e.printStackTrace();
							}
						}
					}
				}
				// Fallback image: the app's launcher icon, found or registered in MediaStore the
				// same way as the article image, under a title built from the resource package
				// name.
				if (shareImageUri == null) {
					String imgTitle = getResources().getResourcePackageName(
							R.drawable.ic_launcher)
							+ ".drawable.2130837685";
					Cursor cursor = MediaStore.Images.Media.query(
							getContentResolver(),
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { BaseColumns._ID }, "title=?",
							new String[] { imgTitle }, null);
					int result = 0;
					if (cursor != null) {
						if (cursor.moveToNext()) {
							result = cursor.getInt(0);
						}
						cursor.close();
					}
					if (result > 0) {
						shareImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								.buildUpon().appendPath("" + result).build();
					} else {
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_launcher);
						try {
							// insertImage takes a file path, so the decoded icon is first written
							// as a PNG to the app's private files and then registered from there.
							FileOutputStream out = openFileOutput(imgTitle, 0);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							File file = getFileStreamPath(imgTitle);
							String imgUri = MediaStore.Images.Media
									.insertImage(getContentResolver(),
											file.getAbsolutePath(), imgTitle, "");
							if (!TextUtils.isEmpty(imgUri)) {
								shareImageUri = Uri.parse(imgUri);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The share text is the article title plus the app tag and the short link; the
				// image URI may still be null here.
				UIHelper.share(this, "示例平台 - 资讯分享", content, shareImageUri);
			}
		} else {
			final AQuery progress = Q.createQuery(getContext()).progress(
					UIHelper.createProgressDialog(getContext(), "正在载入数据, 请稍候..."));
			// The article map is captured now, so the short link is stored on the article that was
			// current at tap time even if the user swipes away meanwhile.
			final Map<String, Object> news = currentNews;
			final String apiUrl = (String) news.get("app_url");
			Q.execute(new Runnable() {
				@Override
				public void run() {
					// The shortening call runs through Q.execute, and its result is handed back
					// through Q.runOnUiThread before the dialog is touched.
					final String shortUrl = ApiClient.shortenUrl(apiUrl, true);
					Runnable goOnAction = new Runnable() {
						@Override
						public void run() {
							// Nothing is stored on failure, so the next share tap tries to shorten
							// the link again.
							if (TextUtils.isEmpty(shortUrl)) {
								progress.dismiss();
								return;
							}
							news.put("_short_link", shortUrl);
							progress.dismiss();
							onHandleNewsToolbarShareClicked(view);
						}
					};
					Q.runOnUiThread(null, goOnAction);
				}
			});
		}

	}

	/**
	 * 处理新闻工具条点击收藏
	 * 
	 * @param params
	 */
	public void onHandleNewsToolbarFavoriteClicked(Map<String, String> params) {
		// Index 0 is the favorite entry, because updateMoreMenu always adds it first.
		Map<String, Object> moreBtn = toolbar.getMoreMenuItem(0);

		// favorited is set by bindNewsToolbar whenever a page is bound, so this toggle starts from
		// the stored state of the displayed article.
		if (favorited) {
			AppContext.favoriteManager.removeFavorite(currentNews, AppContext.getLoginUid());
			UIHelper.showToast(this, "已取消收藏");
			moreBtn.put("icon", R.drawable.biz_news_newspage_un_collect_icon);
			moreBtn.put("text", "收藏");
			favorited = false;
		} else {
			AppContext.favoriteManager.addFavorite(currentNews, AppContext.getLoginUid());
			UIHelper.showToast(this, "已收藏");
			moreBtn.put("icon", R.drawable.biz_news_newspage_collect_icon);
			moreBtn.put("text", "取消收藏");
			favorited = true;
		}
	}

	/**
	 * 处理新闻工具条点击字体大小
	 * 
	 * @param params
	 */
	@TargetApi(11)
	public void onHandleNewsToolbarFontClicked(Map<String, String> params) {
		AlertDialog.Builder builder = UIHelper.createDialogBuilder(this);
		builder.setTitle("请选择偏好的字体大小");
		// The buttons are laid out largest first. fontSizeListener maps them back by button id:
		// negative is big, neutral is medium, positive is small.
		builder.setNegativeButton("大号", fontSizeListener);
		builder.setNeutralButton("中号", fontSizeListener);
		builder.setPositiveButton("小号", fontSizeListener);
		aq.show(builder.create());
	}

	/**
	 * 处理新闻工具条点击刷新按钮
	 * 
	 * @param tmp
	 */
	public void onHandleNewsToolbarRefreshClicked(Map<String, String> tmp) {
		// Checks that the current position is inside urls before reading it.
		if (pager.getCurrentItem() < urls.size()) {
			int newsId = LsNewsListAdapter.parseNewsId(urls.get(pager
					.getCurrentItem()));
			// A news id of 0 or less means parseNewsId found no id in the page URL, so nothing is
			// refreshed.
			if (newsId > 0) {
				showLoading();
				if (AppContext.isNetworkConnected()) {
					// The time parameter is whole seconds divided by 300, so the URL changes only
					// once every five minutes; for example 1,000,000,000 ms gives 1,000,000 s and
					// 3333.
					String apiUrl = URLs.getApiUrl("news/detail")
							+ "?id="
							+ newsId
							+ "&time="
							+ (DateUtils.currentMillis() / 1000 / 300L);
					// Rebinding with the toolbar's own id resets its state and fetches the comment
					// count again.
					bindNewsToolbar(toolbar.newsId);
					// instant=true puts this URL at the head of the queue, ahead of any neighbor
					// requests waiting there.
					requestNews(apiUrl, true);
				} else {
					// With no network, no request is made; the loading view is shown and then
					// hidden after 500 ms.
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * 处理网络中断后重新加载
	 * 
	 * @param v
	 */
	public void onHandleReloadClicked(View v) {
		// Same request as the menu refresh, but with no connectivity check, because this is the
		// retry action on the reload screen.
		if (pager.getCurrentItem() < urls.size()) {
			int newsId = LsNewsListAdapter.parseNewsId(urls.get(pager
					.getCurrentItem()));
			if (newsId > 0) {
				showLoading();
				String apiUrl = URLs.getApiUrl("news/detail")
						+ "?id="
						+ newsId
						+ "&time="
						+ (DateUtils.currentMillis() / 1000 / 300L);
				bindNewsToolbar(toolbar.newsId);
				requestNews(apiUrl, true);
			}
		}
	}

	/**
	 * 处理图片点击
	 * 
	 * @param params
	 *            包含news_id和id
	 */
	public void onHandleImageTap(Map<String, String> params) {
		// The params come from the lsapp-action:image_tap links that decorateImages writes.
		// news_id is the article and id is the image's position in its images list.
		String newsIdStr = params.get("news_id");
		String imageIdStr = params.get("id");
		if (newsIdStr != null && imageIdStr != null) {
			// Integer.parseInt throws NumberFormatException if either value is not numeric.
			int newsId = Integer.parseInt(newsIdStr);
			int imageId = Integer.parseInt(imageIdStr);
			// The article is looked up among the three loaded neighbor maps. If ids repeat, the
			// later checks (previous, then next) win.
			Map<String, Object> news = null;
			if (currentNews != null
					&& ((Number) currentNews.get("id")).intValue() == newsId) {
				news = currentNews;
			}
			if (previousNews != null
					&& ((Number) previousNews.get("id")).intValue() == newsId) {
				news = previousNews;
			}
			if (nextNews != null
					&& ((Number) nextNews.get("id")).intValue() == newsId) {
				news = nextNews;
			}
			if (news != null) {
				// A new, empty local list is sent as "urls"; it hides the activity's urls field.
				LinkedList<String> urls = new LinkedList<String>();
				String newsUrl = (String) news.get("app_url");
				Bundle bundle = new Bundle();
				bundle.putSerializable("urls", urls);
				bundle.putSerializable("item", Q.toSerializable(news));
				bundle.putInt("index", imageId);
				bundle.putBoolean("exit_on_edge", true);
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtras(bundle);
				// The image page gets the article's app_url as its data, the full article map as
				// "item", and the tapped image index.
				intent.setData(Uri.parse(newsUrl));
				intent.setComponent(Q
						.getComponent(".features.news.ImageNewsActivity"));
				// Any connection type other than Wi-Fi counts as mobile here.
				boolean is2gOrless = !(AppContext.instance.getNetworkType() == ConnectivityManager.TYPE_WIFI);
				// The warning appears at most once. The flag is saved before the user answers, so
				// pressing cancel also suppresses it from then on.
				if (is2gOrless && !(AppContext.getBooleanProperty("network_2g_prompt1"))) {
					AppContext.setProperty("network_2g_prompt1", true);
					AlertDialog alt_bld = UIHelper.createDialogBuilder(this)
							.setTitle("流量提示")
							.setMessage("正在使用2G/3G网络, 进入图片模式将耗费更多流量, 是否继续?")
							.setPositiveButton("继续",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Request code 0x101 is what onActivityResult checks
											// to scroll back to the image the viewer ended on.
											startActivityForResult(intent, 0x101);
										}
									})
							.setNegativeButton("取消", null).create();
					aq.show(alt_bld);
				} else {
					startActivityForResult(intent, 0x101);
				}
			}
		}
	}

	/**
	 * The comment count arrives at least 300 ms after the toolbar was bound, so it is applied only
	 * if the toolbar still shows that news id.
	 */
	public void onHandleCommentCountSuccess(String url, Result ret) {
		if (ret.OK()) {
			Map<String, Object> oMap = ret.getData_oMap();
			if (toolbar.getNewsId() == Q.getValue(oMap, "news_id",
					Number.class).intValue()) {
				toolbar.updateNewsInfo(oMap);
			}
		}
	}

	/**
	 * The web view of the page being displayed. It is set in instantiateItem and onPageSelected,
	 * and used for font changes, night mode and image anchor jumps.
	 */
	LsWebView webView;

	ViewPager pager;

	NewsToolbar toolbar;

	/**
	 * One page URL per pager page; the adapter's page count is this list's size.
	 */
	List<String> urls;

	boolean favorited;

	/**
	 * The toolbar news id saved when the comment editor was dismissed. It is compared on an
	 * error-6 post result and reset to 0 after every post result.
	 */
	int pendingCommentNewsId;

	/**
	 * The last selected page. onPageSelected compares the new position with it to decide which way
	 * to shift the neighbor maps.
	 */
	int currentIndex;

	/**
	 * Articles for the pages just before, at and just after the current page. loadNewsIntoView
	 * fills them, and page changes shift them by one.
	 */
	Map<String, Object> previousNews;

	Map<String, Object> currentNews;

	Map<String, Object> nextNews;

	/**
	 * The request now in flight; null means no request is running, so the next one in the queue
	 * can start.
	 */
	AjaxCallback<String> apiCall;

	/**
	 * Detail URLs waiting to be sent. The current page's requests go to the head and neighbors' to
	 * the tail.
	 */
	LinkedList<String> apiQueue = new LinkedList<String>();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri uri = null;
		if (intent != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			urls = (List<String>) intent.getSerializableExtra("urls");
			uri = intent.getData();
		}
		// With no usable "urls" extra, the pager gets a single page for the data URI, or no pages
		// at all when there is no data.
		if (urls == null || urls.size() == 0) {
			urls = new ArrayList<String>();
			if (uri != null) {
				urls.add(uri.toString());
			}
		}

		getGDActionBar().setCustomLayout(R.layout.v_actionbar_logo);
		setActionBarContentView(R.layout.activity_news);
		pager = (ViewPager) aq.id(R.id.pager).getView();
		// The adapter is set before setCurrentItem below, so the current page index refers to
		// existing items.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);

		toolbar = (NewsToolbar) aq.id(R.id.ls_news_toolbar).getView();
		toolbar.setCommentClickCallback("onHandleNewsToolbarCommentClicked");
		toolbar.setShareClickCallback("onHandleNewsToolbarShareClicked");
		toolbar.getCommentEditor().setEventListener(commentEditorListener);
		// The font-size entry starts hidden; it is added per page, only for URLs that isSpecialUrl
		// rejects.
		updateMoreMenu(false);
		aq.id(R.id.screen_reload).clicked(this, "onHandleReloadClicked");

		String initialUri = uri != null ? uri.toString() : null;
		if (uri != null && urls.size() > 0) {
			// Opens on the page whose URL equals the intent's data URI.
			currentIndex = urls.indexOf(initialUri);
			pager.setCurrentItem(currentIndex);
			updateMoreMenu(!LsNewsListAdapter.isSpecialUrl(initialUri));
		}
		// The swipe hint toast is shown only on the first ever visit, tracked by a saved property.
		if (!AppContext.containsProperty("app.data_tip_news_detail")) {
			AppContext.setProperty("app.data_tip_news_detail", "1");
			UIHelper.showToast(getContext(), "左右滑动可翻篇",
					Gravity.BOTTOM, 0);
		}
	}

	@Override
	protected View getScrollableView() {
		return webView;
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending loading timeout so it cannot run after the activity is gone.
		aq.id(R.id.screen_loading).getView().removeCallbacks(loadingTimeout);
		// Detaching the adapter makes the ViewPager destroy its items, which moves every live web
		// view into recycledViews; releaseViews below then releases them all.
		pager.setAdapter(null);
		super.onDestroy();
		pager = null;
		if (webView != null) {
			webView.release();
			webView = null;
		}
		pagerAdapter.releaseViews();
		pagerAdapter = null;
	}

	/**
	 * Rebuilt on every page change. Order matters: favorite must stay at index 0, where
	 * getMoreMenuItem(0) looks for it. Its icon starts as not-favorited until bindNewsToolbar
	 * corrects it.
	 */
	private void updateMoreMenu(boolean is_html) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("text", "收藏");
		item.put("icon", R.drawable.biz_news_newspage_un_collect_icon);
		item.put("callback", "onHandleNewsToolbarFavoriteClicked");
		items.add(item);

		item = new HashMap<String, Object>();
		item.put("text", "刷新");
		item.put("icon", R.drawable.biz_news_newspage_refresh_icon);
		item.put("callback", "onHandleNewsToolbarRefreshClicked");
		items.add(item);

		if (is_html) {
			item = new HashMap<String, Object>();
			item.put("text", "字体大小");
			item.put("icon", R.drawable.biz_news_newspage_font_icon);
			item.put("callback", "onHandleNewsToolbarFontClicked");
			items.add(item);
		}
		toolbar.setMoreMenu(items);
	}

	/**
	 * Any earlier timeout is removed before a new one is posted, so the five-second limit restarts
	 * with each call; if loading is still visible when it fires, the reload view replaces it.
	 */
	private void showLoading() {
		aq.id(R.id.screen_loading).getView().removeCallbacks(loadingTimeout);
		aq.id(R.id.screen_loading).visible();
		aq.id(R.id.screen_reload).gone();
		aq.id(R.id.screen_loading).getView().postDelayed(loadingTimeout, 5000);
	}

	private void hideLoading() {
		aq.id(R.id.screen_loading).getView().removeCallbacks(loadingTimeout);
		aq.id(R.id.screen_loading).gone();
		aq.id(R.id.screen_reload).gone();
	}

	private void showReload() {
		aq.id(R.id.screen_loading).getView().removeCallbacks(loadingTimeout);
		aq.id(R.id.screen_reload).visible();
		aq.id(R.id.screen_loading).gone();
	}

	/**
	 * Resets the toolbar for a news id, then fetches the comment count 300 ms later with a
	 * millisecond timestamp, and sets the favorite entry and the favorited flag from the favorite
	 * manager.
	 */
	private void bindNewsToolbar(int id) {
		final int newsId = id;
		this.toolbar.resetState();
		this.toolbar.setNewsId(newsId);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Q.ajax(aq,
						URLs.getApiUrl("comment/comment_count"), "id=" + newsId
								+ "&time=" + DateUtils.currentMillis(), getActivity(),
						"onHandleCommentCountSuccess", null);
			}
		}, 300);

		Map<String, Object> moreBtn = this.toolbar.getMoreMenuItem(0);
		if (AppContext.favoriteManager.isFavorite(id, AppContext.getLoginUid())) {
			moreBtn.put("icon", R.drawable.biz_news_newspage_collect_icon);
			moreBtn.put("text", "取消收藏");
			favorited = true;
		} else {
			moreBtn.put("icon", R.drawable.biz_news_newspage_un_collect_icon);
			moreBtn.put("text", "收藏");
			favorited = false;
		}
	}

	/**
	 * Rewrites the article's "html" in place, turning image entries into tappable <img> tags. An
	 * article with no type, no images or no positive id is left as it is. The src is a placeholder
	 * unless the thumbnail is already cached on API 11+; the real URL goes in data-original.
	 */
	private void decorateImages(Map<String, Object> news) {
		int maxWidth = (int) AQUtility.pixel2dip(NewsActivity.this,
				AppContext.displayMetrics.widthPixels);
		String type = (String) news.get("type");
		if (TextUtils.isEmpty(type)) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> images = (List<Map<String, Object>>) news
				.get("images");
		if (images == null || images.size() == 0) {
			return;
		}
		int id = -1;
		if (news.containsKey("id") && news.get("id") instanceof Number) {
			id = ((Number) news.get("id")).intValue();
		}
		if (id > 0) {
			boolean isWifi = (AppContext.instance.getNetworkType() == ConnectivityManager.TYPE_WIFI);
			Boolean hideImage = "disabled".equals(AppContext
					.getProperty("app.conf.show_image"));
			String defaultSrc = "noimg1.png";
			// noimg2.png is the placeholder off Wi-Fi or when images are turned off; noimg1.png is
			// used otherwise.
			if (!isWifi || hideImage) {
				defaultSrc = "noimg2.png";
			}
			if (type.equals("normal")) {
				String html = (String) news.get("html");
				if (TextUtils.isEmpty(html)) {
					html = "";
				}
				StringBuilder builder = new StringBuilder(html);
				// For "normal" articles, markers like <img3/> in the html stand for images.get(3).
				// A marker whose index is out of range is left untouched.
				Pattern pattern = Pattern.compile("<img(\\d+)/>");
				Matcher matcher = pattern.matcher(html);
				int offs = 0;
				while (matcher.find()) {
					int index = Integer.parseInt(matcher.group(1));
					if (index >= 0 && index < images.size()) {
						String url = (String) images.get(index).get("image");
						String replacement = "";
						if (!TextUtils.isEmpty(url)) {
							url = cn.dordator.news.common.URLs.getThumbUrl(url, new float[] {
									maxWidth, 3000 }, 1,
									70, 1);
							String thumbnailSrc = url;
							if (!PlatformCompat.isApiLevelAtLeast(11)
									|| AQUtility.getExistedCacheByUrl(
											AQUtility.getCacheDir(getContext(), 0),
											thumbnailSrc) == null) {
								thumbnailSrc = defaultSrc;
							}
							// With images turned off, or with an empty image URL, the marker is
							// replaced by an empty string and simply removed.
							if (hideImage) {
								replacement = "";
							} else {
								replacement = StringUtils
										.concatShared(
												"<a href=\"lsapp-action:image_tap?news_id=",
												id, "&id=", index,
												"\"><img width=\"100%\" src=\"",
												thumbnailSrc, "\" data-original=\"",
												url,
												"\"/></a>");
							}
						}
						// the builder is already shifted by earlier replacements
						builder.replace(matcher.start() + offs, matcher.end()
								+ offs, replacement);
						// offs holds the total length change from earlier replacements, because
						// matcher positions refer to the unchanged html. Example with
						// "a<img0/>b<img1/>": the first marker spans 1–8 (7 chars); a 50-char
						// replacement makes offs 43, so the second marker, at 9–16 in the html, is
						// replaced at 52–59 in the builder.
						offs += replacement.length()
								- (matcher.end() - matcher.start());
					}
				}
				news.put("html", builder.toString());
			} else if (type.equals("images")) {
				StringBuilder builder = new StringBuilder();
				int index = 0;
				for (Map<String, Object> item : images) {
					String url = (String) images.get(index).get("image");
					if (TextUtils.isEmpty(url)) {
						// index counts every entry, skipped ones included, so the image_tap ids
						// keep matching positions in the images list. An entry with an empty URL
						// loses its text as well.
						index++;
						continue;
					}
					url = cn.dordator.news.common.URLs.getThumbUrl(url, new float[] { maxWidth, 3000 },
							1, 70, 1);
					String thumbnailSrc = url;
					if (!PlatformCompat.isApiLevelAtLeast(11)
							|| AQUtility.getExistedCacheByUrl(
									AQUtility.getCacheDir(getContext(), 0),
									thumbnailSrc) == null) {
						thumbnailSrc = defaultSrc;
					}
					if (!hideImage) {
						builder.append(StringUtils
								.concatShared(
										"<p><a name=\"img_",
										index,
										"\"></a><a href=\"lsapp-action:image_tap?news_id=",
										id, "&id=", index,
										"\"><img width=\"100%\" src=\"",
										thumbnailSrc, "\" data-original=\"",
										url, "\"/></a></p>"));
					}
					builder.append(StringUtils.concatShared("<p>",
							item.get("text"), "</p>"));
					index++;
				}
				news.put("html", builder.toString());
			}
		}
	}

	/**
	 * A non-empty URL is queued; a null or empty one marks the running request as finished. Either
	 * way, the head of the queue is then sent if no request is running, so at most one detail
	 * request is in flight.
	 */
	private void requestNews(String apiUrl, boolean instant) {
		if (!TextUtils.isEmpty(apiUrl)) {
			if (instant) {
				apiQueue.add(0, apiUrl);
			} else {
				apiQueue.add(apiUrl);
			}
		} else {
			apiCall = null;
		}
		String pendingApiUrl = apiQueue.peek();
		if (apiCall == null && !TextUtils.isEmpty(pendingApiUrl)) {
			apiQueue.poll();
			apiCall = Q.ajax(aq, pendingApiUrl, null, this,
					"onHandleAPISuccess", "onHandleAPIFailure");
		}
	}

	public void onHandleAPISuccess(String url, Result ret) {
		// The queue is advanced before any early return, so a bad response cannot stall the
		// requests waiting behind it.
		requestNews(null, false);
		if (!ret.OK()) {
			return;
		}
		final Map<String, Object> news = ret.getData_oMap();

		if (news == null) {
			return;
		}

		int id = -1;
		if (news.containsKey("id") && news.get("id") instanceof Number) {
			id = ((Number) news.get("id")).intValue();
		}

		if (id <= 0) {
			return;
		}

		// The undecorated response is cached under news_<id>, the key that prepareWebView checks
		// before making a request.
		AppContext.putCache("news_" + id, news, 604800);

		decorateImages(news);

		// Only pager children attached right now are updated. A page recycled in the meantime gets
		// the article later, through prepareWebView and the cache.
		int count = pager.getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = pager.getChildAt(i);
			if (child != null && child instanceof WebView) {
				// A child's tag is its pager position, or -1 while it waits to be prepared. This
				// match works only for positions that index into urls.
				int pos = ((Number) child.getTag()).intValue();
				if (LsNewsListAdapter.parseNewsId(urls.get(pos)) == id) {
					final WebView webView = (WebView) child;
					webView.post(new Runnable() {
						@Override
						public void run() {
							loadNewsIntoView(webView, news);
						}
					});
				}
			}
		}

	}

	public void onHandleAPIFailure(String url, AjaxStatus status) {
		requestNews(null, false);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// A failed request is matched to pages whose URL ends with the request URL's query string.
		Uri uri = Uri.parse(url);
		String query = uri.getQuery();
		if (TextUtils.isEmpty(query)) {
			return;
		}
		int count = pager.getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = pager.getChildAt(i);
			if (child != null && child instanceof WebView) {
				int pos = ((Number) child.getTag()).intValue();
				final WebView webView = (WebView) child;
				if (urls.get(pos).endsWith(query)) {
					// The reload view is shown only when the failing page is the one on screen;
					// every matching page has its template reset.
					if (webView == this.webView) {
						showReload();
					}
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:resetTemplate()");
						}
					});
				}
			}
		}
	}

	Runnable loadingTimeout = new Runnable() {
		@Override
		public void run() {
			if (aq.id(R.id.screen_loading).getView().getVisibility() == View.VISIBLE) {
				showReload();
			}
		}
	};

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Each page change shifts the neighbor maps by exactly one step, even when the jump is
			// longer. The side that moves out keeps its old value until loadNewsIntoView replaces
			// it.
			if (pos != currentIndex) {
				if (pos > currentIndex) {
					previousNews = currentNews;
					currentNews = nextNews;
				} else if (pos < currentIndex) {
					nextNews = currentNews;
					currentNews = previousNews;
				}
				currentIndex = pos;
			}

			// Out-of-range positions get the menu without the font entry.
			if (pos >= 0 && pos < urls.size()) {
				updateMoreMenu(!LsNewsListAdapter.isSpecialUrl(urls.get(pos)));
			} else {
				updateMoreMenu(false);
			}

			int count = pager.getChildCount();
			for (int i = 0; i < count; ++i) {
				// The cast relies on the adapter adding only LsWebView children.
				LsWebView child = (LsWebView) pager.getChildAt(i);

				if (((Number) child.getTag()).intValue() == pos) {
					int newsId = LsNewsListAdapter.parseNewsId(urls.get(pos));
					bindNewsToolbar(newsId);
					AppContext.readlogManager.markAsRead(newsId);
					// Scrolls the selected page up by one pixel from where it was.
					child.scrollTo(0, child.getScrollY() - 1);
					webView = child;
				}
			}

		}
	};

	DialogInterface.OnClickListener fontSizeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String fontSize = "medium";
			// which is the AlertDialog button id; any other value keeps "medium".
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				fontSize = "small";
				break;
			case AlertDialog.BUTTON_NEUTRAL:
				fontSize = "medium";
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				fontSize = "big";
				break;
			}
			webView.loadUrl("javascript:changeFontSize('" + fontSize + "')");
			// The chosen size is saved so onHandlePageLoad applies it to every page that loads
			// later.
			AppContext.setProperty("app.conf.font_size", fontSize);
		}
	};

	CommentEditor.EventListener commentEditorListener = new CommentEditor.EventListener() {
		@Override
		public void onDismissed(CommentEditor sender, boolean dismissed) {
			if (dismissed) {
				// Saves which article the editor was open for, so a later error-6 result is
				// matched to it.
				pendingCommentNewsId = toolbar.getNewsId();
			}
		}

		@Override
		public void onCommentPosted(CommentEditor sender, Result response) {
			if (response.OK()) {
				Map<String, Object> extras = response.getData_oMap();
				// The count is raised only when the posted article ("nid") is still the one on the
				// toolbar.
				if (Q.getValue(extras, "nid", Number.class).intValue() == toolbar
						.getNewsId()) {
					toolbar.incrementComments();
				}
				UIHelper.showToast(getContext(), "评论成功发布");
			} else if (response.getErrorCode() == 6
					&& pendingCommentNewsId == toolbar.getNewsId()) {
				AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
				builder.setTitle("根据相关政策规定，此新闻需登录后评论");
				builder.setPositiveButton("去登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Reopens the comment editor and opens the login screen.
								aq.show(toolbar.getCommentEditor());
								UIHelper.showLogin(getContext(), null);
							}
						});
				builder.setNegativeButton("取消", null);
				aq.show(builder.create());
			} else {
				UIHelper.showToast(getContext(),
						"评论未成功: " + response.getErrorMessage());
			}
			pendingCommentNewsId = 0;
		}
	};

	private void handleUri(Uri uri) {
		// lsapp-action URIs come from links inside the page template. The path gives the action
		// name and the query is parsed into the handler's Map parameter.
		if (uri.getScheme().equals("lsapp-action")) {
			String[] chunks = StringUtils.splitUriPathAndQuery(uri.toString());
			if ("image_tap".equals(chunks[0])) {
				Q.invokeMethod(this.getClass(), this, "onHandleImageTap",
						new Class[] { Map.class },
						new Object[] { StringUtils.parseQuery(chunks[1]) });
			} else if ("comment_tap".equals(chunks[0])) {
				Q.invokeMethod(this.getClass(), this, "onHandleCommentTap",
						new Class[] { Map.class },
						new Object[] { StringUtils.parseQuery(chunks[1]) });
			}
		} else {
			Bundle extras = new Bundle();
			// For lsapp URIs with a fragment, the text before the first dot picks a list of
			// related links from currentNews. Their "url" values are passed on as "urls", and the
			// fragment is removed before the URI is opened.
			if ("lsapp".equals(uri.getScheme())
					&& !TextUtils.isEmpty(uri.getFragment())) {
				String[] parts = uri.getFragment().split("\\.");
				List<Map<String, Object>> links = null;
				if ("recommend-block".equals(parts[0])) {
					links = (List<Map<String, Object>>) currentNews
							.get("recomment_news");
				} else if ("special-block".equals(parts[0]) && parts.length > 1) {
					Integer.parseInt(parts[1]);
					links = new LinkedList<Map<String, Object>>();
					try {
						List<Map<String, Object>> blocks = (List<Map<String, Object>>) currentNews
								.get("blocks");
						for (Map<String, Object> block : blocks) {
							links.addAll((List<Map<String, Object>>) block
									.get("links"));
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (links != null) {
					extras.putSerializable("urls", Q
							.pluck(links, "url"));
				}
				uri = uri.buildUpon().fragment(null).build();
			}
			Q.openUri(getContext(), uri, extras);
		}

	}

	/**
	 * The adapter reuses web views. destroyItem puts a view into recycledViews and instantiateItem
	 * takes from that list first. A new view loads the template, and its page-load callback
	 * prepares it. A reused view already holds the template, so it is prepared right away for its
	 * new position.
	 */
	class LsWebviewPagerAdapter extends PagerAdapter {

		LinkedList<LsWebView> recycledViews = new LinkedList<LsWebView>();

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			recycledViews.add((LsWebView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LsWebView webView = recycledViews.poll();
			boolean newView = (webView == null);
			if (newView) {
				webView = new LsWebView(getContext());
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.setEventListener(webViewListener);
				// The tag is set only on new views; prepareWebView changes it when a view moves to
				// another position.
				webView.setTag(position);
			}
			container.addView(webView);
			if (position == pager.getCurrentItem()) {
				NewsActivity.this.webView = webView;
			}
			if (newView) {
				webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				webView.loadUrl("file:///android_asset/html/news.html");
			} else {
				prepareWebView(webView, position);
			}
			return webView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The web view itself is the page key returned by instantiateItem, so identity is
			// enough.
			return view == object;
		}

		public void releaseViews() {
			for (View view : recycledViews) {
				if (view instanceof LsWebView) {
					((LsWebView) view).release();
				}
			}
			recycledViews.clear();
		}

	}

	/**
	 * Stores the article in the neighbor map that matches the view's position next to the current
	 * page; farther pages are not stored. It then passes the data to the template: read ids (for
	 * special articles only), the article JSON, a template reset and loadNews.
	 */
	private void loadNewsIntoView(WebView webView, Map<String, Object> news) {
		int pos = ((Number) webView.getTag()).intValue();
		int curpos = pager.getCurrentItem();
		if (pos == curpos) {
			currentNews = news;
		} else if (pos == curpos - 1) {
			previousNews = news;
		} else if (pos == curpos + 1) {
			nextNews = news;
		}
		// 处理专题类的已读标记
		if (news != null && "special".equals(news.get("type"))) {
			Set<Integer> ids = new HashSet<Integer>();
			List<Map<String, Object>> blocks = Q.getValue(news, "blocks",
					List.class);
			if (blocks != null) {
				for (int i = 0; i < blocks.size(); ++i) {
					List<Map<String, Object>> links = Q.getValue(
							blocks.get(i), "links", List.class);
					if (links != null) {
						for (int j = 0; j < links.size(); ++j) {
							Number id = Q.getValue(links.get(j), "id",
									Number.class);
							if (id != null) {
								ids.add(id.intValue());
							}
						}
					}
				}
			}
			webView.loadUrl("javascript:javaReadIds="
					+ StringUtils
							.toJson(AppContext.readlogManager.findReadIds(new ArrayList<Number>(ids))));
		}

		boolean isWifi = (AppContext.instance.getNetworkType() == ConnectivityManager.TYPE_WIFI);
		Boolean hideImage = "disabled".equals(AppContext
				.getProperty("app.conf.show_image"));

		webView.loadUrl("javascript:javaNews=" + StringUtils.toJson(news));
		webView.loadUrl("javascript:resetTemplate()");
		// loadNews(1) is used only on Wi-Fi with images turned on, otherwise 0; the same rule as
		// the placeholders in decorateImages.
		webView.loadUrl("javascript:loadNews(" + ((isWifi && !hideImage) ? 1 : 0)
				+ ")");
		webView.scrollTo(0, 0);
		// Only the displayed page hides the loading view, 500 ms after its data is sent.
		if (pos == curpos) {
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideLoading();
				}
			}, 500);
		}
	}

	private void prepareWebView(WebView webView, int position) {
		// pager is null once onDestroy has run, so late callbacks stop here.
		if (pager == null) {
			return;
		}
		final WebView finalWebView = webView;
		final int pos = ((Number) webView.getTag()).intValue();
		// A tag equal to the position means the view already holds this page. onHandlePageLoad
		// sets -1 to force a load.
		if (pos == position) {
			return;
		}
		final int finalPos = position;
		finalWebView.setTag(finalPos);
		// A view that has just loaded its template for the current page gets the toolbar bound and
		// the article marked read here.
		if (pos == -1 && finalPos == pager.getCurrentItem()) {
			final int newsId = LsNewsListAdapter.parseNewsId(urls
					.get(finalPos));
			bindNewsToolbar(newsId);
			AppContext.readlogManager.markAsRead(newsId);
		}
		final int newsId = LsNewsListAdapter.parseNewsId(urls.get(finalPos));
		final String cacheKey = "news_" + newsId;
		long timestamp = AppContext.getCacheTime(cacheKey);
		// A cached article is read, decorated and checked on a background thread, then loaded on
		// the view's thread. Otherwise a detail request is queued, at the head of the queue for
		// the current page.
		if (timestamp > 0) {
			Runnable processAction = new Runnable() {
				@Override
				public void run() {
					final Map<String,Object> news = AppContext.getCache(cacheKey, Map.class);
					if (news != null) {
						decorateImages(news);
						if (Q.getValue(news, "id", Number.class)
								.intValue() == newsId) {
							finalWebView.post(new Runnable() {
								@Override
								public void run() {
									loadNewsIntoView(
											finalWebView, news);
								}
							});
						}
					}
				}
			};
			Q.execute(processAction);
		} else {
			if (finalPos == pager.getCurrentItem()) {
				requestNews(
						URLs.getApiUrl("news/detail") + "?id=" + newsId, true);
			} else {
				requestNews(
						URLs.getApiUrl("news/detail") + "?id=" + newsId, false);
			}
		}
	}

	LsWebviewPagerAdapter pagerAdapter = new LsWebviewPagerAdapter();

	LsWebView.EventListener webViewListener = new LsWebView.EventListener() {
		@Override
		public void onHandlePageLoad(WebView webView, String url) {
			// Template loads whose URL contains '#' are ignored.
			if (url.indexOf('#') >= 0) {
				return;
			}
			if (webView != null) {
				if (AppContext.isNightMode()) {
					webView.loadUrl("javascript:applyTheme('night')");
				} else {
					webView.loadUrl("javascript:applyTheme('day')");
				}
				String fontSize = AppContext.getProperty("app.conf.font_size");
				if (TextUtils.isEmpty(fontSize)) {
					fontSize = "medium";
				}
				webView.loadUrl("javascript:changeFontSize('" + fontSize + "')");
				final WebView finalWebView = webView;
				final int pos = ((Number) webView.getTag()).intValue();
				// The current page is prepared at once and others after 800 ms, so the visible
				// article is read or requested first. Setting the tag to -1 makes prepareWebView
				// treat the view as empty.
				if (pos == pager.getCurrentItem()) {
					finalWebView.setTag(-1);
					prepareWebView(finalWebView, pos);
				} else {
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
							finalWebView.setTag(-1);
							prepareWebView(finalWebView, pos);
						}
					}, 800);
				}
			}
		}

		@Override
		public boolean onHandleProcessContentUri(WebView webView, String url) {
			// Every content URI from the page is handled here, and true is returned for all of
			// them.
			Uri uri = Uri.parse(url);
			handleUri(uri);
			return true;
		}

		@Override
		public void onHandleError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

	};

	@Override
	public void applyNightMode(boolean isNightMode) {
		super.applyNightMode(isNightMode);
		// Only the displayed page gets the new theme right away; others pick it up in
		// onHandlePageLoad when their template loads.
		if (webView != null) {
			if (isNightMode) {
				webView.loadUrl("javascript:applyTheme('night')");
			} else {
				webView.loadUrl("javascript:applyTheme('day')");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			switch (requestCode) {
			case 0x101:
				String selectedUrl = data.getStringExtra("url");
				int selectedIndex = data.getIntExtra("index", 0);
				if (!TextUtils.isEmpty(selectedUrl)) {
					// The image viewer returns the image index, and the page jumps to the img_N
					// anchor written by decorateImages. The jump happens only if a URL came back
					// too.
					webView.loadUrl("javascript:location.hash='img_"
							+ selectedIndex + "'");
				}
				break;
			}
		}
	}
}
