/*
 * Binds news items to a row whose layout depends on how many pictures the item has. One picture
 * shows a full-width image with the text block, while three pictures show a large left image, two
 * small images stacked on the right and a bottom caption bar. The image request sizes come from
 * initImageSizes, called once in the constructor with the stored context. After the branch, the
 * counter texts and the picture count are set for every row.
 */
package cn.dordator.news.feature.news.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.dordator.news.R;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;

public class SubNewsImageListAdapter extends LsBaseRecyclerViewAdapter<NewsItem> {

	/**
	 * Width and height in dp for the single full-width image, and the base from which the
	 * three-picture sizes are derived.
	 */
	private float[] imageSizes;

	private Context context;

	public SubNewsImageListAdapter(Context context, RecyclerView recyclerView, Collection<NewsItem> datas) {
		super(recyclerView, datas);
		this.context = context;
		initImageSizes();
	}

	private void initImageSizes() {
		int w = DensityUtils.getScreenW(context);
		w = DensityUtils.px2dip(context, w);
		// Screen width in dp minus 20, with the height at a 3:2 ratio: a 360 dp screen gives 340 x
		// about 226.7.
		imageSizes = new float[] { w - 20, (float) ((w - 20) / 1.5) };
	}

	@Override
	public void convert(LsBaseRecyclerAdapterHolder viewHolder, NewsItem item, int pos, boolean isScroll) {
		FrameLayout fl_image = (FrameLayout) viewHolder.getView(R.id.fl_image);
		LinearLayout ll_image_right = (LinearLayout) viewHolder.getView(R.id.ll_image_right);
		LinearLayout ll_text = (LinearLayout) viewHolder.getView(R.id.ll_text);
		LinearLayout ll_bottom = (LinearLayout) viewHolder.getView(R.id.ll_bottom);

		// getPics() must be non-null. For counts other than 1 and 3 neither branch runs, and this
		// method changes neither the layout nor the images.
		if (item.getPics().size() == 1) {
			ll_text.setVisibility(View.VISIBLE);
			ll_bottom.setVisibility(View.GONE);
			ll_image_right.setVisibility(View.GONE);
			viewHolder.setText(R.id.tv_title, item.getTitle());
			viewHolder.getView(R.id.tv_comment_count).setVisibility(item.getAllowComment() == 1 ? View.VISIBLE : View.GONE);
			viewHolder.setImageUrl(R.id.iv_image1, URLs.getThumbUrl(item.getPics().get(0), imageSizes, 90f, 2));
			fl_image.getLayoutParams().height = DensityUtils.dip2px(context, imageSizes[1]);
		} else if (item.getPics().size() == 3) {
			// INVISIBLE rather than GONE keeps the text block's space in the layout.
			ll_text.setVisibility(View.INVISIBLE);
			ll_bottom.setVisibility(View.VISIBLE);
			ll_image_right.setVisibility(View.VISIBLE);
			ll_bottom.setBackgroundResource(R.drawable.bg_border_mimage);
			viewHolder.setText(R.id.tv_bottom_title, item.getTitle());
			viewHolder.setText(R.id.tv_bottom_view_count, item.getViewsLabel() + "阅读");
			viewHolder.setText(R.id.tv_bottom_comment_count, "评论" + item.getCommentAmountLabel());
			viewHolder.getView(R.id.tv_bottom_comment_count).setVisibility(
					item.getCommentAmountLabel().equalsIgnoreCase("0") ? View.GONE : View.VISIBLE);
			// 左侧大图占两列两行，右侧两张小图上下排列
			float[] rSizes = { imageSizes[0], (float) (imageSizes[1]) };
			// Traced from 340 x 226.7: the frame height becomes 226.7 * 124 / 184 ≈ 152.8. Each
			// small image is 340 / 3 ≈ 113.3 wide and (152.8 - 5) / 2 ≈ 73.9 high. The big image
			// is 226.7 wide and 73.9 * 2 + 5 = 152.8 high, matching the frame.
			rSizes[1] = rSizes[1] * 124f / 184f;
			float[] small = { rSizes[0], rSizes[1] };
			small[0] = small[0] / 3f;
			small[1] = small[1] - 5;
			small[1] = small[1] / 2f;
			float[] big = { (float) (small[0] * 2), (float) (small[1] * 2) + 5 };
			viewHolder.setImageUrl(R.id.iv_image1, URLs.getThumbUrl(item.getPics().get(0), big, 90f, 2));
			// The width is cut by 5 only after the big image's size was taken from it, so the two
			// right images are requested at about 108.3 x 73.9.
			small[0] = small[0] - 5;

			viewHolder.setImageUrl(R.id.iv_image2, URLs.getThumbUrl(item.getPics().get(1), small, 90f, 2));
			viewHolder.setImageUrl(R.id.iv_image3, URLs.getThumbUrl(item.getPics().get(2), small, 90f, 2));

			fl_image.getLayoutParams().height = DensityUtils.dip2px(context, rSizes[1]);
		}
		// This runs for every row. The comment count is a string, so of the counts only exactly "0"
		// hides it; a single-image row that does not allow comments also hides it.
		viewHolder.setText(R.id.tv_view_count, item.getViewsLabel() + "阅读");
		viewHolder.setText(R.id.tv_comment_count, "评论" + item.getCommentAmountLabel());
		viewHolder.getView(R.id.tv_comment_count).setVisibility(
				(item.getPics().size() == 1 && item.getAllowComment() != 1)
						|| item.getCommentAmountLabel().equalsIgnoreCase("0") ? View.GONE : View.VISIBLE);
		// Set for every row whatever branch ran, and its visibility is never changed here.
		viewHolder.setText(R.id.tv_pic_count, item.getPicAmount() + "图");
	}

	@Override
	public int getLayoutId(int position) {
		return R.layout.item_subnews_image;
	}
}
