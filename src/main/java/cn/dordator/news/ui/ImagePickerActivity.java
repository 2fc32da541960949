/*
 * Lets the user pick one or more device images, browsing by media bucket or taking a new photo,
 * and returns the chosen media ids. onCreate reads the limit and any preselected ids from the
 * intent, wires the bucket list and bucket-contents grid, and posts loadTask. loadTask fetches
 * buckets and then, through Q.runOnUiThread, rebuilds the bucket list, the recent-photos strip and
 * the selection marks. selectedIds is the shared state: toggling, removal and camera results
 * change it, and refreshSelected redraws everything that shows it. With a limit of 1 a single tap
 * returns at once; otherwise the submit button returns the ids, and a captured photo is scanned
 * into the media store before use.
 */
package cn.dordator.news.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v7.widget.GridLayout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.ViewSwitcher;

import com.androidquery.util.AQUtility;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.ViewBinders;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.ui.support.AlbumHelper;
import cn.dordator.news.ui.support.BitmapCache;
import cn.dordator.news.ui.support.ImageBucket;
import cn.dordator.news.ui.support.ImageItem;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.widget.LsSimpleAdapter;

import greendroid.widget.ActionBarItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePickerActivity extends BaseActivity {
	/**
	 * Side length in pixels of each photo cell, sized so five cells and their margins fit the
	 * screen width.
	 */
	private int thumbSize;
	private GridView itemGrid;
	private LsSimpleAdapter itemAdapter;
	private LsSimpleAdapter bucketAdapter;

	private ViewGroup selectedContainer;
	/**
	 * Selected media ids in the order they were picked; this order drives both the strip layout
	 * and the array returned on submit.
	 */
	private List<Long> selectedIds;
	private GridLayout photoGrid;

	/**
	 * Upper bound on selections; 1 switches the screen into single-pick mode, where a tap finishes
	 * the activity.
	 */
	private int maxCount;

	/**
	 * Adds captured photos to the media store; its client clears scanning, which onActivityResult
	 * waits on.
	 */
	private MediaScannerConnection mediaScanner;
	/**
	 * Target file for the camera app's output; kept across recreation through onSaveInstanceState.
	 */
	private File cameraFile;
	/**
	 * thumbCache feeds bucket rows and bucket-contents cells, while selectedThumbCache feeds the
	 * selection strip and the recent-photos grid.
	 */
	BitmapCache thumbCache = new BitmapCache(64);
	BitmapCache selectedThumbCache = new BitmapCache(96);

	/**
	 * Per-instance bucket list filled by loadBuckets; the load timestamp is static, so cache
	 * freshness is judged across activity instances.
	 */
	private List<ImageBucket> buckets;
	private static long lastBucketLoadTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the camera target so onActivityResult can still find the photo if the activity
		// was recreated while the camera app was open.
		if (savedInstanceState != null) {
			String cameraPath = savedInstanceState.getString("camera_file");
			if (cameraPath != null) {
				cameraFile = new File(cameraPath);
			}
		}

		int margin = AQUtility.dip2pixel(getContext(), 3);
		// Example: a 1080 px wide screen at density 3 gives a 9 px margin, so (1080 - 45) / 5 =
		// 207 px per cell.
		thumbSize = (AppContext.displayMetrics.widthPixels - 5 * margin) / 5;
		selectedIds = new ArrayList<Long>();

		// Defaults to 1, so callers that pass no limit get single-pick mode.
		maxCount = getIntent().getIntExtra("max_picker", 1);
		long[] preSelected = getIntent().getLongArrayExtra("media_id");
		if (preSelected != null && preSelected.length > 0) {
			for (long id : preSelected) {
				selectedIds.add(id);
			}
		}

		setTitle("相册");
		addActionBarItem("取消");
		setActionBarContentView(R.layout.activity_imagepicker);

		// 图片列表默认，隐藏回退按钮
		getGDActionBar().findViewById(R.id.gd_action_bar_home_item).setVisibility(View.INVISIBLE);

		// 已选择图片
		selectedContainer = (ViewGroup) aq.id(R.id.selected_img_container).getView();

		// 初始化相片列表
		photoGrid = (GridLayout) aq.id(R.id.btn_photo).width(thumbSize, false).height(thumbSize, false).clicked(this, "onHandleCameraClicked").getView().getParent();

		// 绑定图片选择器
		itemAdapter = new ImageItemAdapter(this);
		itemAdapter.setItemLayout(R.layout.item_image_picker);
		// Only the thumb key is bound; itemViewBinder receives the ImageItem for the icon view and
		// sets its tag and check mark.
		itemAdapter.setMapping(new String[] { "thumb" }, new int[] { android.R.id.icon });
		itemAdapter.setViewBinder(itemViewBinder);
		itemGrid = aq.id(R.id.grid1).itemClicked(this, "onHandleItemClicked").adapter(itemAdapter).getGridView();

		// 绑定bucket列表
		bucketAdapter = new LsSimpleAdapter(this);
		bucketAdapter.setItemLayout(R.layout.item_image_bucket);
		bucketAdapter.setMapping(new String[] { "thumb", "text", "text2" }, new int[] { android.R.id.icon, android.R.id.text1, android.R.id.text2 });
		bucketAdapter.setViewBinder(bucketViewBinder);
		// Loading is posted so it starts after the list view is attached; loadTask hands its UI
		// work back through Q.runOnUiThread.
		aq.id(android.R.id.list).itemClicked(this, "onHandleBucketClicked").adapter(bucketAdapter).getView().post(new Runnable() {
			public void run() {
				Q.execute(loadTask);
			}
		});

		// Shows 0/max, or the preselected count, before any image is loaded.
		updateSubmitLabel(selectedIds.size());
		// In single-pick mode a tap finishes the activity, so the submit button is hidden.
		if (maxCount == 1) {
			((View) aq.id(R.id.btn_submit).getView().getParent()).setVisibility(View.GONE);
		}

		UIHelper.applyClickEffect(aq.id(R.id.btn_photo).getView());
		UIHelper.applyClickEffect(aq.id(R.id.btn_submit).getView());

		aq.id(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");

		// Callers can skip the browser and open the camera straight away.
		boolean withCamera = getIntent().getBooleanExtra("with_camera", false);
		if (withCamera) {
			onHandleCameraClicked(null);
		}

		// Only the scan-completed callback matters: it ends the wait loop in onActivityResult.
		mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				scanning = false;
			}

		});
		mediaScanner.connect();
	}

	/**
	 * Builds a two-line label, e.g. 2 of 9 gives "提交\n2/9", enlarging the first two characters by
	 * 1.2.
	 */
	private void updateSubmitLabel(int count) {
		SpannableStringBuilder msg = new SpannableStringBuilder();
		msg.append("提交\n");
		msg.append(count + "/" + maxCount);
		StringUtils.applyRelativeSize(msg, 0, 2, 1.2f);
		aq.id(R.id.btn_submit).text(msg);
	}

	/**
	 * Rebuilds the selection strip from selectedIds. Ids that AlbumHelper cannot resolve get no
	 * view but stay in selectedIds and still count in the label; i counts only added views, so
	 * only the first gets a left margin.
	 */
	private void refreshSelected() {
		int selectedMargin = AQUtility.dip2pixel(this, 5);
		int selectedSize = AQUtility.dip2pixel(this, 53);

		selectedContainer.removeAllViews();
		int i = 0;
		for (long id : selectedIds) {
			ImageItem ii = AlbumHelper.getInstance().getImageItem("" + id);
			if (ii != null) {
				ImageView view = createSelectedImageView(id);
				// Replaces the Long tag set in createSelectedImageView with the item's String id,
				// which onHandleRemoveClicked casts to String.
				view.setTag(ii.id);
				selectedContainer.addView(view);

				// Layout params are read after addView because the LinearLayout assigns them when
				// the child is added.
				LinearLayout.LayoutParams opts = (LinearLayout.LayoutParams) view.getLayoutParams();
				opts.height = selectedSize;
				opts.width = selectedSize;
				opts.topMargin = selectedMargin;
				opts.bottomMargin = selectedMargin;
				opts.leftMargin = i == 0 ? selectedMargin : 0;
				opts.rightMargin = selectedMargin;
				selectedThumbCache.display(view, ii.thumbnailPath, ii.imagePath, null);
				i++;
			}
		}

		// Scrolls after layout so the newest selection at the right end is visible.
		selectedContainer.post(new Runnable() {
			public void run() {
				((HorizontalScrollView) selectedContainer.getParent()).fullScroll(View.FOCUS_RIGHT);
			}
		});

		// Both grids are re-marked; cells of the GridView outside the screen are marked by
		// itemViewBinder when they are bound.
		markSelectedItems(photoGrid);
		markSelectedItems(itemGrid);
		updateSubmitLabel(selectedIds.size());
	}

	/**
	 * Shows or hides each child's check mark (icon1) by whether the id tagged on its icon is
	 * selected. Children without an icon or with an empty tag are skipped; only children currently
	 * attached are touched.
	 */
	private void markSelectedItems(ViewGroup view) {
		int n = view.getChildCount();
		View item = null;

		for (int i = 0; i < n; i++) {
			item = view.getChildAt(i);
			if (item != null) {
				ImageView img = (ImageView) item.findViewById(android.R.id.icon);
				if (img != null) {
					String id = (String) img.getTag();
					if (!TextUtils.isEmpty(id)) {
						long lid = Long.parseLong(id);
						if (selectedIds.contains(lid)) {
							item.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
						} else {
							item.findViewById(android.R.id.icon1).setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the grid next to the camera button with up to nine photos from the first bucket whose
	 * lowercased name contains a camera-like keyword, falling back to the first bucket. Removing
	 * index 1 childCount-1 times clears every child except the camera button.
	 */
	private void populateRecentPhotos() {
		int childCount = photoGrid.getChildCount();
		for (int i = 0; i < childCount - 1; i++) {
			photoGrid.removeViewAt(1);
		}

		List<ImageBucket> buckets = loadBuckets(false);
		ImageBucket ib = null;

		for (ImageBucket item : buckets) {
			String bname = item.name;
			if (TextUtils.isEmpty(bname)) {
				bname = "";
			}
			bname = bname.toLowerCase();

			if (bname.contains("相册") || bname.contains("像册") || bname.contains("拍照") || bname.contains("照片") || bname.contains("相片") || bname.contains("照相")
					|| bname.contains("相机") || bname.contains("camera") || bname.contains("dcim") || bname.contains("photo") || bname.contains("picture")) {
				ib = item;
				break;
			}
		}

		if (ib == null && buckets.size() > 0) {
			ib = buckets.get(0);
		}

		// Post-decrement lets nine images through (max 9 down to 1); the tenth sees 0 and breaks.
		int max = 9;
		if (ib != null) {
			for (ImageItem ii : ib.images) {
				if ((max--) > 0) {
					View item = LayoutInflater.from(this).inflate(R.layout.item_image_picker, photoGrid, false);
					ImageView img = (ImageView) item.findViewById(android.R.id.icon);
					Q.createQuery(img).clicked(this, "onHandleToggleClicked");
					// The String id tag is what onHandleToggleClicked parses and markSelectedItems
					// compares.
					img.setTag(ii.id);
					long lid = Long.parseLong(ii.id);
					if (selectedIds.contains(lid)) {
						((ViewGroup) img.getParent()).findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
					} else {
						((ViewGroup) img.getParent()).findViewById(android.R.id.icon1).setVisibility(View.GONE);
					}
					selectedThumbCache.display(img, ii.thumbnailPath, ii.imagePath, null);
					photoGrid.addView(item);
					// Params are set after addView so they are the GridLayout's own params.
					GridLayout.LayoutParams opts = (GridLayout.LayoutParams) item.getLayoutParams();
					opts.width = thumbSize;
					opts.height = thumbSize;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * With latestOnly, always reloads the newest data and stamps the static load time; otherwise
	 * returns the cached list, loading it once if still null.
	 */
	private List<ImageBucket> loadBuckets(boolean latestOnly) {
		if (latestOnly) {
			buckets = AlbumHelper.getInstance().loadBuckets(true);
			lastBucketLoadTime = DateUtils.currentMillis();
		}
		if (buckets == null) {
			buckets = AlbumHelper.getInstance().loadBuckets(false);
		}
		return buckets;
	}

	private ImageView createSelectedImageView(long mediaId) {
		ImageView view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setBackgroundResource(R.drawable.bg_image);
		view.setPadding(2, 2, 2, 2);
		view.setClickable(true);
		view.setTag(mediaId);

		// 绑定操作事件
		UIHelper.applyClickEffect(view);
		Q.createQuery(view).clicked(this, "onHandleRemoveClicked");

		return view;
	}

	/**
	 * If the last full load was under 120 seconds ago the cache is reused with no dialog;
	 * otherwise a cancellable progress dialog is shown and buckets are reloaded. The final UI step
	 * dismisses the dialog and nulls the field so a later run does not dismiss it again.
	 */
	public final Runnable loadTask = new Runnable() {
		ProgressDialog progressDialog;

		public void run() {
			if (DateUtils.millisSince(lastBucketLoadTime) < 120 * 1000) {
				loadBuckets(false);
			} else {
				Q.runOnUiThread(null, new Runnable() {
					public void run() {
						progressDialog = UIHelper.createProgressDialog(getContext(), "正在加载, 请稍候...");
						progressDialog.show();
						progressDialog.setCanceledOnTouchOutside(true);
						progressDialog.setCancelable(true);
					}
				});

				loadBuckets(true);
			}

			Q.runOnUiThread(null, new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// Order matters: refreshSelected runs last so its check marks apply to the
					// recent-photos cells just created.
					updateBucketList();
					populateRecentPhotos();
					refreshSelected();
				}
			});
		}
	};

	/**
	 * Lists only buckets with a positive count and at least one image, e.g. "Camera(12)"; the
	 * row's thumb is the bucket's first image and the bucket itself is stored for the click
	 * handler.
	 */
	private void updateBucketList() {
		List<ImageBucket> buckets = loadBuckets(false);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		for (ImageBucket ib : buckets) {
			if (ib.count > 0 && ib.images != null && ib.images.size() > 0) {
				ImageItem first = ib.images.get(0);
				Map<String, Object> bi = new HashMap<String, Object>();
				bi.put("text2", false);
				bi.put("thumb", first);
				bi.put("bucket", ib);
				bi.put("text", ib.name + "(" + ib.count + ")");
				items.add(bi);
			}
		}

		bucketAdapter.setData(items);
		bucketAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills the grid with the bucket's images, flips the ViewSwitcher to it, and shows the home
	 * button used to go back; a null bucket changes nothing.
	 */
	private void showBucketItems(ImageBucket ib) {
		if (ib != null) {
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (ImageItem item : ib.images) {
				Map<String, Object> bi = new HashMap<String, Object>();
				bi.put("thumb", item);
				data.add(bi);
			}

			itemAdapter.setData(data);
			itemAdapter.notifyDataSetChanged();

			ViewSwitcher vs = (ViewSwitcher) aq.id(R.id.grid1).getView().getParent();
			vs.showNext();

			getGDActionBar().findViewById(R.id.gd_action_bar_home_item).setVisibility(View.VISIBLE);
		}
	}

	private static JoinPoint.StaticPart submitJp;
	private static JoinPoint.StaticPart bucketClickJp;
	private static JoinPoint.StaticPart itemClickJp;
	private static JoinPoint.StaticPart toggleClickJp;
	private static JoinPoint.StaticPart removeClickJp;
	private static JoinPoint.StaticPart cameraClickJp;
	static {
		initJoinPoints();
	}

	/**
	 * Built once in the static initializer; each static part describes one click handler's
	 * signature so that handler can pass it to TrackUIEvent.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("ImagePickerActivity.java", ImagePickerActivity.class);
		submitJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleSubmitClicked", "cn.dordator.news.ui.ImagePickerActivity", "android.view.View", "v", "",
				"void"), 370);

		bucketClickJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleBucketClicked", "cn.dordator.news.ui.ImagePickerActivity",
				"android.widget.AdapterView:android.view.View:int:long", "parent:v:pos:id", "", "void"), 405);
		itemClickJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleItemClicked", "cn.dordator.news.ui.ImagePickerActivity",
				"android.widget.AdapterView:android.view.View:int:long", "parent:v:pos:id", "", "void"), 416);
		toggleClickJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleToggleClicked", "cn.dordator.news.ui.ImagePickerActivity", "android.view.View", "v",
				"", "void"), 421);
		removeClickJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleRemoveClicked", "cn.dordator.news.ui.ImagePickerActivity", "android.view.View", "v",
				"", "void"), 447);
		cameraClickJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleCameraClicked", "cn.dordator.news.ui.ImagePickerActivity", "android.view.View", "v",
				"", "void"), 462);
	}

	/**
	 * Each handler first reports itself to TrackUIEvent, then does its work. Submitting with
	 * nothing selected only shows a toast; otherwise the ids go back as a long[] under "media_id".
	 */
	public void onHandleSubmitClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(submitJp, this, this, v);// aspectJ 注入点
		TrackUIEvent.aspectOf().onHandle(submitJp, joinPoint);// 方法切面驱动
		// 操作
		if (selectedIds.size() == 0) {
			UIHelper.showToast(this, "请选择图片");
		} else {
			long[] result = new long[selectedIds.size()];
			int i = 0;
			for (long id : selectedIds) {
				result[i] = id;
				i++;
			}

			Intent data = new Intent();
			data.putExtra("media_id", result);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Position 0 is the only item, the "取消" item added in onCreate.
		if (position == 0) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		// Flips the switcher back from a bucket's contents to the bucket list.
		ViewSwitcher vs = (ViewSwitcher) aq.id(R.id.grid1).getView().getParent();
		vs.showPrevious();

		getGDActionBar().findViewById(R.id.gd_action_bar_home_item).setVisibility(View.INVISIBLE);

		return true;
	}

	public void onHandleBucketClicked(AdapterView<?> parent, View v, int pos, long id) {
		JoinPoint joinPoint = Factory.makeJP(bucketClickJp, this, this, new Object[] { parent, v, Conversions.intObject(pos), Conversions.longObject(id) });// aspectJ
																														// 注入点
		TrackUIEvent.aspectOf().onHandle(bucketClickJp, joinPoint);// 方法切面驱动
		// 操作
		Map<String, Object> bi = (Map<String, Object>) parent.getItemAtPosition(pos);
		if (bi != null) {
			ImageBucket ib = Q.getValue(bi, "bucket", ImageBucket.class);
			showBucketItems(ib);
		}
	}

	public void onHandleItemClicked(AdapterView<?> parent, View v, int pos, long id) {
		JoinPoint joinPoint = Factory.makeJP(itemClickJp, this, this, new Object[] { parent, v, Conversions.intObject(pos), Conversions.longObject(id) });// aspectJ
																													// 注入点
		TrackUIEvent.aspectOf().onHandle(itemClickJp, joinPoint);// 方法切面驱动
		// 操作
		onHandleToggleClicked(v.findViewById(android.R.id.icon));
	}

	/**
	 * 选择或取消选择某一照片
	 * 
	 * @param v
	 */
	public void onHandleToggleClicked(View v) {
		// Single-pick returns the id as one long extra, not the long[] that submit uses. In
		// multi-pick, a selected id is removed; a new id is ignored silently once the limit is
		// reached.
		JoinPoint joinPoint = Factory.makeJP(toggleClickJp, this, this, v);// aspectJ
																		// 注入点
		TrackUIEvent.aspectOf().onHandle(toggleClickJp, joinPoint);// 方法切面驱动
		// 操作
		UIHelper.flash(v);
		String tag = Q.cast(v.getTag());
		// Throws if the tag is not a numeric string, so every toggled view must carry a String id
		// tag.
		long id = Long.parseLong(tag);

		if (maxCount == 1) {
			Intent data = new Intent();
			data.putExtra("media_id", id);
			setResult(RESULT_OK, data);

			finish();
		} else {
			if (selectedIds.contains(id)) {
				// id is a long, so it is boxed and removed by value, not by index.
				selectedIds.remove(id);
			} else {
				if (selectedIds.size() >= maxCount) {
					return;
				}

				selectedIds.add(id);
			}

			refreshSelected();
		}
	}

	public void onHandleRemoveClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(removeClickJp, this, this, v);// aspectJ
																		// 注入点
		TrackUIEvent.aspectOf().onHandle(removeClickJp, joinPoint);// 方法切面驱动
		// 操作
		String tag = (String) v.getTag();
		if (!TextUtils.isEmpty(tag)) {
			long id = Long.parseLong(tag);
			if (id > 0) {
				selectedIds.remove(id);
				refreshSelected();
			}
		}
	}

	public void onHandleCameraClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(cameraClickJp, this, this, v);// aspectJ
																		// 注入点
		TrackUIEvent.aspectOf().onHandle(cameraClickJp, joinPoint);// 方法切面驱动
		// 操作
		Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues values = new ContentValues();
		values.put(Media.TITLE, "New Picture");
		values.put(Media.DESCRIPTION, "From your Camera");
		values.put(Media.MIME_TYPE, "image/jpeg");

		cameraFile = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + System.currentTimeMillis() + ".jpg");

		Uri fileUri = Uri.fromFile(cameraFile);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

		try {
			// If no activity can take the capture intent, a toast is shown and the orientation
			// hint is skipped.
			startActivityForResult(Intent.createChooser(camera, null), 513);
		} catch (Exception e) {
			UIHelper.showToast(getContext(), "您的设备不支持拍照功能");
			return;
		}

		UIHelper.showToast(getContext(), "建议横置您的手机进行拍摄");
	}

	// handle back
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back while a bucket's contents are shown returns to the bucket list instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (aq.id(R.id.grid1).getView().getVisibility() == View.VISIBLE) {
				onHandleActionBarHomeClick();
				handled = true;
			} else {
				handled = super.onKeyUp(keyCode, event);
			}
		} else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFile != null) {
			// Saves the camera target so a recreated activity can still handle the result.
			outState.putString("camera_file", cameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void onDestroy() {
		// Disconnects the scanner connected in onCreate.
		mediaScanner.disconnect();
		mediaScanner = null;

		super.onDestroy();
	}

	/**
	 * Set before scanFile and cleared by the scanner client or after a one-second timeout.
	 */
	private boolean scanning = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 513) {
			if (resultCode == RESULT_OK) {
				// Only a non-empty photo is used; an empty one is deleted below, and a cancelled
				// capture deletes any file left behind.
				if (cameraFile.exists()) {
					if (cameraFile.length() > 0) {

						// Waits up to about one second for the scan, so the media store knows the
						// new photo before its id is looked up or buckets reload.
						scanning = true;
						mediaScanner.scanFile(cameraFile.getAbsolutePath(), null);

						long startAt = DateUtils.currentMillis();
						while (scanning) {
							try {
								Thread.sleep(0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (DateUtils.millisSince(startAt) > 1000) {
								scanning = false;
								break;
							}
						}

						// Single-pick returns the new photo's id at once as a single long.
						if (maxCount == 1) {
							long mediaId = AlbumHelper.getInstance().getIdForPath(cameraFile.getAbsolutePath());
							Intent idata = new Intent();
							idata.putExtra("media_id", mediaId);
							setResult(RESULT_OK, idata);

							finish();
						} else {
							// Resetting the timestamp makes loadTask reload buckets and show its
							// dialog instead of reusing the cache.
							lastBucketLoadTime = 0;
							Q.execute(loadTask, true);

							if (selectedIds.size() < maxCount) {
								Q.execute(new Runnable() {
									public void run() {
										Q.runOnUiThread(null, new Runnable() {
											public void run() {
												// Selects whatever photo sits just after the camera
												// button in the recent-photos grid, if one exists
												// when this reaches the UI thread.
												if (photoGrid.getChildCount() > 1) {
													View view = photoGrid.getChildAt(1).findViewById(android.R.id.icon);
													onHandleToggleClicked(view);
												}
											}
										});
									}
								}, true);
							}
						}
					} else {
						cameraFile.delete();
					}
				}
			} else {
				if (cameraFile.exists()) {
					cameraFile.delete();
				}
			}
		}
	}

	/**
	 * Draws the bucket row's first-image thumbnail; text fields go through the default binder.
	 */
	public final SimpleAdapter.ViewBinder bucketViewBinder = new SimpleAdapter.ViewBinder() {
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if (view.getId() == android.R.id.icon) {
				ImageView thumb = (ImageView) view;
				ImageItem img = (ImageItem) data;
				thumbCache.display(thumb, img.thumbnailPath, img.imagePath, null);

				return true;
			} else {
				return ViewBinders.defaultBinder.setViewValue(view, data, textRepresentation);
			}
		}
	};

	/**
	 * Sets the id tag and check mark while binding, so recycled cells show the current selection.
	 */
	public final SimpleAdapter.ViewBinder itemViewBinder = new SimpleAdapter.ViewBinder() {
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if (view.getId() == android.R.id.icon) {
				ImageView thumb = (ImageView) view;
				ImageItem img = (ImageItem) data;
				thumb.setTag(img.id);
				long lid = Long.parseLong(img.id);
				if (selectedIds.contains(lid)) {
					((ViewGroup) thumb.getParent()).findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
				} else {
					((ViewGroup) thumb.getParent()).findViewById(android.R.id.icon1).setVisibility(View.GONE);
				}
				thumbCache.display(thumb, img.thumbnailPath, img.imagePath, null);

				return true;
			} else {
				return ViewBinders.defaultBinder.setViewValue(view, data, textRepresentation);
			}
		}
	};

	/**
	 * Gives newly inflated cells a square thumbSize layout; recycled views keep the params they
	 * already have.
	 */
	class ImageItemAdapter extends LsSimpleAdapter {
		public ImageItemAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (convertView == null) {
				view.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			}
			return view;
		}
	}
}
