/*
 * Binds each hotline post to the item_hotline row layout of a RecyclerView. convert fills in the
 * author, time, emoji-rendered text and location, and picks a category label; it then calls
 * bindCategory, bindQuickBar, bindReward and bindMedia in that order. The mine flag, which only a
 * constructor sets, switches the quick bar and reward area between the author's own view and the
 * public view. In the author's view, pending or rejected posts offer modify and delete, and other
 * posts show their reward amount. Clicks on the avatar, nickname, related news, like, message and
 * media areas are forwarded to the OnHotlineClickListener supplied at construction.
 */
package cn.dordator.news.feature.user.mypublish.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.StringUtils;

public class MyPublishHotLineListAdapter extends
		LsBaseRecyclerViewAdapter<HotLineList.HotLineItem> {
	/**
	 * Width and height handed to URLs.getThumbUrl for every avatar thumbnail; the same size is
	 * used for all rows.
	 */
	private float[] avatarSize = new float[] { 40f, 40f };
	/**
	 * Computed once per adapter in the constructor, in dp, as {width, height}; bindMedia converts
	 * both back to pixels.
	 */
	private float[] videoSize;
	/**
	 * True when the list shows the current user's own posts; it changes the quick bar, the reward
	 * area and category visibility.
	 */
	private boolean mine = false;
	/**
	 * Read only in bindCategory, so changing it affects rows bound afterwards, not rows already on
	 * screen.
	 */
	private boolean showCategory = true;
	/**
	 * Receives every click callback from the row views.
	 */
	private OnHotlineClickListener listener;

	/**
	 * Builds a public (not own) list; the video size is computed immediately from the current
	 * screen width.
	 */
	public MyPublishHotLineListAdapter(RecyclerView recyclerView,
			Collection<HotLineList.HotLineItem> datas,
			OnHotlineClickListener listener) {
		super(recyclerView, datas);
		this.mine = false;
		this.listener = listener;
		computeVideoSize();
	}

	public MyPublishHotLineListAdapter(RecyclerView recyclerView,
			Collection<HotLineList.HotLineItem> datas, boolean mine,
			OnHotlineClickListener listener) {
		super(recyclerView, datas);
		this.mine = mine;
		this.listener = listener;
		computeVideoSize();
	}

	// Video area spans the screen width minus 12dp margins, with a 710:400 aspect ratio
	private void computeVideoSize() {
		int width = DensityUtils.getScreenW(AppContext.getInstance());
		int max = DensityUtils.px2dip(AppContext.getInstance(), width
				- DensityUtils.dip2px(AppContext.getInstance(), 12) * 2);
		// Example: a 1080px screen at density 3 loses 2 × 36px of margin, leaving 1008px, about
		// 336dp. The height is then 336 × 400 / 710 = 189 by integer division, before it is stored
		// as a float.
		this.videoSize = new float[] { max, max * 400 / 710 };
	}

	public boolean isShowCategory() {
		return showCategory;
	}

	public void setShowCategory(boolean showCategory) {
		this.showCategory = showCategory;
	}

	@Override
	public void convert(LsBaseRecyclerAdapterHolder holder,
			final HotLineList.HotLineItem item, final int position,
			boolean isScrolling) {
		// Rows are recycled, so the related-news block is hidden first and shown again only for
		// trail items that have adopted news.
		holder.getView(R.id.ll_related_news).setVisibility(View.GONE);
		holder.setText(R.id.tv_nickname, item.getNickname());
		// The time value is turned into a string before formatting.
		holder.setText(R.id.tv_time, Utils.formatDateTimeSlash(item.getTime() + ""));
		holder.setText(R.id.tv_content, InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getText()));

		holder.setImageUrl(R.id.iv_avatar,
				URLs.getThumbUrl(item.getAvatar(), avatarSize, 90, 2));
		// The nickname and the avatar both report onAvatarClick with the same item.
		holder.getView(R.id.tv_nickname).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onAvatarClick(item);
					}
				});
		holder.getView(R.id.iv_avatar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onAvatarClick(item);
					}
				});
		// Categories other than trail and subject keep an empty label, and bindCategory then hides
		// the category area.
		String categoryName = "";
		if ("trail".equalsIgnoreCase(item.getCategory())) {
			categoryName = "爆料";
			if (item.hasAdoptNews()) {
				holder.getView(R.id.ll_related_news).setVisibility(
						View.VISIBLE);
				holder.getView(R.id.ll_related_news).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listener != null)
									listener.onRelatedClick(item);
							}
						});
			}
		} else if ("subject".equalsIgnoreCase(item.getCategory())) {
			categoryName = "话题";
			holder.getView(R.id.ll_reward).setVisibility(View.GONE);
		}
		// An empty or missing address shows a fixed "location not public" text instead.
		if (StringUtils.isEmpty(item.getAddress())) {
			holder.setText(R.id.tv_location, "位置信息未公开");
		} else {
			holder.setText(R.id.tv_location, item.getAddress());
		}
		// Category, quick bar, reward and media are bound after the shared fields, each against
		// the same recycled holder.
		bindCategory(categoryName, holder, item, position, isScrolling);
		bindQuickBar(holder, item, position, isScrolling);
		bindReward(holder, item, position, isScrolling);
		bindMedia(holder, item, position, isScrolling);
	}

	protected void bindQuickBar(LsBaseRecyclerAdapterHolder holder,
			final HotLineList.HotLineItem item, final int position,
			boolean isScrolling) {

		// The ll_like block is always hidden; ll_liked is the like button users see, and its click
		// passes the row position along with the item.
		holder.getView(R.id.trail_quickbar).setVisibility(View.VISIBLE);
		holder.getView(R.id.ll_like).setVisibility(View.GONE);
		holder.getView(R.id.ll_liked).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onLikeClick(item, position);
					}
				});
		holder.getView(R.id.ll_msg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onMsgClick(item);
						}
					}
				});
		// The like icon is enabled only when the item's id is among AppContext's read ids.
		if (AppContext.getInstance().getReadIds().contains(item.getId())) {
			holder.getView(R.id.iv_liked).setEnabled(true);
		} else {
			holder.getView(R.id.iv_liked).setEnabled(false);
		}
		// For the author's pending or rejected posts, the like and message buttons are relabelled
		// modify and delete. Their clicks still arrive as onLikeClick and onMsgClick, so the
		// listener must tell the cases apart itself.
		if (item.isPendingOrRejected() && mine) {
			holder.setImageResource2(R.id.iv_liked, R.mipmap.icon_modify);
			holder.setImageResource2(R.id.iv_msg, R.mipmap.delete);
			holder.setText(R.id.tv_like, "修改");
			holder.setText(R.id.tv_msg, "删除");
		} else {
			holder.setImageResource2(R.id.iv_liked,
					R.drawable.good_background);
			holder.setImageResource2(R.id.iv_msg, R.mipmap.icon_msg);

			// A zero count shows the word label instead of the number.
			if (item.getGoodAmount() != 0) {
				holder.setText(R.id.tv_like, item.getGoodAmount() + "");
			} else {
				holder.setText(R.id.tv_like, "赞");
			}
			if (item.getCommentAmount() != 0) {
				holder.setText(R.id.tv_msg, item.getCommentAmount() + "");
			} else {
				holder.setText(R.id.tv_msg, "评论");
			}
		}
	}

	protected void bindCategory(String categoryName,
			LsBaseRecyclerAdapterHolder holder,
			HotLineList.HotLineItem item, int position, boolean isScrolling) {
		// The category view must be a FancyButton in the layout, or this cast fails.
		FancyButton view = (FancyButton) holder.getView(R.id.fb_category_name);
		view.setText(categoryName);
		// Visible only when there is a label, the list is not the user's own, and showCategory is
		// true.
		holder.getView(R.id.ll_category_name).setVisibility(
				!StringUtils.isEmpty(categoryName) && !mine && showCategory ? View.VISIBLE : View.GONE);
	}

	protected void bindReward(LsBaseRecyclerAdapterHolder holder,
			HotLineList.HotLineItem item, int position, boolean isScrolling) {
		// For the author's published posts, a nonzero reward is shown with its tip and icon and a
		// zero reward hides the area. In every other case the area shows the item's status text
		// without the tip or icon.
		if (!item.isPendingOrRejected() && mine) {
			if (item.getReward() != 0) {
				holder.getView(R.id.ll_reward).setVisibility(View.VISIBLE);
				holder.getView(R.id.tv_reward_tip).setVisibility(View.VISIBLE);
				holder.setText(R.id.tv_reward,
						item.getReward() + "");
				holder.getView(R.id.iv_reward)
						.setVisibility(View.VISIBLE);
			} else {
				holder.getView(R.id.ll_reward).setVisibility(View.GONE);
			}
		} else {
			holder.getView(R.id.ll_reward).setVisibility(View.VISIBLE);
			holder.getView(R.id.tv_reward_tip).setVisibility(View.GONE);
			holder.getView(R.id.iv_reward).setVisibility(View.GONE);
			holder.setText(R.id.tv_reward,
					item.getStatusText());
		}
	}

	protected void bindMedia(LsBaseRecyclerAdapterHolder holder,
			final HotLineList.HotLineItem item, int position, boolean isScrolling) {

		// Three layouts: a playable video with no pictures gets a large frame; a playable video
		// with pictures gets the picture grid plus a video entry; anything else shows pictures
		// only.
		if (item.getShortVideo().isPlayable()) {
			if (item.getPics().isEmpty()) {
				holder.getView(R.id.multi_pic).setVisibility(View.GONE);
				holder.setImageUrl(R.id.iv_video,
						URLs.getThumbUrl(item.getShortVideo().getVideoPic(), videoSize,
								90, 2));
				holder.setText(R.id.tv_duration, item.getShortVideo().getDurationText()
						+ "");
				// The frame and the image are both sized from videoSize, converted from dp to
				// pixels.
				holder.getView(R.id.fl_video).getLayoutParams().height = DensityUtils
						.dip2px(AppContext.getInstance(), videoSize[1]);
				holder.getView(R.id.iv_video).getLayoutParams().height = DensityUtils
						.dip2px(AppContext.getInstance(), videoSize[1]);
				holder.getView(R.id.fl_video).getLayoutParams().width = DensityUtils
						.dip2px(AppContext.getInstance(), videoSize[0]);
				holder.getView(R.id.iv_video).getLayoutParams().width = DensityUtils
						.dip2px(AppContext.getInstance(), videoSize[0]);
				holder.getView(R.id.fl_video).setVisibility(View.VISIBLE);
				holder.getView(R.id.ll_video).setVisibility(View.GONE);
				holder.getView(R.id.fl_video).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (listener != null) {
									listener.onMediaClick(item);
								}
							}
						});
			} else {
				holder.getView(R.id.multi_pic).setVisibility(View.VISIBLE);
				holder.getView(R.id.fl_video).setVisibility(View.GONE);
				holder.getView(R.id.ll_video).setVisibility(View.VISIBLE);
				holder.getView(R.id.ll_video).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (listener != null) {
									listener.onMediaClick(item);
								}
							}
						});
				// Pictures are drawn with the watermark flag set to true.
				holder.setImagesWithWaterMark(
						R.id.multi_pic,
						item.getPics(), true);
			}
		} else {
			holder.getView(R.id.multi_pic).setVisibility(View.VISIBLE);
			holder.getView(R.id.fl_video).setVisibility(View.GONE);
			holder.getView(R.id.ll_video).setVisibility(View.GONE);
			holder.setImagesWithWaterMark(
					R.id.multi_pic,
					item.getPics(), true);
		}
	}

	/**
	 * Every row uses one layout, so the adapter has a single view type.
	 */
	@Override
	public int getLayoutId(int position) {
		return R.layout.item_hotline;
	}

	/**
	 * Callbacks for the clickable parts of a hotline row.
	 */
	public interface OnHotlineClickListener {
		void onRelatedClick(HotLineList.HotLineItem item);

		void onAvatarClick(HotLineList.HotLineItem item);

		void onMediaClick(HotLineList.HotLineItem item);

		void onMsgClick(HotLineList.HotLineItem item);

		void onLikeClick(HotLineList.HotLineItem item, int position);
	}
}
