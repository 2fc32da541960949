/*
 * Renders the in-site news feed in a RecyclerView with two row layouts: items whose getType() is
 * "video" (in any case) get a video row, and all others get a news row. The constructor turns the
 * screen width into {width, height} sizes in dip, one per picture style. Binding converts those
 * sizes back to pixels for layout params and passes them to URLs.getThumbUrl. convert sends video
 * rows to the thumbnail and stats binders, and other rows to the image, stats and title binders.
 * Many views have their visibility set on every bind, shown as well as hidden, because holders are
 * reused across rows.
 */
package cn.dordator.news.feature.news.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.StringUtils;

/**********************************************************
 *
 * Description： 新闻站内展示列表
 *
 **********************************************************
 */
public class NewsListAdapter extends LsBaseRecyclerViewAdapter<NewsItem> {

    /**
     * Values compared case-insensitively with NewsItem.getType(). adType is public so that
     * NewsVideoListAdapter can apply the same ad rule.
     */
    private static final String videoType = "video";
    public static final String adType = "ad";

    private static final String hotNewsType = "hot_news";

    private static final String normalType = "normal";
    private static final String imagesType = "images";
    private static final String specialType = "special";
    private static final String voteType = "vote";

    /**
     * Values compared case-insensitively with NewsItem.getStyle() to pick the picture arrangement
     * and the title view. On news rows, a style matching none of them gets no picture and no
     * visible title.
     */
    private static final String noPicType = "no_pic";
    private static final String singleRightType = "single_right";
    private static final String multiType = "multi";
    private static final String singleFillType = "single_fill";
    /**
     * Picture sizes as {width, height} in dip, fixed once per adapter in the constructor. The
     * single-right size is a constant 100 by 75, while the others follow the screen width.
     */
    private float[] singleRightSize;
    private float[] multiSize;
    private float[] videoSize;
    private float[] singleFillSize;


    public NewsListAdapter(RecyclerView rv, Collection<NewsItem> arrays) {
        super(rv, arrays);
        singleRightSize = new float[]{100, 75};
        // Screen width in pixels. Each derived width below is worked out in pixels and converted
        // to dip once.
        int parencentWidth = DensityUtils.getScreenW(AppContext.getInstance());
        // 宽度先换算，高度按换算后的宽度等比计算
        int multiImgWidth = DensityUtils.px2dip(AppContext.getInstance(), (parencentWidth - 2 * (DensityUtils.dip2px(AppContext.getInstance(), 12) + DensityUtils.dip2px(AppContext.getInstance(), 5))) / 3);
        // Three thumbnails share the width left after subtracting twice (12 dip + 5 dip), and the
        // height keeps a 230:175 ratio. For example, 100 dip wide gives 17500 / 230 = 76 dip after
        // integer truncation.
        int multiImgHeight = multiImgWidth * 175 / 230;
        multiSize = new float[]{multiImgWidth, multiImgHeight};

        int singleImgWidth = DensityUtils.px2dip(AppContext.getInstance(), parencentWidth - 2 * DensityUtils.dip2px(AppContext.getInstance(), 12));
        // Banner picture: screen width minus twice 12 dip, at 640:200. For example, 320 dip wide
        // gives 100 dip.
        int singleImgHeight = singleImgWidth * 200 / 640;
        singleFillSize = new float[]{singleImgWidth, singleImgHeight};

        int videoWidth = DensityUtils.px2dip(AppContext.getInstance(), parencentWidth - 2 * (DensityUtils.dip2px(AppContext.getInstance(), 12)));
        // Same width as the banner but at 710:400. For example, 355 dip wide gives 200 dip.
        int videoHeight = videoWidth * 400 / 710;
        videoSize = new float[]{videoWidth, videoHeight};
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final NewsItem newsItem,
                        int position, boolean isScrolling) {
        // The type is read from getItems() at position rather than from newsItem, and getType()
        // must not be null or this throws. The same test in getItemViewType chose the layout this
        // holder was inflated from, so the two checks have to agree.
        if (getItems().get(position).getType().equalsIgnoreCase(videoType)) {
            bindVideoThumb(holder, newsItem, position, isScrolling);
            bindVideoStats(holder, newsItem, position, isScrolling);
        } else {
            bindImages(holder, newsItem, position, isScrolling);
            bindNewsStats(holder, newsItem, position, isScrolling);
            bindTitle(holder, newsItem);
        }
    }

    private void bindVideoThumb(LsBaseRecyclerAdapterHolder holder, NewsItem newsItem, int position, boolean isScrolling) {
        holder.setText(R.id.tv_title_top, newsItem.getTitle());
        if (newsItem.getPics() != null && !newsItem.getPics().isEmpty()) {
            // Only the first picture is used as the thumbnail.
            holder.setImageUrl(R.id.iv_video, URLs.getThumbUrl(newsItem.getPics().get(0), videoSize, 90, 2));
        } else {
            // An empty URL is set rather than skipping the call, so the reused holder is not left
            // with the previous row's URL.
            holder.setImageUrl(R.id.iv_video, "");
        }
        // Frame and image are both sized on every bind from videoSize converted back to pixels,
        // changing the layout params in place.
        holder.getView(R.id.fl_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), videoSize[1]);
        holder.getView(R.id.iv_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), videoSize[1]);
        holder.getView(R.id.fl_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), videoSize[0]);
        holder.getView(R.id.iv_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), videoSize[0]);

        // The title turns color_8 when the string from getUserLocation() contains the item id
        // between underscores (for example, id 42 matches "_42_"), and color_5 otherwise. An empty
        // string gives color_5.
        if (!StringUtils.isEmpty(AppContext.getInstance().getUserLocation()) && AppContext.getInstance().getUserLocation().contains(("" + String.format("_%s_", newsItem.getId())))) {
            ((TextView) holder.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
        } else {
            ((TextView) holder.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
        }
    }

    /**
     * single_right and no_pic put the title in tv_title, and multi and single_fill put it in
     * tv_title_top. Both are hidden first, so a reused holder never shows two titles and any other
     * style shows none.
     */
    private void bindTitle(LsBaseRecyclerAdapterHolder holder, NewsItem newsItem) {
        holder.getView(R.id.tv_title).setVisibility(View.GONE);
        holder.getView(R.id.tv_title_top).setVisibility(View.GONE);
        if (singleRightType.equalsIgnoreCase(newsItem.getStyle())) {
            holder.setText(R.id.tv_title, newsItem.getTitle());
            holder.getView(R.id.tv_title).setVisibility(View.VISIBLE);
        } else if (noPicType.equalsIgnoreCase(newsItem.getStyle())) {
            holder.setText(R.id.tv_title, newsItem.getTitle());
            holder.getView(R.id.tv_title).setVisibility(View.VISIBLE);
        } else if (multiType.equalsIgnoreCase(newsItem.getStyle())) {
            holder.setText(R.id.tv_title_top, newsItem.getTitle());
            holder.getView(R.id.tv_title_top).setVisibility(View.VISIBLE);
        } else if (singleFillType.equalsIgnoreCase(newsItem.getStyle())) {
            holder.setText(R.id.tv_title_top, newsItem.getTitle());
            holder.getView(R.id.tv_title_top).setVisibility(View.VISIBLE);
        }
        // Same getUserLocation() id test as in bindVideoThumb. Here it colors both title views and
        // the source label, whether they are visible or not.
        if (!StringUtils.isEmpty(AppContext.getInstance().getUserLocation()) && AppContext.getInstance().getUserLocation().contains(("" + String.format("_%s_", newsItem.getId())))) {
            ((TextView) holder.getView(R.id.tv_title)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
            ((TextView) holder.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
            ((TextView) holder.getView(R.id.tv_source_left)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
        } else {
            ((TextView) holder.getView(R.id.tv_title)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
            ((TextView) holder.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
            ((TextView) holder.getView(R.id.tv_source_left)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
        }
    }

    /**
     * Fills the source, play count and comment count for video rows. The category box is hidden on
     * every call.
     */
    private void bindVideoStats(LsBaseRecyclerAdapterHolder holder, NewsItem newsItem, int position, boolean isScrolling) {
        if (!StringUtils.isEmpty(newsItem.getSource())) {
            holder.setText(R.id.tv_source_left, newsItem.getSource());
            holder.getView(R.id.tv_source_left).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.tv_source_left).setVisibility(View.GONE);
        }
        holder.setText(R.id.tv_view_count, newsItem.getViewsLabel() + "次播放");
        // Ads lose both counts. The comment count's visibility is decided again below under the
        // same ad rule.
        if (adType.equalsIgnoreCase(newsItem.getType())) {
            holder.getView(R.id.tv_comment_count).setVisibility(View.GONE);
            holder.getView(R.id.tv_view_count).setVisibility(View.GONE);
        } else {
            holder.setText(R.id.tv_comment_count, "评论" + newsItem.getCommentAmountLabel());
        }
        holder.getView(R.id.ll_category_box).setVisibility(View.GONE);
        // The comment count shows only for non-ads when the label is not "0" and getInnerNews()
        // is 1. getCommentAmountLabel() must not be null here.
        holder.getView(R.id.tv_comment_count).setVisibility(
                !adType.equalsIgnoreCase(newsItem.getType())
                        && !newsItem.getCommentAmountLabel().equalsIgnoreCase("0") && newsItem.getInnerNews() == 1
                        ? View.VISIBLE : View.GONE);
        //谨防混入进来了，就把相关的元素隐藏
        if (hotNewsType.equalsIgnoreCase(newsItem.getType())) {
            // hot_news rows also lose the category button and the view count.
            holder.getView(R.id.fb_category_name).setVisibility(View.GONE);
            holder.getView(R.id.tv_view_count).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the source, read count, category tag and picture count for news rows. The view count
     * and category button are made visible first, so a reused holder recovers from an earlier ad
     * or hot_news row. The type checks that follow may hide them again.
     */
    private void bindNewsStats(LsBaseRecyclerAdapterHolder holder, NewsItem newsItem, int position, boolean isScrolling) {
        if (!StringUtils.isEmpty(newsItem.getSource())) {
            holder.setText(R.id.tv_source_left, newsItem.getSource());
            holder.getView(R.id.tv_source_left).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.tv_source_left).setVisibility(View.GONE);
        }
        holder.setText(R.id.tv_view_count, newsItem.getViewsLabel() + "阅读");
        holder.getView(R.id.tv_view_count).setVisibility(View.VISIBLE);
        holder.getView(R.id.fb_category_name).setVisibility(View.VISIBLE);
        if (adType.equalsIgnoreCase(newsItem.getType())) {
            holder.getView(R.id.tv_comment_count).setVisibility(View.GONE);
            holder.getView(R.id.tv_view_count).setVisibility(View.GONE);
        } else {
            holder.setText(R.id.tv_comment_count, "评论" + newsItem.getCommentAmountLabel());
        }
        // The category box shows only when getTypeSign() is non-empty. The button text is set even
        // when the box is hidden.
        holder.getView(R.id.ll_category_box).setVisibility(StringUtils.isEmpty(newsItem.getTypeSign()) ? View.GONE : View.VISIBLE);
        ((FancyButton) holder.getView(R.id.fb_category_name)).setText(newsItem.getTypeSign());
        // Tag border and text share one color chosen by type: video uses color_1, vote uses
        // color_12, and every other type uses color_2.
        if (videoType.equalsIgnoreCase(newsItem.getType())) {
            ((FancyButton) holder.getView(R.id.fb_category_name)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
            ((FancyButton) holder.getView(R.id.fb_category_name)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
        } else if (voteType.equalsIgnoreCase(newsItem.getType())) {
            ((FancyButton) holder.getView(R.id.fb_category_name)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_12));
            ((FancyButton) holder.getView(R.id.fb_category_name)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_12));
        } else {
            ((FancyButton) holder.getView(R.id.fb_category_name)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_2));
            ((FancyButton) holder.getView(R.id.fb_category_name)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_2));
        }
        // Only the images type shows a picture count; for example, getPicAmount() of 5 shows "5图".
        if (imagesType.equalsIgnoreCase(newsItem.getType())) {
            holder.setText(R.id.tv_pic_count, newsItem.getPicAmount() + "图");
            holder.getView(R.id.tv_pic_count).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.tv_pic_count).setVisibility(View.GONE);
        }
        // Ads, items whose getInnerNews() is not 1 and a "0" label hide the comment count.
        holder.getView(R.id.tv_comment_count).setVisibility(
                !adType.equalsIgnoreCase(newsItem.getType()) && newsItem.getInnerNews() == 1
                        && !newsItem.getCommentAmountLabel().equalsIgnoreCase("0") ? View.VISIBLE : View.GONE);
        //谨防混入进来了，就把相关的元素隐藏
        if (hotNewsType.equalsIgnoreCase(newsItem.getType())) {
            // Runs after the visibility resets above, so for hot_news rows the hiding wins.
            holder.getView(R.id.fb_category_name).setVisibility(View.GONE);
            holder.getView(R.id.tv_view_count).setVisibility(View.GONE);
        }
    }

    /**
     * Shows one of three picture containers chosen by getStyle() through setImageVisibility. A
     * picture style with no pictures, and any unknown style, hides all three.
     */
    private void bindImages(LsBaseRecyclerAdapterHolder holder, NewsItem newsItem, int position, boolean isScrolling) {
        if (noPicType.equalsIgnoreCase(newsItem.getStyle())) {
            setImageVisibility(holder, View.GONE, View.GONE, View.GONE);
        } else if (singleRightType.equalsIgnoreCase(newsItem.getStyle())) {
            setImageVisibility(holder, View.VISIBLE, View.GONE, View.GONE);
            if (newsItem.getPics() != null && !newsItem.getPics().isEmpty()) {
                holder.setImageUrl(R.id.iv_right, URLs.getThumbUrl(newsItem.getPics().get(0), singleRightSize));
            } else {
                setImageVisibility(holder, View.GONE, View.GONE, View.GONE);
            }
        } else if (multiType.equalsIgnoreCase(newsItem.getStyle())) {
            setImageVisibility(holder, View.GONE, View.VISIBLE, View.GONE);
            // Each of the three slots shows only if that many pictures exist. For example, two
            // pictures show slots 1 and 2 and hide slot 3. Pictures past the third are ignored.
            if (newsItem.getPics() != null && !newsItem.getPics().isEmpty()) {
                ((holder.getView(R.id.iv_multi_1))).setVisibility(newsItem.getPics().size() >= 1 ? View.VISIBLE : View.GONE);
                ((holder.getView(R.id.iv_multi_2))).setVisibility(newsItem.getPics().size() >= 2 ? View.VISIBLE : View.GONE);
                ((holder.getView(R.id.iv_multi_3))).setVisibility(newsItem.getPics().size() >= 3 ? View.VISIBLE : View.GONE);

                if (newsItem.getPics().size() >= 1) {
                    holder.setImageUrl(R.id.iv_multi_1, URLs.getThumbUrl(newsItem.getPics().get(0), multiSize));
                }
                if (newsItem.getPics().size() >= 2) {
                    holder.setImageUrl(R.id.iv_multi_2, URLs.getThumbUrl(newsItem.getPics().get(1), multiSize));
                }
                if (newsItem.getPics().size() >= 3) {
                    holder.setImageUrl(R.id.iv_multi_3, URLs.getThumbUrl(newsItem.getPics().get(2), multiSize));
                }
            } else {
                setImageVisibility(holder, View.GONE, View.GONE, View.GONE);
            }
        } else if (singleFillType.equalsIgnoreCase(newsItem.getStyle())) {
            setImageVisibility(holder, View.GONE, View.GONE, View.VISIBLE);
            if (newsItem.getPics() != null && !newsItem.getPics().isEmpty()) {
                holder.setImageUrl(R.id.iv_single_fill, URLs.getThumbUrl(newsItem.getPics().get(0), singleFillSize));
                // The cast requires iv_single_fill's params to be LinearLayout.LayoutParams, or it
                // throws ClassCastException. Here the changed params are set back with
                // setLayoutParams.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.getView(R.id.iv_single_fill).getLayoutParams();
                layoutParams.width = DensityUtils.dip2px(AppContext.getInstance(), singleFillSize[0]);
                layoutParams.height = DensityUtils.dip2px(AppContext.getInstance(), singleFillSize[1]);
                holder.getView(R.id.iv_single_fill).setLayoutParams(layoutParams);
            } else {
                setImageVisibility(holder, View.GONE, View.GONE, View.GONE);
            }
        } else {
            setImageVisibility(holder, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Sets, in order, the single-right image, the multi-image row and the fill image to the given
     * visibilities.
     */
    private void setImageVisibility(LsBaseRecyclerAdapterHolder holder, int single, int multi, int fill) {
        holder.getView(R.id.iv_right).setVisibility(single);
        holder.getView(R.id.ll_multi_img).setVisibility(multi);
        holder.getView(R.id.iv_single_fill).setVisibility(fill);
    }

    @Override
    public int getLayoutId(int viewType) {
        // View type 1 comes from getItemViewType for video items. Every other value gets the news
        // row.
        if (viewType == 1) {
            return R.layout.item_videos;
        } else {
            return R.layout.item_news;
        }
    }

    @Override
    public int getItemViewType(int positon) {
        // Returns 1 for type video in any case, else 0. getType() must not be null.
        if (getItems().get(positon).getType().equalsIgnoreCase(videoType)) {
            return 1;
        }
        return 0;
    }

}
