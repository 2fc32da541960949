/*
 * Shows trail image groups in a gallery and ties a toolbar to the visible group for comments, a
 * one-time "good" vote, sharing and saving images. Each page change in showPage rebinds the
 * toolbar and clears the vote flag. The toolbar and menu call handlers by method-name strings.
 * Sharing runs in several passes: it first caches a short link on a background thread, then
 * downloads a thumbnail, then reuses or inserts a gallery image under a per-trail title. Each
 * async step ends by calling the share handler again.
 */
package cn.dordator.news.features.trail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.ui.GalleryActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrailImagesActivity extends GalleryActivity {
	TrailToolbar toolbar;
	boolean goodSubmitted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// layoutId is assigned before super.onCreate so the superclass runs with this layout
		// already set.
		layoutId = R.layout.activity_trailimages;
		super.onCreate(savedInstanceState);
		toolbar = (TrailToolbar) aq.id(R.id.ls_news_toolbar).getView();
		// These strings must match the public handler names below; the toolbar's share slot is
		// routed to the good-vote handler.
		toolbar.setCommentClickCallback("onHandleCommentTap");
		toolbar.setShareClickCallback("onHandleToolbarGoodClicked");
		toolbar.getCommentEditor().setEventListener(commentListener);
		toolbar.getCommentEditor().setAddPicLoading(true);
		// Comment view 2 serves as the good button; it gets the trail icon here and is the anchor
		// for the "+1" animation in onHandleToolbarGoodClicked.
		ImageButton imgGood = (ImageButton) toolbar
				.getCommentView(2);
		imgGood.setImageResource(R.drawable.ico_trail_good);
		// Despite its name, this call only builds the toolbar's "more" menu.
		updateWindowSize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A positive media_id from this result attaches the picked image to the open comment
		// editor; 0 or a missing extra is ignored.
		if (requestCode == 1793
				&& resultCode == RESULT_OK) {
			long mediaId = data.getLongExtra("media_id", 0);
			if (toolbar.getCommentEditor() != null && mediaId > 0) {
				toolbar.getCommentEditor().setImageId(mediaId);
			}
		}
	}

	@Override
	protected void setFullscreen(boolean fullscreen) {
		// The toolbar is hidden before the superclass switches modes and shown again when
		// fullscreen ends.
		toolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		super.setFullscreen(fullscreen);
	}

	@Override
	protected void showPage(int position) {
		super.showPage(position);
		// super.showPage runs for every position, but the toolbar is only rebound for indexes
		// inside 0..groupCount-1.
		if (position < 0 || position >= groupCount)
			return;
		Map<String, Object> trailMap = pages.get(position);
		((Number) trailMap.get("id")).intValue();
		toolbar.reset();
		toolbar.bindTrail(trailMap);
		// Clearing the flag allows one good vote per page shown, even when returning to a group
		// already voted on.
		goodSubmitted = false;
	}

	/**
	 * pendingCommentTrailId holds the trail that was visible when the editor was dismissed with
	 * goBack. It gates the login prompt and is reset to 0 after every post result.
	 */
	CommentEditor.EventListener commentListener = new CommentEditor.EventListener() {
		int pendingCommentTrailId;

		@Override
		public void onDismissed(CommentEditor editor, boolean goBack) {
			if (!(goBack))
				return;
			pendingCommentTrailId = toolbar.getTrailId();
		}

		@Override
		public void onCommentPosted(CommentEditor editor, Result result) {
			if (result.OK()) {
				Map<String, Object> data = result.getData_oMap();
				// The count is bumped only if the posted nid still equals the toolbar's trail, so
				// a reply arriving after paging away leaves the new page's count alone.
				if (Q.getValue(data, "nid", Number.class)
						.intValue() == toolbar.getTrailId())
					toolbar.incrementCommentCount();
				UIHelper.showToast(getContext(), "评论成功发布");
			} else if (result.getErrorCode() == 6
					&& pendingCommentTrailId == toolbar.getTrailId()) {
				// This login dialog appears for error code 6 only when the failed post came from
				// the trail still shown; other failures show the server message in a toast.
				AlertDialog.Builder dlgBuilder = UIHelper.createDialogBuilder(getContext());
				dlgBuilder.setTitle("根据相关政策规定，此新闻需登录后评论");
				dlgBuilder.setPositiveButton("去登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The editor is shown again before the login screen opens, so the
								// draft is back in view after login.
								aq.show(toolbar.getCommentEditor());
								UIHelper.showLogin(getContext(), null);
							}
						});
				dlgBuilder.setNegativeButton("取消", null);
				aq.show(dlgBuilder.create());
			} else
				UIHelper.showToast(getContext(), "评论未成功: " + result.getErrorMessage());
			pendingCommentTrailId = 0;
		}
	};

	/**
	 * Each menu entry is a map with text, an icon resource and a callback name; the named handlers
	 * take a Map of params.
	 */
	private void updateWindowSize() {
		List<Map<String, Object>> menu = new ArrayList<Map<String, Object>>();
		Map<String, Object> theMap = null;

		theMap = new HashMap<String, Object>();
		theMap.put("text", "分享");
		theMap.put("icon", R.drawable.ico_trail_share);
		theMap.put("callback", "onHandleNewsToolbarShareClicked");
		menu.add(theMap);

		theMap = new HashMap<String, Object>();
		theMap.put("text", "保存图片");
		theMap.put("icon", R.drawable.biz_news_newspage_download_icon);
		theMap.put("callback", "onHandleNewsToolbarDownloadClicked");
		menu.add(theMap);

		toolbar.setMoreMenu(menu);
	}

	public void onHandleCommentTap(View vw) {
		if (currentGroup != null) {
			Number status = (Number) currentGroup.get("status");
			// A group without a status is treated as approved; any status other than 1 blocks the
			// action.
			if (status != null && status.intValue() != 1)// 尚未审核通过
				UIHelper.showToast(this, "尚未审核通过");
			else
				Q.openPage(this, "trail",
						"id=" + ((Number) currentGroup.get("id")).intValue() + "&"
								+ "goto_comments=1", null);
		}
	}

	public void onHandleToolbarGoodClicked(View vw) {
		Number status = (Number) currentGroup.get("status");
		if (status != null && status.intValue() != 1)// 尚未审核通过
			UIHelper.showToast(this, "尚未审核通过");
		else {
			Number id = Q.getValue(currentGroup, "id", Number.class);

			// goodSubmitted blocks repeat votes until showPage clears it, and ids of 0 or less
			// never send a request.
			if (!goodSubmitted && id != null && id.intValue() > 0) {
				goodSubmitted = true;
				Q.ajax(aq, URLs.getApiUrl("trail/good"), "id=" + id.intValue(),
						this, "", null);
				UIHelper.showFloatingText((Activity) getContext(), "+1", toolbar
						.getCommentView(2), R.anim.ding);
			}
		}
	}

	/**
	 * On the first pass a missing "_short_link" triggers a background fetch and a return; the same
	 * params are then passed in again. A thumbnail download re-enters with null params, and that
	 * stops a second download attempt.
	 */
	public void onHandleNewsToolbarShareClicked(final Map<String, Object> params) {
		if (currentGroup != null) {
			Number status = (Number) currentGroup.get("status");
			if (status != null && status.intValue() != 1)// 尚未审核通过
				UIHelper.showToast(this, "尚未审核通过");
			else {
				final int trailId = ((Number) currentGroup.get("id")).intValue();
				String text = (String) currentImage.get("text");
				final String title = text + " 【安徽资讯客户端】 ";
				final String shortUrl;
				if (currentGroup.containsKey("_short_link")) {
					final String strUrl = Q.getValue(currentGroup,
							"_short_link", String.class);
					// An empty cached link, for example when shortening failed, ends sharing
					// silently.
					if (TextUtils.isEmpty(strUrl))
						return;
					// The share text is the image caption, the app tag and the short link joined
					// together.
					shortUrl = title + strUrl;
				} else {
					final com.androidquery.AQuery progress = Q
							.createQuery(getContext())
							.progress(
									UIHelper.createProgressDialog(getContext(), "正在生成短地址, 请稍后..."));
					Q.execute(new Runnable() {
						@Override
						public void run() {
							String url = Q.buildUri(
									"trail",
									"id=" + trailId).toString();
							url = ApiClient.shortenUrl(url, true);
							// The result is cached in the group before re-entry, so the second
							// pass takes the cached branch and does not fetch again.
							currentGroup.put("_short_link", url);
							Q.runOnUiThread(null, new Runnable() {
								@Override
								public void run() {
									progress.dismiss();
									onHandleNewsToolbarShareClicked(params);
								}
							});
						}
					});
					return;
				}

				// 从图片组中选取第一张
				Uri filepath = null;
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> listImg = (List<Map<String, Object>>) currentGroup
						.get("images");
				if (listImg != null && listImg.size() > 0) {
					Map<String, Object> theImage = listImg.get(0);
					String imgUrl = (String) theImage.get("image");
					int width = (int) AQUtility.pixel2dip(
							TrailImagesActivity.this,
							AppContext.displayMetrics.widthPixels);
					float[] ratio = new float[] { width, 3000 };
					String thumbUrl = cn.dordator.news.common.URLs.getThumbUrl(imgUrl, ratio, 1.0f,
							70, 1);
					// The cache file is keyed by thumbUrl, so the same screen width and arguments
					// find the same file on the second pass.
					File file = AQUtility.getCacheFile(
							AQUtility.getCacheDir(this), thumbUrl);
					if (params != null && (file == null || !file.exists())) {
						aq
								.progress(
										UIHelper
												.createProgressDialog(this,
														"正在准备图片资源, 请稍侯..."))
								.download(thumbUrl, file,
										new AjaxCallback<File>() {
											@Override
											public void callback(String url,
													File object,
													AjaxStatus status) {
												super.callback(url, object,
														status);
												onHandleNewsToolbarShareClicked(null);
											}
										});
						return;
					}

					if (file.exists()) {
						// n is always 0, so the title is fixed per trail; for example, trail 42
						// gives "cn.dordator.news.trail_pic_42_0". It is used to find an earlier
						// gallery insert instead of adding a duplicate.
						int n = 0;
						final String custTitle = "cn.dordator.news.trail_pic_"
								+ trailId + "_" + n;

						// 之前已经存过了
						{
							int id = 0;
							// Only the _ID of the first row with this title is read; a match means
							// the thumbnail was already inserted.
							Cursor c = getContentResolver()
									.query(
											Images.Media.EXTERNAL_CONTENT_URI,
											new String[] { Images.ImageColumns._ID },
											Images.ImageColumns.TITLE + "=?",
											new String[] { custTitle }, null);
							if (c != null) {
								while (c.moveToNext()) {
									id = c.getInt(0);
									break;
								}
								c.close();
							}

							if (id > 0) {
								filepath = Images.Media.EXTERNAL_CONTENT_URI
										.buildUpon().appendPath("" + id)
										.build();
							}
						}

						// 尚无, 重新存
						if (filepath == null) {
							// insertImage copies the cached file into the gallery under custTitle.
							// Any exception is only logged, and sharing then goes on without an
							// image.
							String theUrl = null;
							try {
								theUrl = Images.Media.insertImage(
										getContentResolver(), file
												.getAbsolutePath(),
										custTitle, "");
								if (!TextUtils.isEmpty(theUrl))
									filepath = Uri.parse(theUrl);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				String siteTitle = "万家热线 - 新闻线索";
				// filepath may still be null here when there were no images, the file was missing
				// or the insert failed.
				UIHelper.share(this, siteTitle, shortUrl, filepath);
			}
		}
	}

	/**
	 * Saving needs mounted external storage and a bitmap already in the image cache. It inserts
	 * the bitmap with an empty title, then queries the new row's DATA column to show where it was
	 * written.
	 */
	public void onHandleNewsToolbarDownloadClicked(Map<String, Object> params) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			UIHelper.showToast(this, "未检查到SD卡");
			return;
		} else {
			Object image1Url = currentImage.get("image");
			Bitmap bmp = aq.getCachedImage(hasExtra((String) image1Url));
			if (bmp == null) {
				UIHelper.showToast(this, "请等待图片下载完毕");
				return;
			}
			String url = "";
			try {
				url = Images.Media.insertImage(getContentResolver(), bmp, "", "");
			} catch (Exception e) {
			}
			if (TextUtils.isEmpty(url)) {
				UIHelper.showToast(this, "保存失败");
				return;
			}
			String[] proj = { Images.Media.DATA };
			Cursor cursor = managedQuery(Uri.parse(url), proj, null, null, null);
			// The cursor is released from activity management so the explicit close below is the
			// only close.
			stopManagingCursor(cursor);
			int column = cursor.getColumnIndex(Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column);
			cursor.close();
			UIHelper.showToast(this, "图片保存至" + path);
		}
	}

	@Override
	public void onHandleSummaryOnOffClicked(View vw) {
		if (!summaryLocked) {
			String condition = AppContext
					.getProperty("app.conf.show_summary");
			// A stored "disabled" turns the summary on and saves "enabled"; any other value,
			// including none, turns it off and saves "disabled".
			if ("disabled".equals(condition)) {
				toggleSummary(true, true);
				AppContext.setProperty("app.conf.show_summary",
						"enabled");
			} else {
				toggleSummary(false, true);
				AppContext.setProperty("app.conf.show_summary",
						"disabled");
			}
		}
	}
}
