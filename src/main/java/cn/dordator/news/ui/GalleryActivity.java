/*
 * Full-screen image viewer that pages through images grouped into articles, which arrive as
 * serialized intent extras, and supports pan, fling, pinch-zoom, double-tap zoom and swipe
 * transitions between images and groups. Touches enter through onTouchEvent, which feeds the scale
 * detector and the gesture listener. Both edit imageMatrix from the shared matrixValues snapshot
 * together with scaledSize, imageSize, baseScale and scaleRange, and applyMatrix then clamps the
 * result back into the screen, either at once or through ImageScrollAnimation. Navigation runs
 * from showImage to showPage to markViewed and back to showImage, keeping previous, current and
 * next group and image references so that neighbours can be preloaded. Each loaded bitmap resets
 * the zoom state through ImageBitmapCallback.
 */
package cn.dordator.news.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.PlatformCompat;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import android.view.ScaleGestureDetector;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.util.List;
import java.util.Map;

public class GalleryActivity extends BaseActivity {

	/**
	 * When true, the action bar and summary panel are hidden and updateWindowSize stops
	 * subtracting 90 dp from the height.
	 */
	protected boolean fullscreen;
	/**
	 * When true, onHandleSummaryOnOffClicked ignores clicks.
	 */
	protected boolean summaryLocked;

	/**
	 * Viewport width in pixels, taken from the visible display frame and used for every horizontal
	 * clamp.
	 */
	protected int screenWidth;
	/**
	 * Viewport height in pixels, reduced by 90 dp unless fullscreen.
	 */
	public int screenHeight;

	protected TextView summaryText;
	protected View summaryButton;

	protected GestureDetector gestureDetector;
	protected ScaleGestureDetector scaleDetector;

	/**
	 * Single reusable instances; setXRange and setYRange re-arm them before each run.
	 */
	protected ImageScrollAnimation scrollAnimation;
	protected ImageFlingAnimation flingAnimation;

	/**
	 * Set once onScroll accepts a pan, so onFling treats the gesture as a fling of the image
	 * rather than a page swipe; cleared 200 ms after the finger lifts.
	 */
	protected boolean scrolling;
	/**
	 * Set when a pinch begins; blocks the gesture listener until 200 ms after the touch ends.
	 */
	protected boolean interacting;
	/**
	 * True if a pinch happened during the current touch sequence; reset on ACTION_DOWN, and
	 * triggers an animated re-clamp on ACTION_UP.
	 */
	protected boolean scaleChanged;
	/**
	 * True while a swipe transition runs, so a second swipe is refused until the end listener
	 * clears it.
	 */
	protected boolean transitioning;

	/**
	 * Matrix currently on pageImage; each gesture step replaces it with a new Matrix rather than
	 * mutating it.
	 */
	public Matrix imageMatrix = new Matrix();
	/**
	 * Scale at the start of the current gesture; onScale multiplies the pinch factor by it, and
	 * scaleMatrix divides by it to get a scale relative to the snapshot.
	 */
	public float baseScale = 1.0f;
	/**
	 * Minimum and maximum zoom; the minimum stays 1 and the maximum is reset for each bitmap.
	 */
	public float[] scaleRange = { 1.0f, 1.0f };
	/**
	 * Pinch focus captured at scale begin; zoom is centred here and later focus drift becomes
	 * translation.
	 */
	protected float[] pivot = { 0, 0 };
	/**
	 * Committed copy of the matrix values, with MSCALE_X at 0, MTRANS_X at 2 and MTRANS_Y at 5. It
	 * is refreshed only at touch down or up and when animations finish, so onScroll and onScale
	 * apply the total change since the gesture began.
	 */
	public float[] matrixValues = new float[9];

	/**
	 * Laid out as {0, 0, width, height} of the image at the current zoom; only indexes 2 and 3 are
	 * read.
	 */
	public int[] scaledSize = { 0, 0, 0, 0 };
	/**
	 * Unscaled bitmap size in the same layout as scaledSize.
	 */
	public int[] imageSize = { 0, 0, 0, 0 };
	/**
	 * RGB_565 capture of the outgoing image during a swipe; recycled by the transition end
	 * listeners.
	 */
	protected Bitmap snapshot;
	/**
	 * Position of the current group in pages; -1 when the intent gives none, in which case no page
	 * is shown.
	 */
	protected int groupIndex;
	protected int groupCount;
	/**
	 * Groups as maps holding "id", "title", "wap_title", "text" and an "images" list of maps keyed
	 * "image", "title" and "text".
	 */
	protected List<Map<String, Object>> pages;

	/**
	 * Neighbouring groups, filled lazily by assignPage and shifted by showPage.
	 */
	protected Map<String, Object> prevGroup;
	protected Map<String, Object> nextGroup;
	protected Map<String, Object> currentGroup;
	/**
	 * Image position within the current group, also returned to the caller as the "index" result
	 * extra.
	 */
	protected int index;

	/**
	 * Never added to the layout; used only as a load target so neighbouring images are fetched
	 * ahead of time.
	 */
	protected ImageView preloadImage;
	protected Map<String, String> prevImage;
	protected Map<String, String> nextImage;
	protected Map<String, String> currentImage;
	protected ImageView pageImage;
	/**
	 * Overlay that shows the snapshot of the old image sliding away during a swipe.
	 */
	protected ImageView transitionImage;

	/**
	 * When true, paging beyond the first or last group finishes the activity instead of showing a
	 * toast.
	 */
	protected boolean exitOnEdge;
	protected String imageUrl; // 当前页图像URL

	protected int layoutId = R.layout.activity_gallery;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle state) {
		// The theme is set before super.onCreate so that it is in place when the window and action
		// bar are built.
		setTheme(R.style.AppTheme_Night);

		super.onCreate(state);
		
		Intent intent = this.getIntent();

		preloadImage = new ImageView(this);

		// use black as background
		((View) getGDActionBar().getParent()).setBackgroundResource(android.R.color.black);

		// keep a logo as titlebar
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_logo);

		// load layout
		setActionBarContentView(layoutId);

		// initialize gesture detectors
		gestureDetector = new GestureDetector(this, gestureListener);
		scaleDetector = new ScaleGestureDetector(this, scaleListener);

		// initialize animations
		scrollAnimation = new ImageScrollAnimation();
		flingAnimation = new ImageFlingAnimation();

		// ui elements
		pageImage = aq.id(android.R.id.icon1).getImageView();
		transitionImage = aq.id(android.R.id.icon2).getImageView();
		summaryText = aq.id(R.id.summary).getTextView();
		// Lets a summary longer than the text view scroll inside it.
		summaryText.setMovementMethod(ScrollingMovementMethod.getInstance());

		// The button's parent is the panel that slides and that fullscreen hides.
		summaryButton = (View) aq.id(R.id.btn_summary_on_off).getView().getParent();

		// CENTER keeps the placeholder unscaled; the bitmap callback later switches to MATRIX.
		pageImage.setScaleType(ScaleType.CENTER);
		pageImage.setImageResource(R.drawable.noimg4);

		// Intent contract: "index" is the image within the group, "group" the starting group,
		// "group_count" an optional total and "data" the page list.
		index = intent.getIntExtra("index", 0);
		exitOnEdge = intent.getBooleanExtra("exit_on_edge", false);
		groupIndex = intent.getIntExtra("group", -1);
		groupCount = intent.getIntExtra("group_count", 0);
		pages = (List<Map<String, Object>>) intent
				.getSerializableExtra("data");

		// A missing or zero group_count falls back to the list size; with no list it stays 0 and
		// showPage rejects every index.
		if (groupCount <= 0 && pages != null) {
			groupCount = pages.size();
		}
		
		// Handlers are bound by method name, so onHandleReloadClicked and
		// onHandleSummaryOnOffClicked must keep these names and their public (View) signature.
		aq.id(R.id.screen_reload).clicked(this, "onHandleReloadClicked");
		aq.id(R.id.btn_summary_on_off).clicked(this,"onHandleSummaryOnOffClicked");
		// The button, its panel and the summary text all act as the same toggle.
		Q.createQuery(summaryButton).clicked(this, "onHandleSummaryOnOffClicked");
		Q.createQuery(summaryText).clicked(this, "onHandleSummaryOnOffClicked");
	
		// measure window size
		updateWindowSize();

		// initialize summary
		if ("disabled".equals(AppContext.getProperty("app.conf.show_summary"))) {
			// Initial state comes from the stored preference and is applied without animation.
			toggleSummary(false, false);
		} else {
			toggleSummary(true, false);
		}

		// The first group is shown after a 200 ms delay; a group of -1 leaves the placeholder in
		// place.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				// show first page
				if ((groupIndex >= 0)) {
					showPage(groupIndex);
				}
			}

		}, 200);
	}

	@Override
	protected void onDestroy() {
		// Hands transitionImage to UIHelper.recycleImageView before the base class tears down.
		UIHelper.recycleImageView(transitionImage);
		super.onDestroy();
	}

	/**
	 * Stores pages.get(index) in whichever slot matches its offset from groupIndex and ignores
	 * other offsets. Because showPage calls it after a delay, the offset is judged at run time: if
	 * showPage(3) schedules assignPage(4) and the user reaches group 4 first, the call fills
	 * currentGroup instead.
	 */
	protected void assignPage(int index) {
		if (pages != null) {
			if (groupIndex == index) {
				currentGroup = pages.get(index);
			} else if (groupIndex - 1 == index) {
				prevGroup = pages.get(index);
			} else if (groupIndex + 1 == index) {
				nextGroup = pages.get(index);
			}
		}
	}

	/**
	 * Returns the index field with RESULT_OK so the caller can restore its position.
	 */
	protected void setResultIndex(int index) {
		Intent intent = new Intent();

		intent.putExtra("index", this.index);

		setResult(RESULT_OK, intent);
	}

	/**
	 * The visible display frame excludes system decorations. For example, a 1920 px frame on a
	 * density-3 screen gives screenHeight 1920 - 270 = 1650 outside fullscreen.
	 */
	private void updateWindowSize() {
		Rect r = new Rect();

		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

		screenHeight = r.height();
		if(!fullscreen){
			screenHeight -= AQUtility.dip2pixel(this, 90.0F);
		}
		screenWidth = r.width();
	}

	/**
	 * The flag is stored before updateWindowSize because that method reads it. Margins are then
	 * switched between 0 and -45 at the bottom, and applyMatrix(false) re-clamps the image to the
	 * new viewport height.
	 */
	protected void setFullscreen(boolean full) {
		final boolean fs = fullscreen;

		fullscreen = full;

		// update window size first
		updateWindowSize();

		// hide
		summaryButton.clearAnimation();

		// pageImage stays invisible while margins and the matrix change and is shown again at the
		// end.
		pageImage.setVisibility(View.INVISIBLE);

		if (full) {
			summaryButton.setVisibility(View.GONE);
			getGDActionBar().setVisibility(View.GONE);

			Q.createQuery((View) pageImage.getParent()).margin(0f, 0f, 0f, -45f);
			Q.createQuery(transitionImage).margin(0f, 0f, 0f, -45f);
		} else {
			summaryButton.setVisibility(View.VISIBLE);
			getGDActionBar().setVisibility(View.VISIBLE);

			Q.createQuery((View) pageImage.getParent()).margin(0f, 0f, 0f, 0f);
			Q.createQuery(transitionImage).margin(0f, 0f, 0f, 0f);
		}
		applyMatrix(false);

		pageImage.setVisibility(View.VISIBLE);

	}

	
	/**
	 * Without animation, this sets the text visibility and the arrow icon directly. With
	 * animation, the text is made visible and the panel slides by the text's height over 500 ms,
	 * after which the method calls itself without animation to commit the final state. For a 200
	 * px text, showing slides from +200 to 0 and hiding slides from 0 to +200.
	 */
	public void toggleSummary(final boolean show, boolean animation) {
		final Rect r = new Rect();
			
		if (!animation) {
			r.bottom = summaryText.getHeight();

			summaryText.setVisibility(show ? View.VISIBLE : View.GONE);
			aq.id(R.id.btn_summary_on_off).getButton().setCompoundDrawablePadding(AQUtility.dip2pixel(this, 5.0F));
			aq.id(R.id.btn_summary_on_off).getButton().setCompoundDrawablesWithIntrinsicBounds(0, 0,
					show?R.drawable.arrow_photo:R.drawable.arrow_photo_up, 0);
		} else {
			summaryText.setVisibility(View.VISIBLE);
			r.bottom = summaryText.getHeight();
			final int initialHeight = r.bottom;

			Q.createQuery(summaryButton).margin(0f, 0f, 0f, 0f);

			Animation a = null;
			if (show) {
				a = new TranslateAnimation(0, 0, initialHeight, 0);
			} else {
				a = new TranslateAnimation(0, 0, 0, initialHeight);
			}

			a.setDuration(500);
			a.setInterpolator(new DecelerateInterpolator());
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationEnd(Animation a) {
					// Once the slide ends, the final visibility and arrow are applied through the
					// non-animated branch.
					summaryButton.clearAnimation();

					toggleSummary(show, false);
				}
			});
			summaryButton.startAnimation(a);
		}
	}

	/**
	 * Rotates the group slots by the step size. Going from group 3 to 4 makes the old current the
	 * previous group and the old next the current one, and it clears next. A jump of 2 keeps the
	 * one known group in the opposite slot, and larger jumps clear all three slots. Missing slots
	 * are refilled, and next and previous are fetched 1000 ms and 500 ms later. An out-of-range
	 * index ends the activity or shows a toast.
	 */
	protected void showPage(int index) {
		if (index >= 0 && index < groupCount) {
			switch (index - groupIndex) {
			// Re-showing the same group keeps every slot.
			case 0:
				break;
			case 1:
				prevGroup = currentGroup;
				currentGroup = nextGroup;
				nextGroup = null;
				Q.runOnUiThread(this, new Runnable() {

					@Override
					public void run() {
						UIHelper.showToast(getContext(), "已翻到下一篇");
					}

				});
				break;
			case -1:
				nextGroup = currentGroup;
				currentGroup = prevGroup;
				prevGroup = null;
				Q.runOnUiThread(this, new Runnable() {

					@Override
					public void run() {
						UIHelper.showToast(getContext(), "已翻到上一篇");
					}

				});
				break;
			case 2:
				prevGroup = nextGroup;
				nextGroup = null;
				currentGroup = null;
				break;
			case -2:
				nextGroup = prevGroup;
				prevGroup = null;
				currentGroup = null;
				break;
			default:
				nextGroup = null;
				prevGroup = null;
				currentGroup = null;
				break;
			}
			groupIndex = index;

			// When groupIndex equals the argument, assignPage fills currentGroup at once.
			if (currentGroup == null) {
				assignPage(groupIndex);
			}

			final int page = index;

			if (nextGroup == null && groupIndex < groupCount - 1) {
				postDelayed(new Runnable() {

					@Override
					public void run() {
						assignPage(page + 1);
					}

				}, 1000);
			}

			if (prevGroup == null && groupIndex > 0) {
				postDelayed(new Runnable() {

					@Override
					public void run() {
						assignPage(page - 1);
					}

				}, 500);
			}

			// markViewed goes on to show the image at index, which completes the page change.
			if (currentGroup != null) {
				markViewed();
			}
		} else {
			if (this.exitOnEdge) {
				finish();
			} else {
				if (index < 0) {
					Q.runOnUiThread(this, new Runnable() {

						@Override
						public void run() {
							UIHelper.showToast(getContext(), "已翻到第一篇");
						}

					});
				} else {
					Q.runOnUiThread(this, new Runnable() {

						@Override
						public void run() {
							UIHelper.showToast(getContext(), "已翻到最后一篇");
						}

					});
				}
			}
		}
	}

	/**
	 * Returns 0 for a null group or a missing "images" list; only the list size is used.
	 */
	private int countImages(Map<String, Object> pageGroup) {
		if (pageGroup == null) {
			return 0;
		} else {
			@SuppressWarnings("unchecked")
			List<String> images = (List<String>) pageGroup.get("images");

			return (images == null) ? 0 : images.size();
		}
	}

	/**
	 * An index below 0 moves to the last image of the previous group, and an index at or past the
	 * end moves to the first image of the next group. In both cases this.index is set before
	 * showPage, so the showImage call from markViewed renders it. For example, -1 with a 5-image
	 * previous group sets index 4.
	 */
	@SuppressWarnings("unchecked")
	protected void showImage(int index) {

		// The neighbour's image starts loading before the group switch completes.
		if (index < 0) {
			loadImageLater(prevImage);
			this.index = countImages(prevGroup) - 1;
			showPage(groupIndex - 1);
		} else if (index >= countImages(currentGroup)) {
			loadImageLater(nextImage);
			this.index = 0;
			showPage(groupIndex + 1);
		} else {
			this.index = index;

			List<Map<String, String>> images = (List<Map<String, String>>) currentGroup
					.get("images");

			currentImage = images.get(this.index);

			loadImageLater(currentImage);

			// The title comes from the image title first, then the group wap_title, then the group
			// title, and is otherwise empty.
			if (currentGroup != null) {
				if (currentImage != null
						&& !TextUtils.isEmpty((String) currentImage
								.get("title"))) {
					aq.id(R.id.title).text((CharSequence) currentImage.get("title"));
				} else if (!TextUtils.isEmpty((String) currentGroup
						.get("wap_title"))) { // 单独的wap_title也是可以的
					aq.id(R.id.title).text(
							(String) currentGroup.get("wap_title"));
				} else if (!TextUtils.isEmpty((String) currentGroup
						.get("title"))) { // 有title就显示吧
					aq.id(R.id.title).text((String) currentGroup.get("title"));
				}else{
					aq.id(R.id.title).text((CharSequence) ("")); //都木有
				}
			}

			// The summary falls back from image text to group text to the title just set.
			if (currentImage != null) {
				String text = currentImage.get("text");

				if (TextUtils.isEmpty(text)) {
					text = (String) currentGroup.get("text");
				}

				if (TextUtils.isEmpty(text)) {
					text = aq.id(R.id.title).getText().toString();
				}

				Q.createQuery(summaryText).text(text);

				// New text starts scrolled to the top.
				summaryText.scrollTo(0, 0);
			}

			// Counter label, for example "3/8" for index 2 in an 8-image group.
			aq.id(R.id.btn_summary_on_off).text(
					(CharSequence) ((this.index + 1) + "/" + countImages(currentGroup)));
			toggleSummary(
					!"disabled".equals(AppContext
							.getProperty("app.conf.show_summary")), false);

			// The previous image is the one before in this group or the last image of the loaded
			// previous group; it becomes null when there is no previous group or that group has no
			// list. An empty list keeps the old value.
			if (this.index > 0) {
				prevImage = images.get(this.index - 1);
			} else {
				if (groupIndex > 0 && prevGroup != null
						&& prevGroup.get("images") != null) {
					List<Map<String, String>> imagesB = (List<Map<String, String>>) prevGroup
							.get("images");

					if (imagesB.size() > 0) {
						prevImage = imagesB.get(imagesB.size() - 1);
					}
				} else {
					prevImage = null;
				}
			}

			// Requests the neighbour at the same thumbnail URL that a later swipe will use.
			if (prevImage != null) {
				Q.createQuery(preloadImage).image(hasExtra(prevImage.get("image")));
			}

			if (this.index < images.size() - 1) {
				nextImage = images.get(this.index + 1);
			} else {
				if (groupIndex < groupCount - 1 && nextGroup != null
						&& nextGroup.get("images") != null) {
					List<Map<String, String>> imagesB = (List<Map<String, String>>) nextGroup
							.get("images");

					if (imagesB.size() > 0) {
						nextImage = imagesB.get(0);
					}
				} else {
					nextImage = null;
				}
			}
			if (nextImage != null) {
				Q.createQuery(preloadImage).image(hasExtra(nextImage.get("image")));
			}

			// Updates the activity result on every image change.
			setResultIndex(index);
		}
	}

	/**
	 * An empty URL shows the placeholder. A URL equal to the one shown does nothing, so re-showing
	 * an image keeps its current zoom. Any other URL is fetched as a thumbnail, with the
	 * placeholder as fallback.
	 */
	private void loadImage(Map<String, String> data) {
		String url = (data == null) ? null : data.get("image");

		if (TextUtils.isEmpty(url)) {
			this.imageUrl = url;
			pageImage.setScaleType(ScaleType.CENTER);
			pageImage.setImageResource(R.drawable.noimg4);

		} else if (!url.equals(this.imageUrl)) {
			this.imageUrl = url;
			BitmapAjaxCallback callback = new ImageBitmapCallback();
			pageImage.setScaleType(ScaleType.CENTER);
			callback.fallback(R.drawable.noimg4).url(hasExtra(url));
			Q.createQuery(pageImage).image(callback);
		}
	}

	/**
	 * Posts the load to pageImage's queue instead of loading during the current event; the map is
	 * captured as final.
	 */
	private void loadImageLater(final Map<String, String> data) {
		pageImage.post(new Runnable() {
			public void run() {
				loadImage(data);
			}
		});
	}

	/**
	 * Every fetch, preload and callback comparison goes through this, so the URLs match exactly;
	 * the argument is the screen width in dp, truncated to an int.
	 */
	protected String hasExtra(String url) {
		return cn.dordator.news.common.URLs.getThumbUrl(url,
				new float[] { (int) AQUtility.pixel2dip(this, AppContext.displayMetrics.widthPixels), 3000 }, 1f,
				70f, 1);
	}

	/**
	 * Records the group's numeric "id" as read when present, then shows the image at index on the
	 * UI thread.
	 */
	protected void markViewed() {
		Number id = Q
				.getValue(currentGroup, "id", Number.class);

		if (id != null) {
			AppContext.readlogManager.markAsRead(id.intValue());
		}

		Q.runOnUiThread(this, new Runnable() {
			public void run() {
				showImage(index);
			}
		});
	}

	/**
	 * Switches the view to MATRIX, lets the superclass set the bitmap, and updates the loading and
	 * reload overlays only when the response matches the current image's URL. A successful load
	 * resets the zoom state for the new bitmap.
	 */
	class ImageBitmapCallback extends BitmapAjaxCallback {

		@Override
		protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

			// Set before super.callback so that the image matrix below takes effect.
			iv.setScaleType(ScaleType.MATRIX);
			super.callback(url, iv, bm, status);
			if (url.equals(hasExtra(imageUrl))) {

				if (bm == null) {
					aq.id(R.id.screen_loading).gone();
					aq.id(R.id.screen_reload).visible();
				} else {
					aq.id(R.id.screen_loading).gone();
					aq.id(R.id.screen_reload).gone();
				}
			}
			if (bm != null) {
				// Centres the image vertically at scale 1; a 1800 px view and a 600 px bitmap give
				// 600.
				int topDelta = (iv.getHeight() - bm.getHeight()) / 2;

				imageMatrix = new Matrix();
				imageMatrix.setTranslate(0, topDelta);
				imageMatrix.getValues(matrixValues);

				// Only a translate was set, so this reads 1.
				baseScale = matrixValues[Matrix.MSCALE_X];
				imageSize[0] = scaledSize[0] = 0;
				imageSize[1] = scaledSize[1] = 0;
				imageSize[2] = scaledSize[2] = bm.getWidth();
				imageSize[3] = scaledSize[3] = bm.getHeight();

				// Max zoom is the larger of 3 and the height fit: a 1650 px viewport and a 500 px
				// bitmap give 3.3, while a 1000 px bitmap gives 3.
				scaleRange[1] = Math.max(
						3f,
						(float) (screenHeight * 1.0 / bm
								.getHeight()));

				iv.setImageMatrix(imageMatrix);
			}
		}

	}

	/**
	 * Reports the click to TrackUIEvent with its static join point, then refetches imageUrl
	 * directly, bypassing loadImage's same-URL check.
	 */
	public void onHandleReloadClicked(View v){
		JoinPoint joinPoint = Factory.makeJP(reloadClickPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(reloadClickPoint, joinPoint);
		aq.id(R.id.screen_loading).visible();
		aq.id(R.id.screen_reload).gone();
		BitmapAjaxCallback callback = new ImageBitmapCallback();
		pageImage.setScaleType(ScaleType.CENTER);
		callback.fallback(R.drawable.noimg4).url(hasExtra(imageUrl));
		Q.createQuery(pageImage).image(callback);
	}
	
	/**
	 * Flips the stored preference that showImage re-applies on every image, so the choice carries
	 * across pages.
	 */
	public void onHandleSummaryOnOffClicked(View v){
		JoinPoint joinPoint = Factory.makeJP(summaryClickPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(summaryClickPoint, joinPoint);
		if (!summaryLocked){
			if("disabled".equals(AppContext.getProperty("app.conf.show_summary"))){
				toggleSummary(true, true);
				AppContext.setProperty("app.conf.show_summary","enabled");
			}else{
				toggleSummary(false,true);
				AppContext.setProperty("app.conf.show_summary","disabled");
			}
		}
	}
	/**
	 * Pans the matrix over 400 ms from the matrixValues snapshot by (endX - startX, endY -
	 * startY), setting pageImage's matrix on each frame instead of using the Transformation. Only
	 * the difference between start and end matters; callers pass the current translation as the
	 * start.
	 */
	public class ImageScrollAnimation extends Animation {

		int startX, endX, startY, endY;
		boolean finished;

		public ImageScrollAnimation() {
			setInterpolator(new AccelerateDecelerateInterpolator());
			setDuration(400);
		}

		public void setXRange(int startX, int endX) {
			this.finished = false;

			this.startX = startX;
			this.endX = endX;
		}

		public void setYRange(int startY, int endY) {
			this.finished = false;

			this.startY = startY;
			this.endY = endY;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if(!finished){

				// A time within 0.01 of the end snaps to 1 so that the final frame commits.
				// finished stops any later call from adding the offset again on top of the updated
				// matrixValues.
				if (Math.abs(interpolatedTime - 1.0f) < 0.01) interpolatedTime = 1.0f;

				super.applyTransformation(interpolatedTime, t);


				Matrix m = new Matrix();
				m.setValues(matrixValues);
				m.postTranslate((endX - startX) * interpolatedTime,
						(endY - startY) * interpolatedTime);

				pageImage.setImageMatrix(imageMatrix = m);

				if (interpolatedTime == 1) {
					finished = true;

					imageMatrix.getValues(matrixValues);

				}
			}
		}
	}

	/**
	 * Same pan as ImageScrollAnimation, but it decelerates over 600 ms and then settles the image
	 * within bounds.
	 */
	public class ImageFlingAnimation extends Animation {

		int startX, endX, startY, endY;
		boolean finished;

		public ImageFlingAnimation() {
			setInterpolator(new DecelerateInterpolator());
			setDuration(600);
		}

		public void setXRange(int startX, int endX) {
			this.finished = false;

			this.startX = startX;
			this.endX = endX;
		}

		public void setYRange(int startY, int endY) {
			this.finished = false;

			this.startY = startY;
			this.endY = endY;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (!finished) {
				if (Math.abs(interpolatedTime - 1.0f) < 0.01)
					interpolatedTime = 1.0f;

				super.applyTransformation(interpolatedTime, t);

				Matrix m = new Matrix();
				m.setValues(matrixValues);
				m.postTranslate((endX - startX) * interpolatedTime,
						(endY - startY) * interpolatedTime);

				pageImage.setImageMatrix(imageMatrix = m);

				if (interpolatedTime == 1) {
					finished = true;

					imageMatrix.getValues(matrixValues);

					// After a fling, an animated clamp pulls the image back inside the viewport.
					applyMatrix(true);

				}
			}
		}
	}

	SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// During a pan, the fling velocity is used directly as a pixel distance. Axes that fit
			// the screen, or that move slower than a seventh of the screen width, are zeroed. The
			// rest are clamped to keep edges in view: with transX -100, screenWidth 1080 and a
			// 2000 px width, velocityX is limited to [-820, 100].
			if (!interacting) {
				if (scrolling) {
					imageMatrix.getValues(matrixValues);

					if (scaledSize[2] <= screenWidth) {
						velocityX = 0;
					}
					if (scaledSize[3] <= screenHeight) {
						velocityY = 0;
					}

					if (Math.abs(velocityX) < AppContext.displayMetrics.widthPixels / 7) {
						velocityX = 0;
					}

					if (Math.abs(velocityY) < AppContext.displayMetrics.widthPixels / 7) {
						velocityY = 0;
					}

					if (Math.abs(velocityX - 0f) > 0.001) {
						velocityX = Math.max(Math.min(velocityX, -matrixValues[Matrix.MTRANS_X]), screenWidth - scaledSize[2] - matrixValues[Matrix.MTRANS_X]);
					}

					if (Math.abs(velocityY - 0f) > 0.001) {
						velocityY = Math
						.max(Math.min(velocityY,
								-matrixValues[Matrix.MTRANS_Y]),
								screenHeight - scaledSize[3]
										- matrixValues[Matrix.MTRANS_Y]);
					}

					// fling along one axis only unless vertical speed clearly dominates
					if (Math.abs(velocityY) - Math.abs(velocityX) < 5)
						velocityY = 0;

					flingAnimation.setXRange((int) matrixValues[Matrix.MTRANS_X],
							(int) (matrixValues[Matrix.MTRANS_X] + velocityX));
					flingAnimation.setYRange((int) matrixValues[Matrix.MTRANS_Y],
							(int) (matrixValues[Matrix.MTRANS_Y] + velocityY));

					pageImage.startAnimation(flingAnimation);

					return true;
				} else if (Math.abs(e2.getX() - e1.getX()) >= (AppContext.displayMetrics.widthPixels / 6)) {
					if (transitioning)
						return false;

					// swiping past the first or last image goes straight to the neighbouring group
					if (!((e2.getX() - e1.getX() > 0 && index <= 0 && groupIndex <= 0)
							|| (e2.getX() - e1.getX() < 0
									&& index >= countImages(currentGroup) - 1
									&& groupIndex >= groupCount - 1))) {

						// A failed capture is only logged, and the transition runs with whatever
						// snapshot holds.
						try {
							snapshot = Bitmap.createBitmap(pageImage.getWidth(),
									pageImage.getHeight(), Config.RGB_565);

							Canvas c = new Canvas(snapshot);
							pageImage.draw(c);

						} catch (Exception e) {
							e.printStackTrace();
						}

						transitionImage.setImageBitmap(snapshot);

						transitionImage.setVisibility(View.VISIBLE);
						pageImage.destroyDrawingCache();

						transitioning = true;

						Animation a, b;

						int width = AppContext.displayMetrics.widthPixels;

						// A rightward swipe loads the previous image while the page slides in from
						// the left; its end listener calls showImage(index - 1). A leftward swipe
						// does the opposite with index + 1.
						if (e2.getX() - e1.getX() > 0) {
							loadImageLater(prevImage);

							a = new TranslateAnimation(-width, 0, 0, 0);
							a.setInterpolator(new AccelerateDecelerateInterpolator());
							a.setDuration(500);
							a.setAnimationListener(nextAnimationListener);

							b = new TranslateAnimation(0, width, 0, 0);
							b.setInterpolator(new AccelerateDecelerateInterpolator());
							b.setDuration(500);
						} else {

							loadImageLater(nextImage);


							a = new TranslateAnimation(width, 0, 0, 0);
							a.setInterpolator(new AccelerateDecelerateInterpolator());
							a.setDuration(500);
							a.setAnimationListener(prevAnimationListener);

							b = new TranslateAnimation(0, -width, 0, 0);
							b.setInterpolator(new AccelerateDecelerateInterpolator());
							b.setDuration(500);
						}

						((View) pageImage.getParent()).setAnimation(a);

						// Both animations run for 500 ms, and the end of the incoming one drives
						// the page change.
						transitionImage.startAnimation(b);
						return true;
					} else {
						if (e2.getX() - e1.getX() > 0) {
							showPage(groupIndex - 1);
						} else {
							showPage(groupIndex + 1);
						}
					}
				}

			}

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Refuses the scroll when the image already touches its left edge (transX within 2px
			// of 0) and the finger moves right, or touches its right edge and the finger moves
			// left, or when the image is no wider than the screen and the finger moves mostly sideways.
			// scrolling then stays false, so onFling treats the gesture as a page swipe.
			if (interacting
					|| matrixValues == null
					|| e1 == null
					|| e2 == null
					|| ((scaledSize[2] <= screenWidth) && (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())))
					|| ((Math.abs(matrixValues[2] - 0.0f) <= 2f) && (e2.getX() - e1.getX() > 0))
							|| ((Math.abs(matrixValues[2]
									- (screenWidth - scaledSize[2])) <= 2f) && (e2
									.getX() - e1.getX() < 0)))
			return false;

			scrolling = true;

			// Built from the snapshot and the gesture's down event, so each call applies the total
			// displacement rather than distanceX and distanceY.
			Matrix matrix = new Matrix();
			matrix.setValues(matrixValues);

			translateMatrix(matrix, (e2.getX() - e1.getX()),
					(e2.getY() - e1.getY()));

			pageImage.setImageMatrix(imageMatrix = matrix);

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!interacting) {
				float scale;

				// Zooms to whichever limit is farther from the current scale.
				if (Math.abs(matrixValues[Matrix.MSCALE_X] - scaleRange[0]) < Math
						.abs(matrixValues[Matrix.MSCALE_X] - scaleRange[1])) {
					scale = scaleRange[1];
				} else {
					scale = scaleRange[0];
				}

				// The image is re-centred at scale 1 and then scaled about the tap point; a
				// 1000x600 image on a 1080x1650 viewport starts at (40, 525).
				int topDelta = (screenHeight - imageSize[3]) / 2;
				int leftDelta = (screenWidth - imageSize[2]) / 2;

				Matrix m = new Matrix();
				m.postTranslate(leftDelta, topDelta);
				m.postScale(scale, scale, e.getX(), e.getY());

				pageImage.setImageMatrix(imageMatrix = m);

				imageMatrix.getValues(matrixValues);
				baseScale = matrixValues[Matrix.MSCALE_X];
				scaledSize[2] = (int) (imageSize[2] * baseScale);
				scaledSize[3] = (int) (imageSize[3] * baseScale);

				applyMatrix(false);
				return true;
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!interacting) {
				setFullscreen(!fullscreen);
				return true;
			}
			return false;
		}
	};

	/**
	 * Pinch zoom runs against the snapshot taken at touch down; the pinch state is committed on
	 * release in onTouchEvent.
	 */
	ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// With baseScale 1.5 and a factor of 2, the target is 3, which scaleMatrix clamps and
			// then turns into a relative postScale of 2.
			float scale = baseScale * detector.getScaleFactor();

			Matrix m = new Matrix();
			m.setValues(matrixValues);

			scaleMatrix(m, scale);
			m.postTranslate(detector.getFocusX() - pivot[0], detector
					.getFocusY() - pivot[1]);

			pageImage.setImageMatrix(imageMatrix = m);

			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			interacting = true; // lock everything while scaling

			// Captures the focus point for scaleMatrix and for the focus-drift translation in
			// onScale.
			pivot[0] = detector.getFocusX();
			pivot[1] = detector.getFocusY();

			scaleChanged = true;

			return true;
		}
	};

	/**
	 * Attached to the leftward swipe; on end it hides the overlay, recycles the snapshot, shows
	 * index + 1 (possibly crossing into the next group) and re-enables swipes.
	 */
	Animation.AnimationListener prevAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation a) {
		}

		@Override
		public void onAnimationRepeat(Animation b) {
		}

		@Override
		public void onAnimationEnd(Animation a) {
			final int range[] = { index + 1 };

			transitionImage.setVisibility(View.GONE);
			transitionImage.setImageDrawable(null);

			if (snapshot != null) {
				snapshot.recycle();
				snapshot = null;
			}

			showImage(range[0]);

			transitioning = false;
		}
	};

	/**
	 * Mirror of prevAnimationListener for the rightward swipe, moving to index - 1.
	 */
	Animation.AnimationListener nextAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation aq) {
		}

		@Override
		public void onAnimationRepeat(Animation aq) {
		}

		@Override
		public void onAnimationEnd(Animation aq) {
			final int range[] = { index - 1 };

			transitionImage.setVisibility(View.GONE);
			transitionImage.setImageDrawable(null);

			if (snapshot != null) {
				snapshot.recycle();
				snapshot = null;
			}

			showImage(range[0]);

			transitioning = false;
		}
	};

	/**
	 * Computes a target translation from the scale clamped to scaleRange. An axis smaller than the
	 * viewport is centred; a larger axis keeps its position only while its edges cover the
	 * viewport. With screenWidth 1080 and a 2000 px scaled width, the minimum is -920, so transX
	 * 50 becomes 0 and -1000 becomes -920; an 800 px width is centred at 140.
	 */
	private void applyMatrix(boolean animated) {

		float scale;
		int topDelta = 0;
		int leftDelta = 0;

		if (matrixValues[Matrix.MSCALE_X] < scaleRange[0]) {
			scale = scaleRange[0];
		} else if (matrixValues[Matrix.MSCALE_X] > scaleRange[1]) {
			scale = scaleRange[1];
		} else {
			scale = matrixValues[Matrix.MSCALE_X];
		}

		leftDelta = (int) ((screenWidth - imageSize[2] * scale) / 2);
		topDelta = (int) ((screenHeight - imageSize[3] * scale) / 2);

		int maxLeftDelta = screenWidth - (int) (imageSize[2] * scale);
		int maxTopDelta = screenHeight - (int) (imageSize[3] * scale);

		// an image taller than the screen is kept inside the vertical bounds, a shorter one stays centered
		if (!(imageSize[3] * scale <= screenHeight)) {
			if (matrixValues[Matrix.MTRANS_Y] > 0) {
				topDelta = 0;
			} else if (matrixValues[Matrix.MTRANS_Y] < maxTopDelta) {
				topDelta = maxTopDelta;
			} else {
				topDelta = (int) matrixValues[Matrix.MTRANS_Y];
			}
		}

		// An image narrower than the viewport keeps the centred value.
		if (imageSize[2] * scale < screenWidth) {
			leftDelta = (leftDelta);
		} else if (matrixValues[Matrix.MTRANS_X] > 0) {
			leftDelta = 0;
		} else if (matrixValues[Matrix.MTRANS_X] < maxLeftDelta) {
			leftDelta = maxLeftDelta;
		} else {
			leftDelta = (int) matrixValues[Matrix.MTRANS_X];
		}

		// The immediate path cancels any running animation and commits the result to matrixValues.
		if (!animated) {
			pageImage.clearAnimation();

			Matrix matrix = new Matrix();
			matrix.setValues(matrixValues);
			matrix.postTranslate(leftDelta - matrixValues[Matrix.MTRANS_X],
					topDelta - matrixValues[Matrix.MTRANS_Y]);

			pageImage.setImageMatrix(imageMatrix = matrix);

			matrix.getValues(matrixValues);
		} else {

			scrollAnimation.setXRange((int) matrixValues[Matrix.MTRANS_X],
					leftDelta);
			scrollAnimation.setYRange((int) matrixValues[Matrix.MTRANS_Y],
					topDelta);

			// If an animation is already running, only its targets change.
			if (scrollAnimation.hasEnded() || !scrollAnimation.hasStarted()) {
				pageImage.startAnimation(scrollAnimation);
			}

		}

	}

	/**
	 * Axes that fit the viewport get no movement; the others are clamped so no gap opens at an
	 * edge. With screenHeight 1650, a 3000 px scaled height and transY 0, ty is limited to [-1350,
	 * 0].
	 */
	private void translateMatrix(Matrix matrix, float tx, float ty) {
		if (scaledSize[2] <= screenWidth) {
			tx = 0;
		}

		if (scaledSize[3] <= screenHeight) {
			ty = 0;
		}

		matrix.postTranslate(((Math.abs(tx - 0f) > 0.001) ? Math.max(Math.min(
				tx, -matrixValues[Matrix.MTRANS_X]), screenWidth - scaledSize[2]
				- matrixValues[Matrix.MTRANS_X]) : tx),
				((Math.abs(ty - 0f) > 0.001) ? Math.max(Math.min(ty,
						-matrixValues[Matrix.MTRANS_Y]), screenHeight
						- scaledSize[3] - matrixValues[Matrix.MTRANS_Y]) : ty));

	}

	/**
	 * Clamps the absolute scale, records the resulting size for the pan and fling bounds, then
	 * converts it to a factor relative to baseScale, because the matrix already holds baseScale.
	 */
	private void scaleMatrix(Matrix matrix, float scale) {
		scale = Math.max(scaleRange[0], Math.min(scaleRange[1], scale));

		scaledSize[2] = (int) (imageSize[2] * scale);
		scaledSize[3] = (int) (imageSize[3] * scale);

		scale /= baseScale;

		matrix.postScale(scale, scale, pivot[0], pivot[1]);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		if (ev != null) {
			if (pageImage == null) {
				handled = super.onTouchEvent(ev);
			} else {
				// Each touch starts from a fresh snapshot and cancels any running pan animation so
				// it does not fight the finger.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					scaleChanged = false;

					imageMatrix.getValues(matrixValues);
					baseScale = matrixValues[Matrix.MSCALE_X];

					pageImage.clearAnimation();
				}

				// ScaleGestureDetector requires API level 8.
				if (PlatformCompat.isApiLevelAtLeast(8)) {
					handled = scaleDetector.onTouchEvent(ev);
				}

				if (!interacting) {
					handled = gestureDetector.onTouchEvent(ev);
				}

				// On release, the matrix is committed and, after a pinch, clamped with animation.
				// The flags stay set for another 200 ms.
				if (ev.getAction() == MotionEvent.ACTION_CANCEL
						|| ev.getAction() == MotionEvent.ACTION_UP) {
					imageMatrix.getValues(matrixValues);
					baseScale = matrixValues[Matrix.MSCALE_X];

					if (scaleChanged) {
						scaleChanged = false;

						applyMatrix(true);
					}

					postDelayed(new Runnable() {
						@Override
						public void run() {
							interacting = false;
							scrolling = false;
						}
					}, 200);
				}
			}
		}

		return handled;
	}

	/**
	 * Static join point descriptions that the click handlers pass to TrackUIEvent.
	 */
	private static JoinPoint.StaticPart reloadClickPoint;
	private static JoinPoint.StaticPart summaryClickPoint;
	
	static {
		initAspects();
	}

	/**
	 * Runs once from the static initializer, so both fields are set before any click can arrive.
	 */
	private static void initAspects() {
		Factory factory = new Factory("GalleryActivity.java",
				GalleryActivity.class);
		reloadClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1",
				"onHandleReloadClicked",
				"cn.dordator.news.ui.GalleryActivity", "android.view.View", "v",
				"", "void"), 486);
		summaryClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1",
				"onHandleSummaryOnOffClicked",
				"cn.dordator.news.ui.GalleryActivity", "android.view.View", "v",
				"", "void"), 496);
	}
}
