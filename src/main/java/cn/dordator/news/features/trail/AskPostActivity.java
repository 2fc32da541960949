/*
 * Lets a user write question text and attach device images, uploading each image in the background
 * before the post itself is sent. Images picked in the image picker, shared in through a send
 * intent, or already on a post being edited become media-store ids; setMediaIds draws them as
 * thumbnails and queues each file path in the static uploadedImages map, which one static upload
 * loop drains by downscaling, JPEG-encoding and POSTing every entry. The queue, the unsent text,
 * the pending-post flag and the message handler are static, so uploads and text outlive one screen
 * and are picked up by the next. Upload results reach the views through handler messages: 513
 * makes the thumbnail with a given media id opaque, 514 clears the form after a successful post.
 * Publishing sends the text with the remote ids of finished uploads, ordered by when each image
 * was queued.
 */
package cn.dordator.news.features.trail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppConfig;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.ui.support.AlbumHelper;
import cn.dordator.news.ui.support.BitmapCache;
import cn.dordator.news.ui.support.ImageItem;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.widget.GJSubtitleButton;

import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import greendroid.widget.ActionBarItem;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * 问问题 Activity
 */
public class AskPostActivity extends BaseActivity {
	EditText contentEdit;
	ProgressBar progressBar;
	/**
	 * Draws each picked image's thumbnail into its ImageView in setMediaIds.
	 */
	BitmapCache bitmapCache = new BitmapCache(96);
	ViewGroup imageContainer;
	boolean isPosting = false;
	/**
	 * Set when an existing post is edited; it routes publishing to the modify endpoint and keeps
	 * finish() from saving the text into pendingText.
	 */
	boolean isModify = false;
	/**
	 * Media-store ids of the attached device images in display order; handed to the picker so it
	 * can show the current choice, and rewritten by setMediaIds and onHandleRemoveClicked.
	 */
	long[] mediaIds;
	/**
	 * Pixel side of every thumbnail and of the add button, computed once in onCreate.
	 */
	int imageSize;
	/**
	 * Comma-prefixed list of server pictures removed while editing, such as ",a,b"; substring(1)
	 * drops the first comma when it is sent.
	 */
	String deletedIds = "";
	/**
	 * The one running upload loop, or null when none runs; reads and writes happen under the class
	 * lock so a second loop is never started and queued images are never left without one.
	 */
	static Future uploadTask;
	/**
	 * Handler of the newest screen; the upload thread reads it at send time, so progress reaches
	 * whichever screen is current.
	 */
	static Handler uploadHandler;
	/**
	 * Upload queue keyed by file path; each value holds path, posted, media_id, retry,
	 * remote_media_id and time. It is a concurrent map because the upload loop iterates and
	 * removes while the UI thread adds.
	 */
	static Map<String, Map<String, Object>> uploadedImages = new ConcurrentHashMap<>();;
	/**
	 * Server-side picture paths of the post being edited; they are drawn before local images, so a
	 * picture's child index in the container equals its index here.
	 */
	List<String> picPaths = null;
	/**
	 * Text left unsent by a new-post screen, restored by the next ACTION_VIEW launch.
	 */
	static String pendingText = "";
	static boolean postPending = false;
	/**
	 * This screen's own handler, so onDestroy clears the static one only if no newer screen has
	 * replaced it.
	 */
	Handler ownHandler;
	/**
	 * Post category from the launch intent; only "trail" shows the login tip for a signed-out
	 * user.
	 */
	String clazz;
	GJSubtitleButton.OnActionListener buttonActionListener = new GJSubtitleButton.OnActionListener() {

		@Override
		public boolean onDeleteRequested(GJSubtitleButton button) {
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the static handler so uploads started by an earlier screen report to this one.
		uploadHandler = new Handler(handlerCallback);
		ownHandler = uploadHandler;
		int imgMarginSize = AQUtility.dip2pixel(getContext(), 3);
		int dis = AQUtility.dip2pixel(getContext(), 10);
		// Five thumbnails per row after margins and gaps; at 1080 px width and density 3, margin
		// is 9 and dis 30, giving (1080 - 45 - 120) / 5 = 183 px.
		imageSize = (AppContext.displayMetrics.widthPixels - imgMarginSize * 5 - dis * 4) / 5;
		setActionBarContentView(R.layout.activity_askpost);
		addActionBarItem("发布");
		contentEdit = aq.id(R.id.content).getEditText();
		progressBar = (ProgressBar) aq.id(R.id.progress1).getView();
		// Thumbnails go into the add button's parent; they are inserted before the last child and
		// clearImageViews keeps the last child, so the button stays at the end.
		imageContainer = (ViewGroup) aq.id(R.id.btn_add_image).getView().getParent();
		aq.id(R.id.tip).clicked(this, "onHandleLoginTipClicked");
		aq.id(R.id.btn_add_image).clicked(this, "onHandleAddImageClicked");
		View btn=aq.id(R.id.btn_add_image).width(imageSize, false).height(imageSize, false).getView();
		UIHelper.applyClickEffect(btn);
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// A new post starts from the text saved by the last unsent screen.
			String text = pendingText;
			if (getIntent().getData().getPath().contains("trail_modify")) {
				// postPending means an earlier post has not been confirmed yet, so editing is
				// refused until the success callback clears it.
				if (postPending) {
					UIHelper.showToast(this, "线索后台发布中, 请稍后再试");
					finish();
					return;
				}
				isModify = true;
				// The edit starts with an empty queue so images left from an unfinished new post
				// are not attached to it.
				uploadedImages.clear();
				Map<String, Object> datas = (Map<String, Object>) getIntent().getSerializableExtra("data");
				text = (String) datas.get("text");
				picPaths = (List<String>) datas.get("pics");
				if (picPaths == null) {
					picPaths = new ArrayList<String>();
				}
				// With no local ids this only draws the server pictures from picPaths.
				setMediaIds(new long[0]);
				clazz = Q.getValue(datas, "clazz", String.class);
			} else if (getIntent().getData().getPath().contains("trail_post")) {
				clazz = getIntent().getData().getQueryParameter("clazz");
				if (TextUtils.isEmpty(clazz)) {
					clazz = "trail";
				}
			}
			contentEdit.setText(text);
			// Runs once the add button has been laid out; rebuilds thumbnails from images an
			// earlier screen left queued, ordered by the time each was queued, then marks the ones
			// already uploaded.
			aq.id(R.id.btn_add_image).getView().post(new Runnable() {
				@Override
				public void run() {
					if (uploadedImages != null && uploadedImages.size() > 0) {
						List<Map<String, Object>> values = new ArrayList<>(uploadedImages.values());
						Collections.sort(values, new Comparator<Object>() {

							@Override
							public int compare(Object lhs, Object rhs) {
								@SuppressWarnings("unchecked")
								Map<String, Object> d1 = (Map<String, Object>) lhs;
								@SuppressWarnings("unchecked")
								Map<String, Object> d2 = (Map<String, Object>) rhs;
								return compareByTime(d1, d2);
							}

							public int compareByTime(Map<String, Object> d1, Map<String, Object> d2) {
								long t1 = d1.get("time") != null ? ((Number) d1.get("time")).longValue() : 0;
								long t2 = d2.get("time") != null ? ((Number) d2.get("time")).longValue() : 0;
								return (int) (t1 - t2);
							}
						});
						long[] ids = new long[values.size()];
						int i = 0;
						for (Map<String, Object> item : values) {
							Number mediaId = (Number) item.get("media_id");
							if (mediaId != null && mediaId.intValue() != 0) {
								ids[i++] = mediaId.longValue();
							}
						}
						setMediaIds(ids);
						notifyUploaded();
					}
				}
			});
			// Any non-empty value other than "0" opens the picker in camera mode straight away.
			String isWith = getIntent().getData().getQueryParameter("with_camera");
			if (!TextUtils.isEmpty(isWith) && !"0".equals(isWith)) {
				Intent intent = new Intent();
				intent.setComponent(Q.getComponent(".ui.ImagePickerActivity"));
				intent.putExtra("max_picker", 9);
				intent.putExtra("media_id", mediaIds);
				intent.putExtra("with_camera", true);
				startActivityForResult(intent, 770);
			}
		} else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			// The shared image's last URI path segment is taken as its media-store id when it is
			// all digits, so a URI ending in /42 attaches id 42.
			clazz = getIntent().getStringExtra("clazz");
			Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null) {
				List<String> segments = uri.getPathSegments();
				if (segments.size() > 0) {
					String last = segments.get(segments.size() - 1);
					if (TextUtils.isDigitsOnly(last)) {
						setMediaIds(new long[] { Long.parseLong(last) });
						notifyUploaded();
					}
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
			clazz = getIntent().getStringExtra("clazz");
			@SuppressWarnings("unchecked")
			List<Uri> uris = getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null && uris.size() > 0) {
				// At most nine shared images are kept; URIs whose last segment is not numeric are
				// skipped.
				long[] ids = new long[Math.min(uris.size(), 9)];
				int i = 0;
				for (Uri uri : uris) {
					if (i >= 9) {
						break;
					}
					if (uri != null) {
						List<String> segments = uri.getPathSegments();
						if (segments.size() > 0) {
							String last = segments.get(segments.size() - 1);
							if (TextUtils.isDigitsOnly(last)) {
								ids[i++] = Long.parseLong(last);
							}
						}
					}
				}
				setMediaIds(ids);
				notifyUploaded();
			}
		}
		setTitle("发布问题");
	}

	@Override
	public void finish() {
		// Edits never keep their text; any other exit, including the one right after publishing,
		// stores the current text in pendingText until a successful post clears it.
		if (this.isModify) {
			super.finish();
		} else {
			if (contentEdit != null) {
				pendingText = contentEdit.getText().toString();
			} else {
				pendingText = "";
			}
			super.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume so the tip slides away after the user returns from logging in.
		if (AppContext.getLoginUid() == 0) {
			if (!TextUtils.isEmpty(clazz) && "trail".equals(clazz)) {
				if (aq.id(R.id.tip).getView().getVisibility() == View.GONE) {
					aq.id(R.id.tip).visible().animate(R.anim.slide_in_down);
				}
			} else {
				aq.id(R.id.tip).gone();
			}
		} else {
			aq.id(R.id.tip).gone();
		}
	}

	@Override
	protected void onDestroy() {
		clearImageViews();
		// A newer screen may already own the static handler; only this screen's own handler is
		// cleared.
		if (uploadHandler == ownHandler) {
			uploadHandler = null;
		}
		super.onDestroy();
	}

	/**
	 * Queues one image path for upload, ignoring a path already queued, and starts the upload loop
	 * when none is running.
	 */
	private void addPendingImage(long mediaId, String path) {
		if (!uploadedImages.containsKey(path)) {
			Map<String, Object> image = new HashMap<>();
			image.put("path", path);
			image.put("posted", false);
			image.put("media_id", mediaId);
			image.put("retry", 0);
			image.put("remote_media_id", 0);
			// Queue time sets the order of thumbnails and of media ids in the post.
			image.put("time", DateUtils.currentMillis());
			uploadedImages.put(path, image);
			// Pairs with nextPending: under this lock either the running loop will still see the
			// new entry or it has already cleared uploadTask, so a new loop starts here.
			synchronized (AskPostActivity.class) {
			if (uploadTask == null) {
				uploadTask = Q.execute(new Runnable() {
					@Override
					public void run() {
						Map<String, Map<String, Object>> images = uploadedImages;
						int[] wh = { 640, 800 };
						// Pulls the next unposted entry until nextPending finds none, which also
						// clears uploadTask under the lock.
						for (Map<String, Object> image = nextPending(images); image != null; image = nextPending(images)) {
							// 取较大的缩放比例
							String uploadPath = (String) image.get("path");
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(uploadPath, options);
							// Sample size is the larger of the two ratios to 640x800, rounded up
							// and at least 1; a 3000x4000 image gives ratios 4.69 and 5, so 5, and
							// a 1000x700 image gives 1.56 and 0.88, so 2.
							options.inSampleSize = Math.max(
									(int) -Math.floor(-Math.max(1.0F * options.outHeight / wh[1], 1.0f * options.outWidth / wh[0])), 1);
							options.inJustDecodeBounds = false;
							Bitmap temp = null;
							try {
								// ARGB_8888 uses four bytes per pixel; if decoding throws, RGB_565
								// with two bytes is tried instead.
								options.inPreferredConfig = Bitmap.Config.ARGB_8888;
								temp = BitmapFactory.decodeFile(uploadPath, options);
							} catch (Throwable e) {
								try {
									options.inPreferredConfig = Bitmap.Config.RGB_565;
									temp = BitmapFactory.decodeFile(uploadPath, options);
								} catch (Throwable e1) {
									e1.printStackTrace();
								}
							}
							if (temp != null) {
								try {
									// Turns the pixels upright using the rotation read from the
									// file, so the upload is not sideways.
									temp = ImageUtils.rotateBitmap(temp, ImageUtils.readRotationDegree(uploadPath));
								} catch (Exception e) {
									e.printStackTrace();
								}
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								try {
									// Encodes at JPEG quality 90, falling back to 70 if that
									// throws.
									temp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
								} catch (Exception e) {
									try {
										temp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
								temp.recycle();
								if (baos.size() > 0) {
									byte[] data = baos.toByteArray();
									AQUtility.close(baos);
									if (data != null && data.length > 0) {
										long mediaId = ((Number) image.get("media_id")).longValue();
										int id = 0;
										// Up to three attempts per image, counted in the entry's
										// retry field, with a 200 ms pause after each attempt.
										while (id <= 0 && ((Number) image.get("retry")).intValue() < 3) {
											id = uploadImage(mediaId, data);
											try {
												Thread.sleep(200);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											if (id <= 0) {
												int i2 = ((Number) image.get("retry")).intValue();
												image.put("retry", ++i2);
											}
										}
										// An image that failed three times leaves the queue, so it
										// is never sent with the post.
										if (id <= 0) {
											images.remove(uploadPath);
										} else {
											image.put("posted", true);
											image.put("remote_media_id", id);
										}
									}
								}
							}
							if (!(Boolean) image.get("posted")) {
								// An entry that could not be decoded or encoded leaves the map too.
								images.remove(uploadPath);
							}
						}
					}

					// POSTs the raw JPEG bytes; returns the server's numeric reply as the remote
					// id, or 0 on a non-200 status, a non-numeric body or any exception.
					private int uploadImage(long mediaId, byte[] data) {
						URL url = null;
						HttpURLConnection conn = null;
						InputStream is = null;
						OutputStream os = null;
						try {
							url = new URL(URLs.getApiUrl("inner/upload"));
							conn = (HttpURLConnection) url.openConnection();
							// Two-minute connect and read timeouts.
							conn.setConnectTimeout(120000);
							conn.setReadTimeout(120000);
							conn.setDoOutput(true);
							conn.setUseCaches(false);
							conn.setRequestMethod("POST");
							conn.addRequestProperty("Content-Type", "image/jpeg");
							conn.addRequestProperty("App-Key", AppConfig.APP_KEY);
							conn.addRequestProperty("User-Agent", ApiClient.getUserAgent());
							conn.connect();
							os = conn.getOutputStream();
							os.write(data);
							os.flush();
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								is = conn.getInputStream();
								String resp = IOUtils.toString(is, "UTF-8");
								if (!TextUtils.isEmpty(resp)) {
									if (Format.FMT_STRING_NUMERIC.matcher(resp).matches()) {
										Handler handler = uploadHandler;
										if (handler != null) {
											// Sent once the server has returned an id, so the
											// thumbnail turns opaque only for an accepted upload.
											Message.obtain(handler, 513, 100, 100, mediaId).sendToTarget();
										}
										return (int) Long.parseLong(resp);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException ignored) {
								}
							}
							if (os != null) {
								try {
									os.close();
								} catch (IOException ignored) {
								}
							}
							if (conn != null) {
								conn.disconnect();
							}
						}
						return 0;
					}

					// Returns the first unposted entry in the map's iteration order, which is not
					// the order images were queued.
					public Map<String, Object> findPending(Map<String, Map<String, Object>> images) {
						for (String key : images.keySet()) {
							Map<String, Object> image = images.get(key);
							if (!(Boolean) image.get("posted")) {
								return image;
							}
						}
						return null;
					}

					// Clearing uploadTask under the same lock as addPendingImage closes the gap
					// between finding nothing and the loop ending.
					private Map<String, Object> nextPending(Map<String, Map<String, Object>> images) {
						synchronized (AskPostActivity.class) {
							Map<String, Object> image = findPending(images);
							if (image == null) {
								uploadTask = null;
							}
							return image;
						}
					}
				}, true);
			}
			}
		}
	}

	private void removeUpload(String path) {
		// Removing the entry means its remote id is not sent with the post.
		uploadedImages.remove(path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 770: {
				Bundle results = data.getExtras();
				// The picker returns either one number or a long array; either way it replaces the
				// whole selection.
				Object ids = results.get("media_id");
				if (ids instanceof Number) {
					setMediaIds(new long[] { ((Number) ids).longValue() });
				} else {
					setMediaIds((long[]) ids);
				}
				notifyUploaded();
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resends 513 for every uploaded entry with a non-zero media id, so freshly drawn thumbnails,
	 * which start nearly transparent, turn opaque.
	 */
	private void notifyUploaded() {
		if (uploadHandler != null && uploadedImages != null && uploadedImages.size() != 0) {
			Handler handler = uploadHandler;
			List<Map<String, Object>> values = new ArrayList<>(uploadedImages.values());
			List<Long> ids = new ArrayList<>();
			for (Map<String, Object> value : values) {
				Boolean posted = (Boolean) value.get("posted");
				Number mediaId = (Number) value.get("media_id");
				if (mediaId != null && mediaId.intValue() != 0) {
					if (posted != null && posted) {
						ids.add(mediaId.longValue());
					}
				}
			}
			for (Long id : ids) {
				Message.obtain(handler, 513, 100, 100, id).sendToTarget();
			}
		}
	}

	/**
	 * Rebuilds every thumbnail: server pictures first, tagged -1, then each id found in the album;
	 * ids dropped from the old selection lose their queue entry, and each shown id is queued for
	 * upload.
	 */
	private void setMediaIds(long[] newMediaIds) {
		long[] oldMediaIds = mediaIds;
		mediaIds = newMediaIds;
		final int imgMargin = AQUtility.dip2pixel(this, 1.5f);
		final int size = imageSize;
		clearImageViews();
		final ImageOptions options = new ImageOptions();
		options.animation = -2;
		options.fallback = (R.drawable.noimg2_min);
		AlbumHelper.getInstance().loadBuckets(false);
		if (picPaths != null && picPaths.size() > 0) {
			for (String managedQuery : picPaths) {
				// Tag -1 marks a server picture; onHandleRemoveClicked treats tags of 0 or less
				// that way.
				ImageView img = createImageView(-1L);
				this.imageContainer.addView(img, this.imageContainer.getChildCount() - 1);
				GridLayout.LayoutParams params = (GridLayout.LayoutParams) img.getLayoutParams();
				params.height = size;
				params.width = size;
				params.topMargin = imgMargin;
				params.bottomMargin = imgMargin;
				params.leftMargin = imgMargin;
				params.rightMargin = imgMargin;
				Q.createQuery(img).image(cn.dordator.news.common.URLs.getThumbUrl(managedQuery, new float[] { imageSize, imageSize }, 90, 2), options);
			}
		}
		if (oldMediaIds != null && oldMediaIds.length > 0) {
			for (long mediaId : oldMediaIds) {
				boolean found = false;
				for (long newId : mediaIds) {
					if (mediaId == newId) {
						found = true;
						break;
					}
				}
				if (!found) {// removed
					// The queue is keyed by file path, so the removed id is looked up in the media
					// store to find its path.
					Cursor cur = MediaStore.Images.Media.query(this.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + "=?", new String[] { "" + mediaId }, null);
					if (cur != null) {
						if (cur.moveToNext()) {
							String path = cur.getString(0);
							removeUpload(path);
						}
						cur.close();
					}
				}
			}
		}
		for (long mediaId : mediaIds) {
			ImageItem image = AlbumHelper.getInstance().getImageItem("" + mediaId);
			if (image != null && !TextUtils.isEmpty(image.imagePath)) {
				ImageView img = createImageView(mediaId);
				addPendingImage(mediaId, image.imagePath);
				this.bitmapCache.display(img, image.thumbnailPath, image.imagePath, null);
				// Kept nearly transparent until a 513 message for this id marks it uploaded.
				img.setAlpha(12);
				this.imageContainer.addView(img, this.imageContainer.getChildCount() - 1);
				GridLayout.LayoutParams params = (GridLayout.LayoutParams) img.getLayoutParams();
				params.height = size;
				params.width = size;
				params.topMargin = imgMargin;
				params.bottomMargin = imgMargin;
				params.leftMargin = imgMargin;
				params.rightMargin = imgMargin;
			}
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Position 0 is the single publish item added in onCreate.
		if (position == 0) {
			if (!AppContext.isNetworkConnected()) {
				UIHelper.alert(this, "未检测到可用网络", "请联网后重新点击发布");
				return false;
			}
			Object handler = this.apiCallback;
			Map<String, Object> params = new HashMap<>();
			Collection<Map<String, Object>> values = uploadedImages.values();
			final StringBuilder builder = new StringBuilder();
			// Emptiness is checked on trimmed text, but the untrimmed text is sent.
			if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
				UIHelper.alert(this, "请输入您的问题", null);
				return true;
			}
			params.put("text", contentEdit.getText().toString());
			// Blocks editing until the success callback clears it.
			postPending = true;
			// Collects remote ids sorted by queue time, so uploads 57 and 61 give "57,61"; images
			// still uploading here have remote_media_id 0 and are left out.
			Q.execute(new Runnable() {
				@Override
				public void run() {
					if (uploadedImages != null && uploadedImages.size() > 0) {
						List<Map<String, Object>> values = new ArrayList<>(uploadedImages.values());
						Collections.sort(values, new Comparator<Object>() {
							@Override
							public int compare(Object lhs, Object rhs) {
								@SuppressWarnings("unchecked")
								Map<String, Object> d1 = (Map<String, Object>) lhs;
								@SuppressWarnings("unchecked")
								Map<String, Object> d2 = (Map<String, Object>) rhs;
								return compareByTime(d1, d2);
							}

							public int compareByTime(Map<String, Object> d1, Map<String, Object> d2) {
								long t1 = d1.get("time") != null ? ((Number) d1.get("time")).longValue() : 0;
								long t2 = d2.get("time") != null ? ((Number) d2.get("time")).longValue() : 0;
								return (int) (t1 - t2);
							}
						});
						for (Map<String, Object> item : values) {
							int remoteId = item.get("remote_media_id") != null ? ((Number) item.get("remote_media_id")).intValue() : 0;
							if (remoteId != 0) {
								builder.append(',').append(remoteId);
							}
						}
						if (builder.length() > 0) {
							params.put("media_ids", builder.substring(1));
						}
					}
					if (isModify) {
						if (!TextUtils.isEmpty(deletedIds)) {
							params.put("media_remove", deletedIds.substring(1));
						}
						// The edited post's id comes from the launch URI's query.
						params.put("id", getIntent().getData().getQueryParameter("id"));
						Q.ajax(Q.createQuery(AppContext.instance), URLs.getApiUrl("trail/modify"), params, handler, "onHandleAPISuccess",
								"onHandleAPIFailure");
					} else {
						Q.ajax(Q.createQuery(AppContext.instance), URLs.getApiUrl("ask/post"), params, handler, "onHandleAPISuccess",
								"onHandleAPIFailure");
					}
				}
			}, true);
			// The screen closes and the success screen opens at once; the server's answer arrives
			// later in apiCallback.
			finish();
			Intent intent = new Intent();
			intent.setComponent(Q.getComponent(".features.trail.TrailPostSuccessActivity"));
			startActivity(intent);
		}
		return true;
	}

	/**
	 * Its methods are called by the names handed to Q.ajax; postPending is cleared on any result,
	 * while the queue, deleted ids, pending text and form are cleared only on success.
	 */
	Object apiCallback = new Object() {
		public void onHandleAPISuccess(String url, Result ret) {
			postPending = false;
			if (!ret.OK()) {
				ret.toast(AppContext.instance);
			} else {
				deletedIds = "";
				uploadTask = null;
				pendingText = "";
				if (uploadedImages != null) {
					uploadedImages.clear();
				}
				if (uploadHandler != null) {
					Message.obtain(uploadHandler, 514).sendToTarget();
				}
			}
		}
	};

	public void onHandleLoginTipClicked(View v) {
		if (AppContext.getLoginUid() == 0) {
			UIHelper.showLogin(this, null);
		}
	}

	public void onHandleAddImageClicked(View v) {
		// Only server pictures are counted; editing a post with three of them lets the picker
		// offer six more.
		int count = picPaths == null ? 0 : picPaths.size();
		if (count >= 9) {
			UIHelper.showToast(this, "图片已超过9张, 请先进行删减");
			return;
		}
		final int remaining = count;
		AlertDialog.Builder builder = UIHelper.createDialogBuilder(this);
		builder.setTitle("照片选择");
		builder.setItems(new String[] { "从相机拍摄", "从图库选取" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setComponent(Q.getComponent(".ui.ImagePickerActivity"));
				intent.putExtra("max_picker", 9 - remaining);
				intent.putExtra("media_id", mediaIds);
				if (which == 0) {
					intent.putExtra("with_camera", true);
				}
				startActivityForResult(intent, 770);
			}
		});
		AlertDialog dialog = builder.create();
		aq.show(dialog);
	}

	/**
	 * Removes one thumbnail, records a removed server picture in deletedIds, drops a local image
	 * from the upload queue and from mediaIds.
	 */
	public void onHandleRemoveClicked(View v) {
		long mediaId = ((Number) v.getTag()).longValue();
		ImageView image = (ImageView) v;
		BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
		// Detaches the bitmap from the view before the view is removed.
		if (drawable != null && drawable.getBitmap() != null) {
			image.setImageDrawable(null);
			drawable.setCallback(null);
		}
		// A tag of 0 or less marks a server picture, whose child index matches its index in
		// picPaths because server pictures are drawn first.
		if (image.getTag() == null || ((Number) image.getTag()).intValue() <= 0) {
			int position = ((ViewGroup) image.getParent()).indexOfChild(image);
			if (position < picPaths.size()) {
				deletedIds += "," + picPaths.remove(position);
			}
		}
		Cursor cur = MediaStore.Images.Media.query(this.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + "=?", new String[] { "" + mediaId }, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				String path = cur.getString(0);
				removeUpload(path);
			}
			cur.close();
		}
		// Sized for the ids that remain; the loop stops once the new array is full.
		int kept = 0;
		for (long m : mediaIds) {
			if (m != mediaId) {
				kept++;
			}
		}
		long[] newIds = new long[kept];
		int n = 0;
		for (long m : mediaIds) {
			if (m == mediaId) {
				continue;
			}
			if (n >= newIds.length) {
				break;
			}
			newIds[n++] = m;
		}
		mediaIds = newIds;
		((ViewGroup) v.getParent()).removeView(v);
	}

	/**
	 * Removes every child but the last, always at index 0; with four children it removes three and
	 * keeps the add button.
	 */
	private void clearImageViews() {
		if (this.imageContainer != null) {
			for (int i = 0, N = this.imageContainer.getChildCount() - 1; i < N; ++i) {
				this.imageContainer.removeViewAt(0);
			}
		}
	}

	private ImageView createImageView(long mediaId) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(R.drawable.bg_image);
		imageView.setPadding(2, 2, 2, 2);
		imageView.setClickable(true);
		// The tag holds the media id that 513 messages and onHandleRemoveClicked look up.
		imageView.setTag(mediaId);
		UIHelper.applyClickEffect(imageView);
		Q.createQuery(imageView).clicked(AskPostActivity.this, "onHandleRemoveClicked");
		return imageView;
	}

	/**
	 * 514 clears the selection and the text; 513 finds the thumbnail tagged with the given media
	 * id and makes it opaque, returning true only when one is found.
	 */
	Handler.Callback handlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 514) {
				setMediaIds(new long[0]);
				contentEdit.setText("");
			}
			if (msg.what == 513) {
				Number mediaId = (Number) msg.obj;
				if (mediaId == null) {
					return false;
				}
				long mid = mediaId.longValue();
				int childCount = imageContainer.getChildCount();
				ImageView img = null;
				for (int i = 0; i < childCount; ++i) {
					View child = imageContainer.getChildAt(i);
					if (child == null) {
						continue;
					}
					Number tag = (Number) child.getTag();
					if (tag != null && tag.longValue() == mid) {
						img = (ImageView) child;
						break;
					}
				}
				if (img == null) {
					return false;
				} else {
					img.setAlpha(255);
					return true;
				}
			}
			return false;
		}
	};
}
