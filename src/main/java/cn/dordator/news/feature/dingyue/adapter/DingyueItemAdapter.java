/*
 * Renders news items in a ListView through KJAdapter, picking which image, title and meta views
 * each row shows from the item's style and type strings. The constructor derives thumbnail sizes
 * in dp from the screen width once. Each bind runs setImage, setMetaInfo and setTitleStyle in
 * turn, and each of them resets the visibility of every view it manages, so recycled rows carry
 * nothing over. addItems filters an incoming batch before appending it. Row taps go to the
 * OnDingyueClickListener set through setClickListener.
 */
package cn.dordator.news.feature.dingyue.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;

import java.util.Collection;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.AdapterHolder;
import org.kymjs.kjframe.widget.KJAdapter;

public class DingyueItemAdapter extends KJAdapter<NewsItem> {

    /**
     * 普通图文样式
     */
    private static final String TYPE_NORMAL = "normal";
    /**
     * 广告图文样式
     */
    private static final String TYPE_AD = "ad";
    /**
     * 无图图文样式
     */
    private static final String TYPE_NO_PIC = "no_pic";
    /**
     * 右侧新闻模式
     */
    private static final String TYPE_SINGLE_RIGHT = "single_right";
    /**
     * 三图模式
     */
    private static final String TYPE_MULTI = "multi";
    /**
     * 大图模式
     */
    private static final String TYPE_SINGLE_FILL = "single_fill";
    /**
     * 专题新闻
     */
    private static final String TYPE_SPECIAL = "special";
    /**
     * 美图新闻
     */
    private static final String TYPE_IMAGES = "images";
    /**
     * 视频
     */
    private static final String TYPE_VIDEO = "video";
    /**
     * 投票
     */
    private static final String TYPE_VOTE = "vote";

    public DingyueItemAdapter(AbsListView $listView,
                              Collection<NewsItem> $dataList, int layoutId) {
        super($listView, $dataList, layoutId);
        //计算多图片 宽度
        int total_width = DensityUtils.getScreenW(AppContext.getInstance());
        int margin_left = DensityUtils.dip2px(AppContext.getInstance(), 5);
        int margin_right = DensityUtils.dip2px(AppContext.getInstance(), 12);
        int total = 3;
        int multiImageWidth = DensityUtils.px2dip(AppContext.getInstance(),
                (total_width - ((margin_left + margin_right) * 2)) / total);

        // For the same screen, 1080 - 36 * 2 = 1008 px, which is 336 dp, so the height is 336 *
        // 175 / 710 = 82 after truncation. The division is done on ints before the result is
        // stored as a float.
        int single_fill_image_width = DensityUtils.px2dip(
                AppContext.getInstance(),
                total_width - DensityUtils.dip2px(AppContext.getInstance(), 12) * 2);
        multiImageSize = new float[]{multiImageWidth,
                multiImageWidth * 175 / 230};
        singleFillImageSize = new float[]{single_fill_image_width,
                single_fill_image_width * 175 / 710};
    }

    /**
     * A linear scan by id. A null entity or an id of 0 never matches anything. datas is cast to
     * List, so it must be a List.
     */
    protected boolean containsEntity(Collection<NewsItem> datas, Entity entity) {
        boolean containFlag;
        int size = datas.size();
        if (entity != null
                && (containFlag = (entity.getId() != 0))) {
            for (int i = 0; i < size; i++) {
                Entity entity2 = (Entity) ((List<?>) datas).get(i);
                if (containFlag && entity.getId() == entity2.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addItems(List<NewsItem> items) {
        // Only mDatas is checked for duplicates, so two items with the same id in one batch are
        // both kept.
        for (int i = 0; i < items.size(); i++) {
            // An item is dropped when its id is already listed. It is also dropped when
            // StringUtils.isEmpty is false for its link type and that type is not "url", ignoring case.
            if (containsEntity(mDatas, items.get(i)) || !StringUtils.isEmpty(items.get(i).getLinkType()) && !"url".equalsIgnoreCase(items.get(i).getLinkType())) {
                // The filtering removes entries from the caller's own list. The index is stepped
                // back so the element that shifts into slot i is checked too; for example, with
                // [A, dup, dup, B] both duplicates are removed and A and B remain.
                items.remove(i);
                i--;
            }
        }
        mDatas.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Fixed thumbnail size for right-hand images, in the same units as the computed sizes below.
     */
    private float[] rightImageSize = new float[]{100, 75};
    private float[] multiImageSize;
    private float[] singleFillImageSize;

    @Override
    public void convert(final AdapterHolder helper, final NewsItem item) {
        // Images are set before text, so the title style applies after image views have been shown
        // or hidden for the item's style.
        setImage(helper, item);
        setMetaInfo(helper, item);
        setTitleStyle(helper, item);
    }

    private void setTitleStyle(AdapterHolder helper, NewsItem item) {
        // Both title views are hidden first. single_right and no_pic use tv_title, multi and
        // single_fill use tv_title_top, and any other style ends with no title shown.
        helper.getView(R.id.tv_title).setVisibility(View.GONE);
        helper.getView(R.id.tv_title_top).setVisibility(View.GONE);
        if (TYPE_SINGLE_RIGHT.equalsIgnoreCase(item.getStyle())) {
            helper.setText(R.id.tv_title, item.getTitle());
            helper.getView(R.id.tv_title).setVisibility(View.VISIBLE);
        } else if (TYPE_NO_PIC.equalsIgnoreCase(item.getStyle())) {
            helper.setText(R.id.tv_title, item.getTitle());
            helper.getView(R.id.tv_title).setVisibility(View.VISIBLE);
        } else if (TYPE_MULTI.equalsIgnoreCase(item.getStyle())) {
            helper.setText(R.id.tv_title_top, item.getTitle());
            helper.getView(R.id.tv_title_top).setVisibility(View.VISIBLE);
        } else if (TYPE_SINGLE_FILL.equalsIgnoreCase(item.getStyle())) {
            helper.setText(R.id.tv_title_top, item.getTitle());
            helper.getView(R.id.tv_title_top).setVisibility(View.VISIBLE);
        }
        // The item counts as marked when getUserLocation contains its id wrapped in underscores;
        // for id 42 that is "_42_". Both title views are recoloured whichever one is visible:
        // color_8 when marked, color_5 otherwise.
        if (!StringUtils.isEmpty(AppContext.getInstance().getUserLocation()) && AppContext.getInstance().getUserLocation().contains("" + String.format("_%s_", item.getId()))) {
            ((TextView) helper.getView(R.id.tv_title)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
            ((TextView) helper.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
        } else {
            ((TextView) helper.getView(R.id.tv_title)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
            ((TextView) helper.getView(R.id.tv_title_top)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
        }
    }

    private void setMetaInfo(AdapterHolder helper, final NewsItem item) {
        if (!StringUtils.isEmpty(item.getSource())) {
            helper.setText(R.id.tv_source_left, item.getSource());
            helper.getView(R.id.tv_source_left).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.tv_source_left).setVisibility(View.GONE);
        }
        // The view count is shown as its label followed by 阅读 (reads).
        helper.setText(R.id.tv_view_count, item.getViewsLabel() + "阅读");
        if (TYPE_AD.equalsIgnoreCase(item.getType())) {
            helper.getView(R.id.tv_comment_count).setVisibility(View.GONE);
            helper.getView(R.id.tv_view_count).setVisibility(View.GONE);
        } else {
            // The comment text is set here, but the comment view's final visibility is decided
            // below.
            helper.setText(R.id.tv_comment_count, "评论" + item.getCommentAmountLabel());
            helper.getView(R.id.tv_view_count).setVisibility(View.VISIBLE);
        }
        // The badge box is shown only when StringUtils.isEmpty is false for the type sign. Video and
        // vote types get their own colours, and all other types share color_2.
        helper.getView(R.id.ll_category_box).setVisibility(StringUtils.isEmpty(item.getTypeSign()) ? View.GONE : View.VISIBLE);
        ((FancyButton) helper.getView(R.id.fb_category_name)).setText(item.getTypeSign());
        if (TYPE_VIDEO.equalsIgnoreCase(item.getType())) {
            ((FancyButton) helper.getView(R.id.fb_category_name)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
            ((FancyButton) helper.getView(R.id.fb_category_name)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
        } else if (TYPE_VOTE.equalsIgnoreCase(item.getType())) {
            ((FancyButton) helper.getView(R.id.fb_category_name)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_12));
            ((FancyButton) helper.getView(R.id.fb_category_name)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_12));
        } else {
            ((FancyButton) helper.getView(R.id.fb_category_name)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_2));
            ((FancyButton) helper.getView(R.id.fb_category_name)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_2));
        }

        // For the images type the count reads as the number followed by 图 (pictures), for example
        // 12图; for every other type it is hidden.
        if (TYPE_IMAGES.equalsIgnoreCase(item.getType())) {
            helper.setText(R.id.tv_pic_count, item.getPicAmount() + "图");
            helper.getView(R.id.tv_pic_count).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.tv_pic_count).setVisibility(View.GONE);
        }
        // This overrides the visibility set above. The comment count is shown only for non-ad
        // items whose innerNews is 1 and whose comment label is not "0", ignoring case. An inner
        // item whose label is "0" is hidden.
        helper.getView(R.id.tv_comment_count).setVisibility(
                !TYPE_AD.equalsIgnoreCase(item.getType()) && item.getInnerNews() == 1
                        && !item.getCommentAmountLabel().equalsIgnoreCase("0") ? View.VISIBLE : View.GONE);
        helper.getView(R.id.ll_item_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickListener has to be set through setClickListener before rows can be tapped,
                // since it is called without a check.
                clickListener.onItemClick(item);
            }
        });
    }

    public interface OnDingyueClickListener {
        void onItemClick(NewsItem item);
    }

    private OnDingyueClickListener clickListener;

    public void setClickListener(OnDingyueClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void setImage(AdapterHolder helper, NewsItem item) {
        // Each image style first shows its own container and then hides everything if pics is null
        // or empty. no_pic and unknown styles show no image at all.
        if (TYPE_NO_PIC.equalsIgnoreCase(item.getStyle())) {
            setImageVisibility(helper, View.GONE, View.GONE, View.GONE);
        } else {
            if (TYPE_SINGLE_RIGHT.equalsIgnoreCase(item.getStyle())) {
                setImageVisibility(helper, View.VISIBLE, View.GONE, View.GONE);
                if (item.getPics() == null || item.getPics().isEmpty()) {
                    setImageVisibility(helper, View.GONE, View.GONE, View.GONE);
                } else {
                    ImageLoaderUtil.displayImage(URLs.getThumbUrl(item.getPics().get(0), rightImageSize), (ImageView) helper.getView(R.id.iv_right));
                }
            } else if (TYPE_MULTI.equalsIgnoreCase(item.getStyle())) {
                setImageVisibility(helper, View.GONE, View.VISIBLE, View.GONE);
                if (item.getPics() == null || item.getPics().isEmpty()) {
                    setImageVisibility(helper, View.GONE, View.GONE, View.GONE);
                } else {
                    // Each of the three slots is shown only when that many pictures exist; with 2
                    // pictures, slots 1 and 2 show and slot 3 is hidden. Pictures past the third
                    // are ignored.
                    helper.getView(R.id.iv_multi_1).setVisibility(item.getPics().size() >= 1 ? View.VISIBLE : View.GONE);
                    helper.getView(R.id.iv_multi_2).setVisibility(item.getPics().size() >= 2 ? View.VISIBLE : View.GONE);
                    helper.getView(R.id.iv_multi_3).setVisibility(item.getPics().size() >= 3 ? View.VISIBLE : View.GONE);
                    if (item.getPics().size() >= 1)
                        ImageLoaderUtil.displayImage(URLs.getThumbUrl(item.getPics().get(0), multiImageSize), (ImageView) helper.getView(R.id.iv_multi_1));
                    if (item.getPics().size() >= 2)
                        ImageLoaderUtil.displayImage(URLs.getThumbUrl(item.getPics().get(1), multiImageSize), (ImageView) helper.getView(R.id.iv_multi_2));
                    if (item.getPics().size() >= 3)
                        ImageLoaderUtil.displayImage(URLs.getThumbUrl(item.getPics().get(2), multiImageSize), (ImageView) helper.getView(R.id.iv_multi_3));
                }

            } else if (TYPE_SINGLE_FILL.equalsIgnoreCase(item.getStyle())) {
                setImageVisibility(helper, View.GONE, View.GONE, View.VISIBLE);
                if (item.getPics() == null || item.getPics().isEmpty()) {
                    setImageVisibility(helper, View.GONE, View.GONE, View.GONE);
                } else {
                    // After the image is loaded, the view is resized to singleFillImageSize
                    // converted from dp to px. The cast requires the view's parent to be a
                    // LinearLayout.
                    ImageLoaderUtil.displayImage(URLs.getThumbUrl(item.getPics().get(0), singleFillImageSize,3), (ImageView) helper.getView(R.id.iv_single_fill));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) helper.getView(R.id.iv_single_fill).getLayoutParams();
                    layoutParams.width = DensityUtils.dip2px(AppContext.getInstance(), singleFillImageSize[0]);
                    layoutParams.height = DensityUtils.dip2px(AppContext.getInstance(), singleFillImageSize[1]);
                    helper.getView(R.id.iv_single_fill).setLayoutParams(layoutParams);
                }
            } else {
                setImageVisibility(helper, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    /**
     * The same three-way toggle, for a LsBaseRecyclerAdapterHolder: arguments are in the order
     * right image, multi-image row, full-width image.
     */
    private void setImageVisibility(LsBaseRecyclerAdapterHolder helper, int iv_right, int ll_multi_img, int iv_single_fill) {
        helper.getView(R.id.iv_right).setVisibility(iv_right);
        helper.getView(R.id.ll_multi_img).setVisibility(ll_multi_img);
        helper.getView(R.id.iv_single_fill).setVisibility(iv_single_fill);

    }

    /**
     * The AdapterHolder overload that setImage uses.
     */
    private void setImageVisibility(AdapterHolder helper, int iv_right, int ll_multi_img, int iv_single_fill) {
        helper.getView(R.id.iv_right).setVisibility(iv_right);
        helper.getView(R.id.ll_multi_img).setVisibility(ll_multi_img);
        helper.getView(R.id.iv_single_fill).setVisibility(iv_single_fill);

    }
}
