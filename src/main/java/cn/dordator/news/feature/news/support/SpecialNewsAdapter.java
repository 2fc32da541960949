/*
 * Binds news items, grouped into numbered blocks, into a RecyclerView and supplies sticky group
 * headers for them. For each item not flagged last, convert calls bindTitle, bindImages and
 * bindCounts, which choose the title view, image container and counters from the item's style and
 * type strings. Each of these methods sets both the shown and the hidden state of its views, so a
 * reused holder shows only what the current item sets. Image request sizes in dp are computed once
 * in the constructor from the screen width and reused on every bind. Headers are keyed by block
 * index and labelled with the one-based block number, the size of groupList and the block title,
 * so groupList must be set before any header is bound.
 */
package cn.dordator.news.feature.news.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.SpecialNewsList;
import cn.dordator.news.common.URLs;
import cn.dordator.news.ui.stickheader.StickyRecyclerHeadersAdapter;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.simplifyspan.SimplifySpanBuild;
import cn.dordator.news.widget.simplifyspan.unit.SpecialTextUnit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;

public class SpecialNewsAdapter extends LsBaseRecyclerViewAdapter<SpecialNewsList.SpecialNewsItem>
		implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

	/**
	 * Type and style values are matched with equalsIgnoreCase, so "VIDEO" and "video" take the
	 * same branch, while a null type or style matches no constant and falls to the default branch.
	 */
	private static final String TYPE_VIDEO = "video";
	private static final String TYPE_NORMAL = "normal";
	private static final String TYPE_AD = "ad";
	private static final String TYPE_VOTE = "vote";
	private static final String TYPE_SPECIAL = "special";
	private static final String TYPE_IMAGES = "images";
	private static final String STYLE_NO_PIC = "no_pic";
	private static final String STYLE_SINGLE_RIGHT = "single_right";
	private static final String STYLE_MULTI = "multi";
	private static final String STYLE_SINGLE_FILL = "single_fill";
	/* 各个样式下需要的图片大小 */
	private float[] singleRightImageSize = { 100f, 75f };
	/**
	 * Width and height in dp for the multi and single-fill styles, filled in the constructor. Both
	 * arrays go to URLs.getThumbUrl, and singleFillImageSize also sets the view size in
	 * bindImages.
	 */
	private float[] multiImageSize;
	private float[] singleFillImageSize;
	/**
	 * Only its size is read, as the total in each header label; setGroupList replaces it.
	 */
	ArrayList<String> groupList;

	public SpecialNewsAdapter(RecyclerView recyclerView,
							  Collection<SpecialNewsList.SpecialNewsItem> datas, ArrayList<String> groupList) {
		super(recyclerView, datas);
		// Sizes are computed in screen pixels and converted back to dp. At 1080 px wide and
		// density 3, the multi width is (1080 - (36 + 15) * 2) / 3 = 326 px, about 109 dp, and the
		// fill width is 1080 - 72 = 1008 px, or 336 dp.
		int scWidth = DensityUtils.getScreenW(AppContext.getInstance());
		int multiImageWidth = DensityUtils.px2dip(AppContext.getInstance(),
				(scWidth - (DensityUtils.dip2px(AppContext.getInstance(), 12) + DensityUtils
						.dip2px(AppContext.getInstance(), 5)) * 2) / 3);
		int singleFillImageWidth = DensityUtils.px2dip(AppContext.getInstance(),
				scWidth - DensityUtils.dip2px(AppContext.getInstance(), 12) * 2);
		// Heights use int arithmetic and truncate before widening to float: 109 * 175 / 230 gives
		// 82, and 336 * 200 / 640 gives 105.
		multiImageSize = new float[] { multiImageWidth,
				multiImageWidth * 175 / 230 };
		singleFillImageSize = new float[] { singleFillImageWidth,
				singleFillImageWidth * 200 / 640 };
		this.groupList = groupList;
	}

	@Override
	public void convert(LsBaseRecyclerAdapterHolder viewHolder,
						SpecialNewsList.SpecialNewsItem item, int pos, boolean isScroll) {
		// An item flagged last hides its whole content block and skips all other binding, so the
		// else branch must make that block visible again for ordinary items.
		if (item.isLast()) {
			viewHolder.getView(R.id.ll_item_news).setVisibility(View.GONE);
		} else {
			viewHolder.getView(R.id.ll_item_news).setVisibility(View.VISIBLE);
			bindTitle(viewHolder, item);
			bindImages(viewHolder, item, pos, isScroll);
			bindCounts(viewHolder, item, pos, isScroll);
		}
	}

	@Override
	public int getLayoutId(int position) {
		return R.layout.item_special_news;
	}

	public void setGroupList(ArrayList<String> groupList) {
		this.groupList = groupList;
	}

	/**
	 * Shows the title in tv_title for the single_right and no_pic styles and in tv_title_top for
	 * multi and single_fill. Both views are then recolored: color_8 when the string from
	 * getUserLocation contains the id wrapped in underscores, for example "_42_" for id 42, and
	 * color_5 otherwise. The underscores keep id 4 from matching inside "_42_".
	 */
	private void bindTitle(LsBaseRecyclerAdapterHolder viewHolder,
						   SpecialNewsList.SpecialNewsItem item) {
		// Both title views are hidden first, so exactly one is shown for the four known styles and
		// none for any other style.
		viewHolder.getView(R.id.tv_title).setVisibility(View.GONE);
		viewHolder.getView(R.id.tv_title_top).setVisibility(View.GONE);
		if (STYLE_SINGLE_RIGHT.equalsIgnoreCase(item.getStyle())) {
			viewHolder.setText(R.id.tv_title, item.getTitle());
			viewHolder.getView(R.id.tv_title).setVisibility(View.VISIBLE);
		} else if (STYLE_NO_PIC.equalsIgnoreCase(item.getStyle())) {
			viewHolder.setText(R.id.tv_title, item.getTitle());
			viewHolder.getView(R.id.tv_title).setVisibility(View.VISIBLE);
		} else if (STYLE_MULTI.equalsIgnoreCase(item.getStyle())) {
			viewHolder.setText(R.id.tv_title_top, item.getTitle());
			viewHolder.getView(R.id.tv_title_top).setVisibility(View.VISIBLE);
		} else if (STYLE_SINGLE_FILL.equalsIgnoreCase(item.getStyle())) {
			viewHolder.setText(R.id.tv_title_top, item.getTitle());
			viewHolder.getView(R.id.tv_title_top).setVisibility(View.VISIBLE);
		}
		/** 判断该条新闻是否已经被阅读过 */
		if (!StringUtils.isEmpty(AppContext.getInstance().getUserLocation())
				&& AppContext.getInstance().getUserLocation()
				.contains("" + String.format("_%s_", item.getId()))) {
			((TextView) viewHolder.getView(R.id.tv_title)).setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.color_8));
			((TextView) viewHolder.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.color_8));
		} else {
			((TextView) viewHolder.getView(R.id.tv_title)).setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.color_5));
			((TextView) viewHolder.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.color_5));
		}
	}

	/**
	 * 广告不显示阅读数;
	 * 查看次数显示规则：0~9999显示原有数字，大于9999，显示x.x万。
	 * 评论数显示规则：0~9999显示原有数字，大于9999，显示x.x万。 评论数为0时不显示
	 */
	private void bindCounts(LsBaseRecyclerAdapterHolder viewHolder,
							SpecialNewsList.SpecialNewsItem item, int pos, boolean isScroll) {
		/** 来源 */
		if (!StringUtils.isEmpty(item.getSource())) {
			viewHolder.setText(R.id.tv_source_left, item.getSource());
			viewHolder.getView(R.id.tv_source_left).setVisibility(View.VISIBLE);
		} else {
			viewHolder.getView(R.id.tv_source_left).setVisibility(View.GONE);
		}
		// Views above 9999 are divided by 10000 as a float and rounded half up to one decimal:
		// 12345 becomes 1.2345, shown as "1.2万阅读", while 9999 stays "9999阅读".
		if (item.getViews() > 9999) {
			viewHolder.setText(
					R.id.tv_view_count,
					new BigDecimal(item.getViews() / 10000f).setScale(1,
							BigDecimal.ROUND_HALF_UP).doubleValue()
							+ "万阅读");
		} else {
			viewHolder.setText(R.id.tv_view_count, item.getViews() + "阅读");
		}

		// Ads hide both counters here. For other types only the view count is shown at this point;
		// the comment count's visibility is settled at the end of the method, which hides it again
		// for ads and for a count of 0.
		if (TYPE_AD.equalsIgnoreCase(item.getType())) {
			viewHolder.getView(R.id.tv_comment_count).setVisibility(View.GONE);
			viewHolder.getView(R.id.tv_view_count).setVisibility(View.GONE);
		} else {
			viewHolder.getView(R.id.tv_view_count).setVisibility(View.VISIBLE);
			// Uses the same rounding as views: 25000 comments give "评论2.5万".
			if (item.getCommentAmount() > 9999) {
				viewHolder.setText(
						R.id.tv_comment_count,
						"评论"
								+ new BigDecimal(item.getCommentAmount() / 10000f).setScale(1,
										BigDecimal.ROUND_HALF_UP).doubleValue()
								+ "万");
			} else {
				viewHolder.setText(R.id.tv_comment_count, "评论" + item.getCommentAmount());
			}
		}

		// The label text is set even when the box is hidden. Its border and text color follow the
		// type: color_1 for video, color_12 for vote, and color_2 for anything else, including a
		// null type.
		viewHolder.getView(R.id.ll_category_box).setVisibility(
				StringUtils.isEmpty(item.getTypeSign()) ? View.GONE : View.VISIBLE);
		((FancyButton) viewHolder.getView(R.id.fb_category_name))
				.setText(item.getTypeSign());
		if (TYPE_VIDEO.equalsIgnoreCase(item.getType())) {
			((FancyButton) viewHolder.getView(R.id.fb_category_name))
					.setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
			((FancyButton) viewHolder.getView(R.id.fb_category_name))
					.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
		} else if (TYPE_VOTE.equalsIgnoreCase(item.getType())) {
			((FancyButton) viewHolder.getView(R.id.fb_category_name))
					.setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_12));
			((FancyButton) viewHolder.getView(R.id.fb_category_name))
					.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_12));
		} else {
			((FancyButton) viewHolder.getView(R.id.fb_category_name))
					.setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_2));
			((FancyButton) viewHolder.getView(R.id.fb_category_name))
					.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_2));
		}

		/** 组图n图 */
		if (TYPE_IMAGES.equalsIgnoreCase(item.getType())) {
			/** 多图 */
			viewHolder.setText(R.id.tv_pic_count, item.getPicAmount() + "图");
			viewHolder.getView(R.id.tv_pic_count).setVisibility(View.VISIBLE);
		} else {
			viewHolder.getView(R.id.tv_pic_count).setVisibility(View.GONE);
		}

		/** 评论数为0时隐藏 */
		if (item.getCommentAmount() == 0 || TYPE_AD.equalsIgnoreCase(item.getType())) {
			viewHolder.getView(R.id.tv_comment_count).setVisibility(View.GONE);
		} else {
			viewHolder.getView(R.id.tv_comment_count)
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows one image container for the item's style and hides the other two through
	 * setImageVisibility. A null or empty picture list hides all three, and so does an unknown
	 * style.
	 */
	private void bindImages(LsBaseRecyclerAdapterHolder viewHolder,
							SpecialNewsList.SpecialNewsItem item, int pos, boolean isScroll) {
		if (STYLE_NO_PIC.equalsIgnoreCase(item.getStyle())) {
			setImageVisibility(viewHolder, View.GONE, View.GONE, View.GONE);
		} else if (STYLE_SINGLE_RIGHT.equalsIgnoreCase(item.getStyle())) {
			setImageVisibility(viewHolder, View.VISIBLE, View.GONE, View.GONE);
			// Only the first picture is used, requested at the fixed 100 x 75 dp size.
			if (item.getPics() != null && !item.getPics().isEmpty()) {
				viewHolder
						.setImageUrl(
								R.id.iv_right,
								URLs.getThumbUrl(item.getPics().get(0),
										singleRightImageSize));
			}else{
				//图片地址为空则隐藏该图片
				setImageVisibility(viewHolder, View.GONE, View.GONE, View.GONE);
			}
		} else if (STYLE_MULTI.equalsIgnoreCase(item.getStyle())) {
			setImageVisibility(viewHolder, View.GONE, View.VISIBLE, View.GONE);
			// Each of the three slots is shown only when the list has at least that many pictures,
			// so two pictures show slots 1 and 2 and hide slot 3. Pictures past the third are
			// ignored.
			if (!(item.getPics() == null || item.getPics().isEmpty())) {
				viewHolder
						.getView(R.id.iv_multi_1)
						.setVisibility(
								item.getPics().size() >= 1 ? View.VISIBLE
										: View.GONE);
				viewHolder
						.getView(R.id.iv_multi_2)
						.setVisibility(
								item.getPics().size() >= 2 ? View.VISIBLE
										: View.GONE);
				viewHolder
						.getView(R.id.iv_multi_3)
						.setVisibility(
								item.getPics().size() >= 3 ? View.VISIBLE
										: View.GONE);
				if (item.getPics().size() >= 1)
					viewHolder.setImageUrl(R.id.iv_multi_1, URLs.getThumbUrl(item.getPics()
							.get(0), multiImageSize));
				if (item.getPics().size() >= 2)
					viewHolder.setImageUrl(R.id.iv_multi_2, URLs.getThumbUrl(item.getPics()
							.get(1), multiImageSize));
				if (item.getPics().size() >= 3)
					viewHolder.setImageUrl(R.id.iv_multi_3, URLs.getThumbUrl(item.getPics()
							.get(2), multiImageSize));
			}else{
				setImageVisibility(viewHolder, View.GONE, View.GONE, View.GONE);
			}
		} else if (STYLE_SINGLE_FILL.equalsIgnoreCase(item.getStyle())) {
			setImageVisibility(viewHolder, View.GONE, View.GONE, View.VISIBLE);
			if (item.getPics() != null && !item.getPics().isEmpty()) {
				viewHolder
						.setImageUrl(
								R.id.iv_single_fill,
								URLs.getThumbUrl(item.getPics().get(0),
										singleFillImageSize));
				// The cast requires the image's layout params to be LinearLayout params. The view
				// is sized in pixels from the dp values, so at density 3 a 336 x 105 dp size
				// becomes 1008 x 315 px.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder
						.getView(R.id.iv_single_fill).getLayoutParams();
				params.width = DensityUtils.dip2px(AppContext.getInstance(),
						singleFillImageSize[0]);
				params.height = DensityUtils.dip2px(AppContext.getInstance(),
						singleFillImageSize[1]);
				viewHolder.getView(R.id.iv_single_fill).setLayoutParams(params);
			}else{
				setImageVisibility(viewHolder, View.GONE, View.GONE, View.GONE);
			}
		} else {
			setImageVisibility(viewHolder, View.GONE, View.GONE, View.GONE);
		}

	}

	/**
	 * Toggles the single-right image, the multi-image row and the full-width image together. Every
	 * caller passes either exactly one VISIBLE or all GONE.
	 */
	private void setImageVisibility(LsBaseRecyclerAdapterHolder viewHolder,
									int rightVisibility, int multiVisibility, int singleFillVisibility) {
		viewHolder.getView(R.id.iv_right).setVisibility(rightVisibility);
		viewHolder.getView(R.id.ll_multi_img).setVisibility(multiVisibility);
		viewHolder.getView(R.id.iv_single_fill).setVisibility(singleFillVisibility);
	}

	/**
	 * Position 0 gets id -1. Any other position takes the block index of the item one before it,
	 * so the ids run one position behind the items.
	 */
	@Override
	public long getHeaderId(int position) {
		// 头部
		if (position == 0)
			return -1;
		// 每个条目的group
		long group = getItem(position - 1).getBlockIndex();
		return group;
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		// The header row is inflated without attaching it to the parent. The empty anonymous
		// subclass is needed because RecyclerView.ViewHolder is abstract.
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_special_news_group, parent, false);
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		TextView view = (TextView) holder.itemView
				.findViewById(R.id.tv_group_title);
		// Builds a three-part colored label: the block number, then "/" plus the group count, then
		// the block title. The block index is added to 1 before the concatenation with "",
		// evaluated left to right, so index 0 with three groups reads "1/3  " followed by the
		// title.
		SimplifySpanBuild build = new SimplifySpanBuild(
				AppContext.getInstance(),
				view);
		build.append(new SpecialTextUnit(getItem(position).getBlockIndex() + 1 + "", AppContext.getInstance()
				.getResources().getColor(R.color.btn_bg), 14.0f));
		build.append(new SpecialTextUnit("/" + groupList.size() + "  ", AppContext
				.getInstance().getResources().getColor(R.color.text_color_gray_3), 14.0f));
		build.append(new SpecialTextUnit(getItem(position).getBlockTitle(), AppContext.getInstance()
				.getResources().getColor(R.color.text_color), 14.0f));
		// The label is built twice, once for this debug log and once for the text.
		KJLoger.debug("position = " + position + "  address.build() = "
				+ build.build());
		view.setText(build.build());
	}

	/**
	 * Reads straight from the adapter's item list, so a position out of range throws from the
	 * list's get.
	 */
	private SpecialNewsList.SpecialNewsItem getItem(int position) {
		return getItems().get(position);
	}

}
