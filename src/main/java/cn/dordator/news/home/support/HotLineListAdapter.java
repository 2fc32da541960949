/*
 * Binds hotline posts into a RecyclerView row layout, splitting the work into category, action
 * bar, reward and media steps that bindHotLine runs in a fixed order for every row. Because rows
 * are recycled, the steps set view visibility on every bind rather than relying on the previous
 * state. All clicks are routed to one OnHotlineClickListener, and in editable mode the like and
 * comment slots are relabelled as modify and delete while still calling onLikeClick and
 * onMsgClick. Image sizes are computed once per adapter from the screen width.
 */
package cn.dordator.news.home.support;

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

public class HotLineListAdapter extends LsBaseRecyclerViewAdapter<HotLineList.HotLineItem> {
    /**
     * Width and height passed to URLs.getThumbUrl for avatar thumbnails.
     */
    private float[] avatarSize = {40, 40};
    /**
     * Width and height in dp of a full-width media image, set by initImageSizes.
     */
    private float[] imageSize;
    /**
     * When true, category labels are hidden and pending or rejected posts show modify and delete
     * actions.
     */
    private boolean editable = false;
    private OnHotlineClickListener listener;
    /**
     * Read by bindCategory; false hides the category label on every row.
     */
    private boolean showCategory = true;

    public boolean getShowCategory() {
        return showCategory;
    }

    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

    public interface OnHotlineClickListener {
        void onMediaClick(HotLineList.HotLineItem item);

        void onLikeClick(HotLineList.HotLineItem item, int position);

        void onMsgClick(HotLineList.HotLineItem item);

        void onRelatedClick(HotLineList.HotLineItem item);

        void onAvatarClick(HotLineList.HotLineItem item);
    }

    public HotLineListAdapter(RecyclerView recyclerView, Collection<HotLineList.HotLineItem> datas, OnHotlineClickListener listener) {
        super(recyclerView, datas);
        // Non-editable by default; both constructors compute image sizes the same way.
        this.editable = false;
        this.listener = listener;
        initImageSizes();
    }

    public HotLineListAdapter(RecyclerView recyclerView, Collection<HotLineList.HotLineItem> datas, boolean editable, OnHotlineClickListener listener) {
        super(recyclerView, datas);
        this.editable = editable;
        this.listener = listener;
        initImageSizes();
    }

    private void initImageSizes() {
        int screenWidth = DensityUtils.getScreenW(AppContext.getInstance());
        // Screen width minus 12 dp on each side, converted back to dp. On a 1080 px screen at
        // density 3, 1080 - 72 = 1008 px gives 336 dp, and the height 336 * 400 / 710 = 189 dp
        // keeps a 710:400 ratio.
        int maxWidth = DensityUtils.px2dip(AppContext.getInstance(), screenWidth - 2 * DensityUtils.dip2px(AppContext.getInstance(), 12));
        int maxHeight = maxWidth * 400 / 710;
        imageSize = new float[]{maxWidth, maxHeight};
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, HotLineList.HotLineItem item, int position, boolean isScrolling) {

        bindHotLine(holder, item, position, isScrolling);
    }


    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_hotline;
    }

    public void bindHotLine(LsBaseRecyclerAdapterHolder holder, final HotLineList.HotLineItem item, final int position, final boolean isScrolling) {
        // Hidden on every bind because only trail items with adopted news show it again below.
        holder.getView(R.id.ll_related_news).setVisibility(View.GONE);
        holder.setText(R.id.tv_nickname, item.getNickname());
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash("" + item.getTime()));
        holder.setText(R.id.tv_content, InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getText()));
        /**
         *  加载头像
         */
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(item.getAvatar(), avatarSize, 90f, 2));
        // Nickname and avatar both report onAvatarClick.
        holder.getView(R.id.tv_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarClick(item);
            }
        });
        holder.getView(R.id.iv_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarClick(item);
            }
        });

        /**
         * 加载分类信息
         */
        String category = "";
        // Category names match case-insensitively; any other value leaves the label empty, which
        // bindCategory hides.
        if ("trail".equalsIgnoreCase(item.getCategory())) {
            category = "爆料";
            if (item.hasAdoptNews()) {
                holder.getView(R.id.ll_related_news).setVisibility(View.VISIBLE);
                holder.getView(R.id.ll_related_news).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRelatedClick(item);
                        }
                    }
                });
            }
        } else if ("subject".equalsIgnoreCase(item.getCategory())) {
            category = "话题";
            holder.getView(R.id.ll_reward).setVisibility(View.GONE);
        }
        // Empty addresses show a fixed "location not public" text.
        if (StringUtils.isEmpty(item.getAddress()))
            holder.setText(R.id.tv_location, "位置信息未公开");
        else
            holder.setText(R.id.tv_location, item.getAddress());

        // Each step sets its own views; bindMedia runs last.
        bindCategory(category, holder, item, position, isScrolling);
        bindActionBar(holder, item, position, isScrolling);

        bindReward(holder, item, position, isScrolling);
        bindMedia(holder, item, position, isScrolling);
    }

    protected void bindReward(LsBaseRecyclerAdapterHolder holder, final HotLineList.HotLineItem item, int position, boolean isScrolling) {
        // Any non-zero reward shows the amount, tip and icon; zero hides the whole block.
        if (item.getReward() != 0) {
            holder.getView(R.id.ll_reward).setVisibility(View.VISIBLE);
            holder.getView(R.id.tv_reward_tip).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_reward, "" + item.getReward());
            holder.getView(R.id.iv_reward).setVisibility(View.VISIBLE);
        } else
            holder.getView(R.id.ll_reward).setVisibility(View.GONE);
    }


    protected void bindCategory(String category, LsBaseRecyclerAdapterHolder holder, final HotLineList.HotLineItem item, int position, boolean isScrolling) {
        ((FancyButton) (holder.getView(R.id.fb_category_name))).setText(category);
        // Hidden when the category is empty, in editable mode, or when showCategory is off.
        holder.getView(R.id.ll_category_name).setVisibility(StringUtils.isEmpty(category) || editable || !showCategory ? View.GONE : View.VISIBLE);
    }

    protected void bindMedia(LsBaseRecyclerAdapterHolder holder, final HotLineList.HotLineItem item, int position, boolean isScrolling) {
        // Three layouts: a playable video without pictures shows one full-width cover sized from
        // imageSize; a video with pictures shows the picture grid plus a small video entry;
        // without a playable video only pictures show. Each branch sets multi_pic, fl_video and
        // ll_video, so recycled rows carry no stale state.
        if (item.getShortVideo().isPlayable()) {
            if (item.getPics().isEmpty()) {
                holder.getView(R.id.multi_pic).setVisibility(View.GONE);
                holder.setImageUrl(R.id.iv_video, URLs.getThumbUrl(item.getShortVideo().getVideoPic(), imageSize, 90f, 2));
                holder.setText(R.id.tv_duration, "" + item.getShortVideo().getDurationText());
                // imageSize is in dp, so it is converted to px for the layout params of both the
                // frame and the cover.
                holder.getView(R.id.fl_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), imageSize[1]);
                holder.getView(R.id.iv_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), imageSize[1]);
                holder.getView(R.id.fl_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), imageSize[0]);
                holder.getView(R.id.iv_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), imageSize[0]);
                holder.getView(R.id.fl_video).setVisibility(View.VISIBLE);
                holder.getView(R.id.ll_video).setVisibility(View.GONE);
                holder.getView(R.id.fl_video).setOnClickListener(new View.OnClickListener() {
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
                holder.getView(R.id.ll_video).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMediaClick(item);
                        }
                    }
                });

                holder.setImagesWithWaterMark(R.id.multi_pic, item.getPics(), true);
            }
        } else {
            holder.getView(R.id.multi_pic).setVisibility(View.VISIBLE);
            holder.getView(R.id.fl_video).setVisibility(View.GONE);
            holder.getView(R.id.ll_video).setVisibility(View.GONE);
            holder.setImagesWithWaterMark(R.id.multi_pic, item.getPics(), true);
        }
    }

    protected void bindActionBar(LsBaseRecyclerAdapterHolder holder, final HotLineList.HotLineItem item, final int position, boolean isScrolling) {
        holder.getView(R.id.trail_quickbar).setVisibility(View.VISIBLE);
        holder.getView(R.id.ll_like).setVisibility(View.GONE);
        // The like action is bound on ll_liked while ll_like stays hidden; both handlers check the
        // listener for null.
        holder.getView(R.id.ll_liked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLikeClick(item, position);
                }
            }
        });
        holder.getView(R.id.ll_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMsgClick(item);
                }
            }
        });
        // The like icon's enabled state follows whether the item id is in AppContext's read ids,
        // and it is set on every bind.
        if (AppContext.getInstance().getReadIds().contains(item.getId())) {
            holder.getView(R.id.iv_liked).setEnabled(true);
        } else {
            holder.getView(R.id.iv_liked).setEnabled(false);
        }
        // Only editable lists with pending or rejected posts swap in modify and delete; the same
        // click handlers above still fire, so the listener must tell the two modes apart.
        if (item.isPendingOrRejected() && editable) {
            holder.setImageResource2(R.id.iv_liked, R.mipmap.icon_modify);
            holder.setImageResource2(R.id.iv_msg, R.mipmap.delete);
            holder.setText(R.id.tv_like, "修改");
            holder.setText(R.id.tv_msg, "删除");
        } else {
            holder.setImageResource2(R.id.iv_liked, R.drawable.good_background);
            holder.setImageResource2(R.id.iv_msg, R.mipmap.icon_msg);
            // A zero count shows the word label ("like", "comment") instead of a number.
            if (item.getGoodAmount() != 0)
                holder.setText(R.id.tv_like, "" + item.getGoodAmount());
            else
                holder.setText(R.id.tv_like, "赞");
            if (item.getCommentAmount() != 0)
                holder.setText(R.id.tv_msg, "" + item.getCommentAmount());
            else
                holder.setText(R.id.tv_msg, "评论");
        }
    }

}
