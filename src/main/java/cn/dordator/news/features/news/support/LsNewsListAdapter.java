/*
 * Turns raw news list items into display rows, and opens a news item when it is tapped.
 * onPageDataReady adds underscore-prefixed display keys to each item map, and the constructor's
 * mapping binds those keys to view ids in item_news. Read flags come from the read-log manager in
 * two ways: a direct lookup when a page arrives, and later an asynchronous refresh. The refresh
 * snapshots ids under the read lock and writes flags under the write lock. The static helpers sort
 * URLs by path fragment and route an item either straight to its URI or, for image news on a
 * network whose type is not 1, through a data-usage prompt.
 */
package cn.dordator.news.features.news.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.R;
import cn.dordator.news.ViewBinders;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.widget.LsAPIPagerAdapter;

import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class LsNewsListAdapter extends LsAPIPagerAdapter {

	private ImageOptions imageOptions;
	private float[] thumbSize = new float[2];
	private float[] bannerSize = new float[2];
	private boolean fullTitle = false;

	public LsNewsListAdapter(Context context) {
		super(context);

		// All sizes are in dip. For example, a width of 360 gives thumbnails of (360-20)/3 ≈ 113.3
		// by 85, and a banner of 348 by about 150.5.
		float contentWidth = AQUtility.pixel2dip(AppContext.instance, AppContext.displayMetrics.widthPixels);

		thumbSize[0] = (contentWidth - 20) / 3;
		thumbSize[1] = (float) (thumbSize[0] * 0.75);

		bannerSize[0] = contentWidth - 12;
		bannerSize[1] = contentWidth * 0.41818f;

		imageOptions = new ImageOptions();
		imageOptions.animation = -2;
		imageOptions.fallback = R.drawable.noimg5;
		imageOptions.preset = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg5);

		setItemLayout(R.layout.item_news);
		setViewBinder(ViewBinders.rowBinder);
		// The key and id arrays are parallel: the Nth key binds to the Nth id, so both must keep
		// the same length and order. Each image slot (icon1 to icon4) receives three keys: loading
		// options, size and picture.
		setMapping(new String[] { "_is_read", "_title", "_text2", "_text3", "_text4",
				"_text5", "_loading", "_image", "_icon5", "_loading1",
				"_size1", "_pic1", "_loading2", "_size2", "_pic2", "_loading3",
				"_size3", "_pic3", "_loading4", "_size4", "_pic4" }, new int[] {
				R.id.row, android.R.id.text1, android.R.id.text2, R.id.text3,
				R.id.text4, R.id.text5, android.R.id.icon, android.R.id.icon,
				R.id.icon5, android.R.id.icon1, android.R.id.icon1,
				android.R.id.icon1, android.R.id.icon2, android.R.id.icon2,
				android.R.id.icon2, R.id.icon3, R.id.icon3, R.id.icon3,
				R.id.icon4, R.id.icon4, R.id.icon4 });
	}

	@Override
	public void onPageDataReady(List<Map<String, Object>> data) {
		AQUtility.dip2pixel(context, 2.0F);

		// A missing property makes equals return false, so images show unless the property is
		// exactly "disabled".
		boolean hideImage = "disabled"
				.equals(AppContext.getProperty("app.conf.show_image"));

		// Reads flags for the whole page with one lookup, not one per item.
		Set<Number> readIds = AppContext.readlogManager.findReadIds(Q.pluck(
				data, "id"));
		final Object[] loadingOptions = new Object[] { "image_options",
				imageOptions };
		final Object[] smallSize = new Object[] { "size", 80, 60 };
		final Object[] bannerSize = new Object[] { "size", this.bannerSize[0],
				this.bannerSize[1] };
		final Object[] thumbSize = new Object[] { "size", this.thumbSize[0],
				this.thumbSize[1] };

		for (Map<String, Object> item : data) {
			String url = (String) item.get("url");
			item.put("_is_read", readIds.contains(((Number) item.get("id"))
					.intValue()));

			// Uses wap_title when it is non-empty and falls back to title. When fullTitle is set,
			// title is used in every case.
			if (!TextUtils.isEmpty((String) item.get("wap_title"))) {
				item.put("_title", item.get("wap_title"));
			} else {
				item.put("_title", item.get("title"));
			}
			if (fullTitle) {
				item.put("_title", item.get("title"));
			}

			if (item.containsKey("summary")) {
				String summary = (String) item.get("summary");
				if (!TextUtils.isEmpty(summary)) {
					// Limits the summary to 54 characters. A 100-character summary keeps its first
					// 54, and a 30-character one is kept whole.
					item.put("_text2",
							summary.substring(0, Math.min(54, summary.length())));
				}
			}

			if (item.containsKey("comment_amount")) {
				item.put(
						"_text3",
						""
								+ ((Number) item.get("comment_amount"))
										.intValue());
			} else {
				item.put("_text3", false);
			}
			if (item.containsKey("comment_amount")) {
				item.put(
						"_text3",
						""
								+ ((Number) item.get("comment_amount"))
										.intValue());
			} else {
				item.put("_text3", false);
			}

			if (item.containsKey("time")) {
				// Time is stored in seconds, so it is multiplied by 1000 to get the milliseconds
				// Date expects.
				item.put("_text5", new Date(((Number) item.get("time"))
						.longValue() * 1000));
			} else {
				item.put("_text5", false);
			}

			item.put("_icon5", R.drawable.adapter_comment_count);

			// Special items put the comment-count slot back to false and use the special icon.
			// They show only the banner slot, which falls back to false when there is no banner or
			// images are disabled.
			if (isSpecialUrl(url)) {
				item.put("_text3", false);
				item.put("_icon5", R.drawable.news_category_special);

				item.put("_loading4", loadingOptions);
				item.put("_size4", bannerSize);
				if (!TextUtils.isEmpty((String) item.get("special_banner"))) {
					if (hideImage) {
						item.put("_pic4", false);
					} else {
						item.put(
								"_pic4",
								cn.dordator.news.common.URLs.getThumbUrl((String) item.get("special_banner"),
										this.bannerSize, 90, 2));
					}
				} else {
					item.put("_pic4", false);
				}

			} else if (isImageNewsUrl(url)) {
				item.put("_text4", "" + ((Number) item.get("pic_amount")).intValue());

				item.put("_row_tag", "item_imagenews");

				item.put("_loading1", loadingOptions);
				item.put("_loading2", loadingOptions);
				item.put("_loading3", loadingOptions);

				item.put("_size1", thumbSize);
				item.put("_size2", thumbSize);
				item.put("_size3", thumbSize);

				List<Map<String, ?>> images = (List<Map<String, ?>>) item.get("images");
				// Each of the three thumbnails falls back to noimg2 when the list is null or too
				// short, the entry is null, or its image is empty. With two images, _pic1 and
				// _pic2 get URLs and _pic3 gets noimg2.
				if (images == null || images.size() <= 0 || images.get(0) == null || TextUtils.isEmpty((CharSequence) images.get(0).get("image"))) {
					item.put("_pic1", R.drawable.noimg2);
				} else {
					item.put("_pic1", cn.dordator.news.common.URLs.getThumbUrl((String) images.get(0).get("image"), this.thumbSize, 90, 2));
				}

				if (images == null || images.size() <= 1 || images.get(1) == null || TextUtils.isEmpty((CharSequence) images.get(1).get("image"))) {
					item.put("_pic2", R.drawable.noimg2);
				} else {
					item.put("_pic2", cn.dordator.news.common.URLs.getThumbUrl((String) images.get(1).get("image"), this.thumbSize, 90, 2));
				}

				if (images == null || images.size() <= 2 || images.get(2) == null || TextUtils.isEmpty((CharSequence) images.get(2).get("image"))) {
					item.put("_pic3", R.drawable.noimg2);
				} else {
					item.put("_pic3", cn.dordator.news.common.URLs.getThumbUrl((String) images.get(2).get("image"), this.thumbSize, 90, 2));
				}

				// Runs after the URL choice, so disabling images replaces all three thumbnails
				// whatever the item holds.
				if (hideImage) {
					item.put("_pic1", R.drawable.noimg2);
					item.put("_pic2", R.drawable.noimg2);
					item.put("_pic3", R.drawable.noimg2);
				}
			}

			// The small side image is filled for every item type, not just plain news, and it is
			// false when there is no image or images are disabled.
			item.put("_loading", loadingOptions);
			if (!TextUtils.isEmpty((String) item.get("image"))) {
				if (hideImage) {
					item.put("_image", false);
				} else {
					item.put(
							"_image",
							cn.dordator.news.common.URLs.getThumbUrl((String) item.get("image"), new float[] { 80, 60 },
									90, 2));
				}
			} else {
				item.put("_image", false);
			}
		}
	}

	public void setFullTitle(boolean fullTitle) {
		this.fullTitle = fullTitle;
	}

	/**
	 * The id snapshot is taken under the read lock so the query runs on a stable list. The
	 * callback then writes under the write lock.
	 */
	public void refreshReadStatus() {
		lockRead();
		List<Number> idList = Q.pluck(getItems(),
				"id");
		unlockRead();
		AppContext.readlogManager.queryReadStatus(idList,
				new AssetsDataManager.OnQueryDone() {
					@Override
					public void onResult(Object result) {
						Set<Number> readIds = (Set<Number>) result;
						// A null or empty result returns early, so existing flags are left as they
						// are and never reset to false.
						if (readIds == null || readIds.size() == 0) {
							return;
						}
						lockWrite();
						for (Map<String, Object> m : getItems()) {
							m.put("_is_read",
									readIds.contains(((Number) m.get("id"))
											.intValue()));
						}
						unlockWrite();
						notifyDataSetChanged();
					}
				});
	}

	/**
	 * Matches the fragment anywhere in the URL. A null or empty URL gives false.
	 */
	public static boolean isSpecialUrl(String url) {
		return !TextUtils.isEmpty(url) && url.indexOf("/special?") >= 0;
	}

	public static boolean isImageNewsUrl(String url) {
		return !TextUtils.isEmpty(url) && url.indexOf("/image_news?") >= 0;
	}

	/**
	 * Returns 0 when id is missing, empty or not all digits. For example, "?id=42" gives 42 and
	 * "?id=12a" gives 0. A digit string too large for int makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int parseNewsId(String url) {
		Uri uri = Uri.parse(url);
		String sId = uri.getQueryParameter("id");
		if (TextUtils.isEmpty(sId)) {
			return 0;
		}
		if (Pattern.matches("\\d+", sId)) {
			return Integer.parseInt(sId);
		}
		return 0;
	}

	public static void openNewsItem(final Context context, final Map item, List context_list) {
		final String url = (String) item.get("url");
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// Image news cannot be opened while images are disabled, so a toast is shown instead of
		// navigating.
		if (isImageNewsUrl(url)
				&& "disabled".equals(AppContext.getProperty("app.conf.show_image"))) {
			UIHelper.showToast(context, "已设置屏蔽图片, 无法查看图片新闻");
			return;
		}

		final Bundle bundle = new Bundle();
		// The url values of the context list are passed through a pattern filter. Image news gets
		// a second filter, and the result goes into the bundle under "urls".
		if (context_list != null && context_list.size() > 0) {
			ArrayList<String> urls = Q.filterByPattern(Q.pluck(context_list, "url"), "^lsapp://", false);
			if (LsNewsListAdapter.isImageNewsUrl(url)) {
				urls = Q.filterByPattern(urls, "/image_news\\?", false);
			}
			bundle.putSerializable("urls", (Serializable) urls);
		}
		bundle.putSerializable("item", Q.toSerializable(item));

		// Any network type other than 1 counts as a metered connection here.
		final boolean is_2g3g = AppContext.instance.getNetworkType() != 1;
		if (isImageNewsUrl(url) && context instanceof Activity && is_2g3g) {
			// Once network_2g_prompt2 is set, the dialog is skipped and NewsActivity opens
			// directly.
			if (AppContext.getBooleanProperty("network_2g_prompt2")) {
				startNewsActivity(context, url, bundle);
			} else {
				final AlertDialog alertDialog = UIHelper.createDialogBuilder(context)
						.setTitle("流量提示")
						.setMessage("正在使用2G/3G网络, 使用文字模式浏览更省流量, 是否继续?")
						.setPositiveButton("文字模式",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startNewsActivity(context, url, bundle);
									}
								})
						.setNegativeButton("图片模式",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Q.openUri(context, Uri.parse(url), bundle);
									}
								}).create();
				Q.createQuery((Activity) context).show(alertDialog);
			}
		} else {
			// Clears the skip flag whenever the prompt path is not taken, for example on network
			// type 1 or for a non-image item. The next image item on a metered network will prompt
			// again.
			AppContext.removeProperty("network_2g_prompt2");
			Q.openUri(context, Uri.parse(url), bundle);
		}
	}

	/**
	 * The context must be an Activity because of the cast. Both calls in openNewsItem sit inside
	 * the instanceof Activity branch.
	 */
	public static void startNewsActivity(Context context, final String url, final Bundle bundle) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setComponent(Q.getComponent(".features.news.NewsActivity"));
		intent.putExtras(bundle);
		((Activity) context).startActivity(intent);
		// Set after launching so later image items on a metered network bypass the prompt.
		AppContext.setProperty("network_2g_prompt2", true);
	}
}
