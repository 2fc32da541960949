/*
 * Shows a full-screen, swipeable gallery of images passed in the launching intent, with a page
 * counter, a caption, and back and save buttons. readIntentExtras fills the lists and flags first,
 * then initWidget either shows a network error view or attaches ImagePageAdapter to the pager and
 * fills the header through onPageSelected. Each page loads through Glide, from a local file path
 * or from a URL built by URLs.getThumbOrGifUrl. Overscrolling past either end of the pager closes
 * the screen, and so does tapping a photo.
 */
package cn.dordator.news.ui.imageshow;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.adapter.RecyclingPagerAdapter;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.photoview.PhotoView;
import cn.dordator.news.widget.photoview.PhotoViewAttacher;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * 图片预览Activity
 */
public class ImagePreviewActivity extends LsBaseActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Intent extra keys read in readIntentExtras; callers must use these exact strings.
	 */
	public static final String EXTRA_INDEX = "bundle_key_index";
	public static final String EXTRA_IMAGES = "bundle_key_images";
	public static final String EXTRA_TEXTS = "bundle_key_texts";
	public static final String EXTRA_TITLE = "bundle_key_title";
	public static final String EXTRA_WATER_MARK = "bundle_key_water_mark";
	public static final String EXTRA_FROM_LOCAL = "bundle_key_from_locak";

	@BindView(id = R.id.view_pager)
	private HackyViewPager mViewPager;
	@BindView(id = R.id.tv_index)
	private TextView mTvIndex;
	@BindView(id = R.id.tv_index_count)
	private TextView mTvIndexCount;
	@BindView(id = R.id.tv_text)
	private TextView mTvText;

	@BindView(id = R.id.ll_bottom)
	LinearLayout mLlBottom;

	@BindView(id = R.id.ll_text)
	private ViewGroup mLlText;

	private ArrayList<String> imageUrls;
	private ArrayList<String> texts;
	private ImagePageAdapter pagerAdapter;
	// 图片索引
	private int startIndex;
	private String title;
	/**
	 * Taken from the pager's parent class by reflection in initWidget; they stay null if that
	 * fails, and then overscroll never closes the screen.
	 */
	private EdgeEffect leftEdge;
	private EdgeEffect rightEdge;
	@BindView(click = true, id = R.id.iv_back)
	private ImageView mIvBack;
	@BindView(click = true, id = R.id.iv_save)
	private ImageView mIvSave;
	private boolean showWaterMark = false;
	private boolean fromLocal = false;
	/**
	 * Zero-based position of the page shown, kept in step by onPageSelected.
	 */
	private int currentPage = 0;
	/**
	 * Created lazily on the first save and reused for later downloads.
	 */
	KJHttp httpClient;

	@Override
	public void readIntentExtras() {
		// Absent extras give index 0 and both flags false, while the two lists and the title are
		// left null.
		startIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
		imageUrls = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
		texts = getIntent().getStringArrayListExtra(EXTRA_TEXTS);
		title = getIntent().getStringExtra(EXTRA_TITLE);
		showWaterMark = getIntent().getBooleanExtra(EXTRA_WATER_MARK, false);
		fromLocal = getIntent().getBooleanExtra(EXTRA_FROM_LOCAL, false);
		super.readIntentExtras();
	}

	@BindView(id = R.id.error_layout)
	EmptyLayout errorLayout;

	@Override
	public void initWidget() {
		super.initWidget();
		// With no network, only the error view is shown and the bottom bar is hidden; the pager
		// gets no adapter until a retry finds a connection.
		if (!SystemTool.checkNet(
				ImagePreviewActivity.this)) {
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.setErrorType(EmptyLayout.IMAGE_NETWORK_ERROR);
			mLlBottom.setVisibility(View.GONE);
			errorLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retrying re-runs the whole of initWidget, including super.initWidget.
					initWidget();
				}
			});
		} else {
			mLlBottom.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
			try {
				// Reads the private edge-glow objects declared on the parent class of
				// HackyViewPager, so onPageScrollStateChanged can tell when the user pulls past
				// the first or last page.
				Field leftEdgeField = mViewPager.getClass().getSuperclass()
						.getDeclaredField("mLeftEdge");
				Field rightEdgeField = mViewPager.getClass().getSuperclass()
						.getDeclaredField("mRightEdge");
				if (leftEdgeField != null && rightEdgeField != null) {
					leftEdgeField.setAccessible(true);
					rightEdgeField.setAccessible(true);
					leftEdge = (EdgeEffect) leftEdgeField.get(mViewPager);
					rightEdge = (EdgeEffect) rightEdgeField
							.get(mViewPager);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			pagerAdapter = new ImagePageAdapter();
			mViewPager.setAdapter(pagerAdapter);
			// The listener is added after the jump to startIndex, so onPageSelected is called by
			// hand to fill the counter and caption for the first page.
			mViewPager.setCurrentItem(startIndex);
			mViewPager.addOnPageChangeListener(this);
			onPageSelected(startIndex);
			// Local images have nothing to download, so the save button is hidden for them.
			if (this.fromLocal) {
				mIvSave.setVisibility(View.GONE);
			} else {
				mIvSave.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_image_preview;
	}

	public void closePreview() {
		finish();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		currentPage = pos;
		if (imageUrls != null && imageUrls.size() > 0) {
			// The counter is one-based; at position 2 of five images it reads "3" and "/5".
			int index = currentPage + 1;
			mTvIndex.setText(index + "");
			mTvIndexCount.setText("/" + imageUrls.size());
			// A title, when given, replaces the per-image texts on every page.
			if (!TextUtils.isEmpty(title)) {
				mTvText.setText(title);
				mTvText.setVisibility(View.VISIBLE);
			} else {
				if (texts != null) {
					mTvText.setText(texts.get(currentPage));
					mTvText.setVisibility(View.VISIBLE);
				} else {
					mTvText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// An edge glow that is still animating means the user overscrolled at an end, so any
		// scroll state change then closes the screen.
		if (rightEdge != null && !rightEdge.isFinished()) {
			finish();
		}
		if (leftEdge != null && !leftEdge.isFinished()) {
			finish();
		}

	}

	@Override
	public void widgetClick(View v) {
		if (v.getId() == mIvBack.getId()) {
			finishActivity();
		} else if (v.getId() == mIvSave.getId()) {
			// The current pager item picks the URL, which is passed through URLs.toCdnUrl before
			// download.
			saveImage(URLs.toCdnUrl(imageUrls.get(mViewPager.getCurrentItem())));
		}
		super.widgetClick(v);
	}

	private void saveImage(final String url) {
		if (httpClient == null) {
			httpClient = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
		}
		// The file name comes from the untransformed URL, while realUrl may add watermark
		// parameters to the request.
		String realUrl = url;
		if (showWaterMark) {
			// The screen width is converted from pixels to dp before it goes to the URL builder
			// with fixed parameters.
			float screenWidth = DensityUtils.px2dip(AppContext.getInstance(),
					DensityUtils.getScreenW(AppContext.getInstance()));
			realUrl = URLs.getThumbOrGifUrl(url, new float[] { screenWidth,
					20000 }, 1, 85, 1, true, true);
		}

		// The target is SD card path, package name, then the text after the last slash; for
		// ".../img/photo.jpg" that is "photo.jpg", and with no slash lastIndexOf gives -1, so the
		// whole URL is used.
		httpClient.download(
				FileUtils.getSDCardPath() + "/"
						+ AppContext.getInstance().getPackageName()
						+ "/"
						+ url.substring(url.lastIndexOf("/") + 1),
				realUrl, new HttpCallBack() {

					@Override
					public void onSuccess(Map<String, String> headers, byte[] t) {
						super.onSuccess(headers, t);
						showToast("文件已经成功下载至"
								+ AppContext.getInstance().getPackageName()
								+ "/"
								+ url.substring(url.lastIndexOf("/") + 1));
						try {
							// Asks the media scanner to index the saved file so gallery apps can
							// list it.
							final Intent intent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(new File(FileUtils
									.getSDCardPath()
									+ "/"
									+ AppContext.getInstance()
											.getPackageName()
									+ "/"
									+ url.substring(url.lastIndexOf("/") + 1))));
							sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoading(long totalSize, long currentSize) {
						super.onLoading(totalSize, currentSize);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onPreStart() {
						showToast("图片即将下载，请耐心等候");
						super.onPreStart();
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						showToast("图片下载失败，错误码:" + errorNo);
						super.onFailure(errorNo, strMsg);
					}
				});
	}

	/**
	 * Caches the three views of one inflated page; imageView is the placeholder shown while
	 * loading.
	 */
	static class ViewHolder {
		PhotoView photoView;
		ProgressBar progressBar;
		ImageView imageView;

		ViewHolder(View v) {
			imageView = (ImageView) v.findViewById(R.id.iv_holder);
			photoView = (PhotoView) v.findViewById(R.id.ph_scale_image);
			progressBar = (ProgressBar) v.findViewById(R.id.progress);
		}
	}

	class ImagePageAdapter extends RecyclingPagerAdapter {

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup container) {
			final View previousView = convertView;
			// The network is checked for each page before the local-file test, so offline every
			// page shows the error view, local files included.
			if (!SystemTool.checkNet(AppContext
					.getInstance())) {
				final EmptyLayout layout = new EmptyLayout(AppContext.getInstance());
				layout.setBackgroundColor(Color.parseColor("#CC000000"));
				layout.setErrorType(EmptyLayout.IMAGE_NETWORK_ERROR);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting the same adapter again rebuilds all pages, and the pager then
						// returns to the tapped position.
						mViewPager.setAdapter(pagerAdapter);
						mViewPager.setCurrentItem(position);
					}
				});
				return layout;
			}
			ViewHolder holder;
			// A recycled view may be an earlier error layout that has no ViewHolder tag, so a
			// fresh page is inflated for it.
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolder)) {
				convertView = LayoutInflater.from(container.getContext())
						.inflate(R.layout.item_image_preview, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Clears any zoom left over from the image this recycled page showed before.
			holder.photoView.resetZoom();
			holder.photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					closePreview();
				}

				@Override
				public void onOutsidePhotoTap() {

				}
			});
			final ProgressBar progressBar = holder.progressBar;
			final ImageView imageView = holder.imageView;
			String url;
			File file = new File(imageUrls.get(position));
			if (file != null && file.exists()) {
				url = "file://" + imageUrls.get(position);
			} else if (showWaterMark) {
				float screenWidth = DensityUtils.px2dip(
						AppContext.getInstance(),
						DensityUtils.getScreenW(AppContext.getInstance()));
				url = URLs.getThumbOrGifUrl(imageUrls.get(position),
						new float[] { screenWidth, 20000 }, 1, 85, 1, true,
						true);
			} else {
				float screenWidth = DensityUtils.px2dip(
						AppContext.getInstance(),
						DensityUtils.getScreenW(AppContext.getInstance()));
				url = URLs.getThumbOrGifUrl(imageUrls.get(position),
						new float[] { screenWidth, 20000 }, 1, 85, 1, false,
						true);
			}
			// The spinner and placeholder stay visible until Glide reports the image ready.
			progressBar.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			ImageLoaderUtil.displayWithGlide(url, holder.photoView,
					new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception arg0,
								String arg1,
								Target<GlideDrawable> arg2,
								boolean arg3) {
							// Returning false lets Glide handle the failure itself; the spinner
							// stays visible.
							return false;
						}

						@Override
						public boolean onResourceReady(
								GlideDrawable arg0, String arg1,
								Target<GlideDrawable> arg2,
								boolean arg3, boolean arg4) {
							progressBar.setVisibility(View.GONE);
							imageView.setVisibility(View.GONE);
							// Returning false lets Glide still set the drawable on the PhotoView.
							return false;
						}
					});
			return convertView;
		}

		@Override
		public int getCount() {
			// One page for each URL passed in EXTRA_IMAGES.
			return imageUrls.size();
		}

	}
}
