/*
 * Lays out one image, a pair, or a grid of up to nine square thumbnails from a list of image URLs,
 * and opens a full-screen preview when one is tapped. initPics must run first. It computes the
 * three cell sizes from the screen width and binds the twelve ImageViews from the given root, and
 * resetVisibility and setImages both use those views. setImages hides every cell, shows and loads
 * only the group that matches the list size, and keeps the list for onClick. onClick maps the
 * tapped view to a list position and passes the list, the position and the watermark flag to
 * ImagePreviewActivity.
 */
package cn.dordator.news.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.ui.imageshow.ImagePreviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.kymjs.kjframe.utils.DensityUtils;

public class MultiPicsPart extends LinearLayout implements View.OnClickListener {

	/**
	 * Side lengths in pixels of the single, paired and grid cells, all set by initPics.
	 */
	private int onePicSize;
	private int doublePicsSize;
	private int multiPicsSize;
	/**
	 * Last non-empty list passed to setImages; onClick copies it into the preview Intent.
	 */
	List<String> images;

	/**
	 * initPics overwrites all three sizes, so these setters only matter when called after it. They
	 * then change the size used for the thumbnail URL and the loader in setImages, but not the
	 * layout size that bindViews already applied.
	 */
	public void setOnePicSize(int onePicSize) {
		this.onePicSize = onePicSize;
	}

	public void setDoublePicsSize(int doublePicsSize) {
		this.doublePicsSize = doublePicsSize;
	}

	public void setMultiPicsSize(int multiPicsSize) {
		this.multiPicsSize = multiPicsSize;
	}

	/**
	 * Passed to the preview screen as "bundle_key_water_mark"; false unless set.
	 */
	private boolean withWaterMark = false;

	public boolean getWithWaterMark() {
		return withWaterMark;
	}

	public void setWithWaterMark(boolean withWaterMark) {
		this.withWaterMark = withWaterMark;
	}

	public MultiPicsPart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * pic1View shows a lone image, the pic2 views a pair, and the pic3 views the grid used for
	 * three or more images.
	 */
	private ImageView pic1View;

	private ImageView pic2_1View;
	private ImageView pic2_2View;
	private ImageView pic3_1View;
	private ImageView pic3_2View;
	private ImageView pic3_3View;
	private ImageView pic3_4View;
	private ImageView pic3_5View;
	private ImageView pic3_6View;
	private ImageView pic3_7View;
	private ImageView pic3_8View;
	private ImageView pic3_9View;

	public void initPics(View root) {
		int screenWidth = DensityUtils.getScreenW(getContext());
		onePicSize = screenWidth / 2;
		// Example at 1080 px width and density 3: onePicSize is 540, 12*2 dip is 72 px and 1*2*3
		// dip is 18 px, so both other sizes are (1080 - 72 - 18) / 3 = 330.
		doublePicsSize = (screenWidth - DensityUtils.dip2px(getContext(), 12 * 2) - DensityUtils
				.dip2px(getContext(), 1 * 2 * 3)) / 3;
		multiPicsSize = (screenWidth - DensityUtils.dip2px(getContext(), 12 * 2) - DensityUtils
				.dip2px(getContext(), 1 * 2 * 3)) / 3;
		// Runs after the sizes are computed because bindViews copies them into each view's layout
		// params.
		bindViews(root);
	}

	/**
	 * Makes the view square by writing into its existing layout params, so the view must already
	 * carry them.
	 */
	private void setViewSize(ImageView imageView, int sideSize) {
		imageView.getLayoutParams().width = sideSize;
		imageView.getLayoutParams().height = sideSize;
	}

	/**
	 * Each cell gets this object as click listener and its fixed size; an id missing from root
	 * makes findViewById return null and the next call throw.
	 */
	private void bindViews(View root) {
		pic1View = (ImageView) root.findViewById(R.id.pic1_1);
		pic1View.setOnClickListener(this);
		setViewSize(pic1View, onePicSize);

		pic2_1View = (ImageView) root.findViewById(R.id.pic2_1);
		pic2_1View.setOnClickListener(this);
		setViewSize(pic2_1View, doublePicsSize);

		pic2_2View = (ImageView) root.findViewById(R.id.pic2_2);
		setViewSize(pic2_2View, doublePicsSize);
		pic2_2View.setOnClickListener(this);

		pic3_1View = (ImageView) root.findViewById(R.id.pic3_1);
		pic3_1View.setOnClickListener(this);
		setViewSize(pic3_1View, multiPicsSize);

		pic3_2View = (ImageView) root.findViewById(R.id.pic3_2);
		setViewSize(pic3_2View, multiPicsSize);
		pic3_2View.setOnClickListener(this);

		pic3_3View = (ImageView) root.findViewById(R.id.pic3_3);
		setViewSize(pic3_3View, multiPicsSize);
		pic3_3View.setOnClickListener(this);

		pic3_4View = (ImageView) root.findViewById(R.id.pic3_4);
		setViewSize(pic3_4View, multiPicsSize);
		pic3_4View.setOnClickListener(this);

		pic3_5View = (ImageView) root.findViewById(R.id.pic3_5);
		setViewSize(pic3_5View, multiPicsSize);
		pic3_5View.setOnClickListener(this);

		pic3_6View = (ImageView) root.findViewById(R.id.pic3_6);
		setViewSize(pic3_6View, multiPicsSize);
		pic3_6View.setOnClickListener(this);

		pic3_7View = (ImageView) root.findViewById(R.id.pic3_7);
		setViewSize(pic3_7View, multiPicsSize);
		pic3_7View.setOnClickListener(this);

		pic3_8View = (ImageView) root.findViewById(R.id.pic3_8);
		setViewSize(pic3_8View, multiPicsSize);
		pic3_8View.setOnClickListener(this);

		pic3_9View = (ImageView) root.findViewById(R.id.pic3_9);
		setViewSize(pic3_9View, multiPicsSize);
		pic3_9View.setOnClickListener(this);

	}

	/**
	 * A null or empty list returns with every cell hidden and leaves images unchanged.
	 */
	public void setImages(List<String> imgs) {
		resetVisibility();

		if (imgs == null || imgs.size() == 0) {
			return;
		}
		images = imgs;
		if (imgs.size() == 1) {
			pic1View.setVisibility(View.VISIBLE);
			// The thumbnail URL gets the cell size converted to dip, while the loader gets the
			// pixel size for width and height.
			ImageLoaderUtil.displaySized(
							URLs.getThumbUrl(
									imgs.get(0),
									DensityUtils.px2dip(getContext(),
											onePicSize)), pic1View, onePicSize,
							onePicSize);
		} else if (imgs.size() == 2) {
			pic2_1View.setVisibility(View.VISIBLE);
			pic2_2View.setVisibility(View.VISIBLE);
			ImageLoaderUtil
					.displaySized(
							URLs.getThumbUrl(imgs.get(0), DensityUtils.px2dip(
									getContext(), doublePicsSize)), pic2_1View,
							doublePicsSize,
							doublePicsSize);
			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(1),
					DensityUtils.px2dip(getContext(), doublePicsSize)), pic2_2View,
					doublePicsSize, doublePicsSize);
		} else {
			// shows up to nine pictures; fewer entries end the loading early
			try {
			// Each cell is loaded before it is made visible, so when imgs.get runs past the list
			// it throws before that cell's setVisibility call. Example: five URLs show pic3_1 to
			// pic3_5, then imgs.get(5) throws and pic3_6 to pic3_9 stay GONE. Entries past the
			// ninth are ignored.
			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(0),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_1View,
					multiPicsSize, multiPicsSize);
			pic3_1View.setVisibility(View.VISIBLE);
			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(1),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_2View,
					multiPicsSize, multiPicsSize);
			pic3_2View.setVisibility(View.VISIBLE);
			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(2),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_3View,
					multiPicsSize, multiPicsSize);
			pic3_3View.setVisibility(View.VISIBLE);

			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(3),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_4View,
					multiPicsSize, multiPicsSize);
			pic3_4View.setVisibility(View.VISIBLE);

			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(4),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_5View,
					multiPicsSize, multiPicsSize);
			pic3_5View.setVisibility(View.VISIBLE);

			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(5),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_6View,
					multiPicsSize, multiPicsSize);
			pic3_6View.setVisibility(View.VISIBLE);

			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(6),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_7View,
					multiPicsSize, multiPicsSize);
			pic3_7View.setVisibility(View.VISIBLE);

			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(7),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_8View,
					multiPicsSize, multiPicsSize);
			pic3_8View.setVisibility(View.VISIBLE);

			ImageLoaderUtil.displaySized(URLs.getThumbUrl(imgs.get(8),
					DensityUtils.px2dip(getContext(), multiPicsSize)), pic3_9View,
					multiPicsSize, multiPicsSize);
			pic3_9View.setVisibility(View.VISIBLE);
			} catch (IndexOutOfBoundsException e) {
				
			}
		}

	}

	/**
	 * Ensures that a call with a shorter list leaves no cells showing from the previous one.
	 */
	private void resetVisibility() {
		pic1View.setVisibility(GONE);
		pic2_1View.setVisibility(GONE);
		pic2_2View.setVisibility(GONE);
		pic3_1View.setVisibility(GONE);
		pic3_2View.setVisibility(GONE);
		pic3_3View.setVisibility(GONE);
		pic3_4View.setVisibility(GONE);
		pic3_5View.setVisibility(GONE);
		pic3_6View.setVisibility(GONE);
		pic3_7View.setVisibility(GONE);
		pic3_8View.setVisibility(GONE);
		pic3_9View.setVisibility(GONE);
	}

	@Override
	public void onClick(View v) {
		// pic1_1, pic2_1, pic3_1 and any other id stay at position 0; pic2_2 maps to 1 and each
		// pic3 view to its number minus one, matching the order setImages loads the list.
		int idx = 0;
		switch (v.getId()) {
		case R.id.pic3_2:
			idx = 1;
			break;
		case R.id.pic3_3:
			idx = 2;
			break;
		case R.id.pic3_4:
			idx = 3;
			break;
		case R.id.pic3_5:
			idx = 4;
			break;
		case R.id.pic3_6:
			idx = 5;
			break;
		case R.id.pic3_7:
			idx = 6;
			break;
		case R.id.pic3_8:
			idx = 7;
			break;
		case R.id.pic3_9:
			idx = 8;
			break;
		case R.id.pic2_2:
			idx = 1;
			break;

		default:
			break;
		}
		// The activity is started from the application context, which is why the new-task flag is
		// set below.
		Intent intent = new Intent(AppContext.getInstance(),
				ImagePreviewActivity.class);
		intent.putExtra(
				"bundle_key_water_mark",
				withWaterMark);
		// Copied into an ArrayList so the list can go into the Intent as a Serializable extra.
		ArrayList<String> temp = new ArrayList<String>(images);
		intent.putExtra(
				"bundle_key_images", temp);
		intent.putExtra(
				"bundle_key_index", idx);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getInstance().startActivity(intent);

	}
}
