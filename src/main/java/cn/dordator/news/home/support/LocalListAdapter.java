/*
 * Binds LocalItem entries into local_item rows, choosing what to show from the item's type string:
 * coupon, shopping, activity or normal. Thumbnail sizes in dp are worked out once in the
 * constructor from the screen width and reused for every image request. convert first resets the
 * optional views through hideAllViews, then the matching type branch re-shows only the views it
 * fills, using helpers for the shared title, category and date-range fields and for the right-hand
 * thumbnail. Titles come in two mutually exclusive forms: a whole-line one, or a half-line one
 * used beside a single right image.
 */
package cn.dordator.news.home.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.local.LocalItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.DensityUtils;

public class LocalListAdapter extends LsBaseRecyclerViewAdapter<LocalItem> {
    /**
     * Fixed width and height in dp for the small right-hand thumbnail.
     */
    private float[] rightImageSize = new float[]{100f, 75f};
    /**
     * Size of one cell in the three-across picture row; set in the constructor.
     */
    private float[] multiImageSize;
    /**
     * Size of the full-width image used by coupon rows; set in the constructor.
     */
    private float[] singleImageSize;

    public LocalListAdapter(RecyclerView view, Collection<LocalItem> datas) {
        super(view, datas);
        //多图的情况下，通常展示3张照片，需要根据屏幕宽度计算一下生成size
        int maxScreenWith = DensityUtils.getScreenW(AppContext.getInstance());
        // Cell width in px is the screen width minus two 12dp and two 5dp margins, split three
        // ways; at density 1 on a 720px screen: (720 - (12 + 5) * 2) / 3 = 686 / 3 = 228 with
        // integer division.
        int imageWith = (maxScreenWith - (DensityUtils.dip2px(AppContext.getInstance(), 12f) + DensityUtils.dip2px(AppContext.getInstance(), 5f)) * 2) / 3;
        int imageWithDp = DensityUtils.px2dip(AppContext.getInstance(), imageWith);
        // Full-width image length is the screen minus two 12dp side margins, converted to dp; at
        // 720px and density 1 that is 696.
        int singleImageLength = DensityUtils.px2dip(AppContext.getInstance(), maxScreenWith - DensityUtils.dip2px(AppContext.getInstance(), 12f) * 2);
        // Heights keep fixed ratios with integer division: 228 * 175 / 230 = 173 for a cell, and
        // 696 * 350 / 710 = 343 for the full-width image.
        multiImageSize = new float[]{imageWithDp, imageWithDp * 175 / 230};
        singleImageSize = new float[]{singleImageLength, singleImageLength * 350 / 710};
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, LocalItem localItem, int i, boolean b) {
        // Rows are recycled, so every optional view is hidden first and each branch re-shows only
        // what it fills.
        hideAllViews(holder);
        if ("coupon".equals(localItem.getType())) {
            bindCommonInfo(holder, localItem);
            // getPics().get(0) is read without a size check, so a coupon item must carry at least
            // one picture.
            holder.setImageUrl(R.id.iv_single_fill, URLs.getThumbUrl(localItem.getPics().get(0), singleImageSize, 3));
            // The dp size is converted to px and written into the layout params so the view
            // matches the requested thumbnail size.
            holder.getView(R.id.iv_single_fill).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), singleImageSize[1]);
            holder.getView(R.id.iv_single_fill).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), singleImageSize[0]);
            holder.getView(R.id.iv_single_fill).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_shop_name, localItem.getShopName());
            holder.getView(R.id.tv_shop_name).setVisibility(View.VISIBLE);
        } else if ("shopping".equals(localItem.getType())) {
            // The discount is shown after the '折扣力度: ' prefix.
            holder.setText(R.id.tv_discount, "折扣力度: " + localItem.getDiscounts());
            holder.getView(R.id.tv_discount).setVisibility(View.VISIBLE);
            bindCommonInfo(holder, localItem);
            bindRightImage(holder, localItem);
        } else if ("activity".equals(localItem.getType())) {
            bindCommonInfo(holder, localItem);
            bindRightImage(holder, localItem);
            // The attention count is followed by '人关注'.
            holder.setText(R.id.attention_count, localItem.getAttentionCount() + "人关注");
            holder.getView(R.id.attention_count).setVisibility(View.VISIBLE);
        } else if ("normal".equals(localItem.getType())) {
            // Normal items pick a layout from the picture count: none gives a whole-line title
            // only, one gives a half-line title beside the right image, and two or more give the
            // three-cell row.
            if (localItem.getPics().size() == 0) {
                setWholeLineTitle(holder, localItem.getTitle());
                holder.getView(R.id.iv_single_fill).setVisibility(View.GONE);
            } else if (localItem.getPics().size() == 1) {
                setHalfLineTitle(holder, localItem.getTitle());
                bindRightImage(holder, localItem);
            } else {
                setWholeLineTitle(holder, localItem.getTitle());
                setImageGroupVisibility(holder, View.GONE, View.VISIBLE, View.GONE);
                if (localItem.getPics() != null && !localItem.getPics().isEmpty()) {
                    // Each cell is visible only when a picture exists for it; pictures after the
                    // third are not shown.
                    holder.getView(R.id.iv_multi_1).setVisibility(localItem.getPics().size() >= 1 ? View.VISIBLE : View.GONE);
                    holder.getView(R.id.iv_multi_2).setVisibility(localItem.getPics().size() >= 2 ? View.VISIBLE : View.GONE);
                    holder.getView(R.id.iv_multi_3).setVisibility(localItem.getPics().size() >= 3 ? View.VISIBLE : View.GONE);

                    if (localItem.getPics().size() >= 1) {
                        holder.setImageUrl(R.id.iv_multi_1, URLs.getThumbUrl(localItem.getPics().get(0), multiImageSize));
                    }
                    if (localItem.getPics().size() >= 2) {
                        holder.setImageUrl(R.id.iv_multi_2, URLs.getThumbUrl(localItem.getPics().get(1), multiImageSize));
                    }
                    if (localItem.getPics().size() >= 3) {
                        holder.setImageUrl(R.id.iv_multi_3, URLs.getThumbUrl(localItem.getPics().get(2), multiImageSize));
                    }
                } else {
                    setImageGroupVisibility(holder, View.GONE, View.GONE, View.GONE);
                }
            }
            // Normal items don't go through bindCommonInfo, so their category label is set here
            // and no date range is shown.
            FancyButton categoryButton = holder.getView(R.id.fb_category_name);
            categoryButton.setText(localItem.getCategoryName());
        }
    }

    /**
     * The arguments are visibility values for iv_right, ll_multi_img and iv_single_fill, in that
     * order.
     */
    private void setImageGroupVisibility(LsBaseRecyclerAdapterHolder holder, int right, int multi, int single) {
        holder.getView(R.id.iv_right).setVisibility(right);
        holder.getView(R.id.ll_multi_img).setVisibility(multi);
        holder.getView(R.id.iv_single_fill).setVisibility(single);
    }

    /**
     * Used by coupon, shopping and activity rows for the whole-line title, the category label and
     * a 'from - to' date range.
     */
    private void bindCommonInfo(LsBaseRecyclerAdapterHolder holder, LocalItem localItem) {
        //展示的时候统一展示title
        setWholeLineTitle(holder, localItem.getTitle());
        FancyButton categoryButton = holder.getView(R.id.fb_category_name);
        categoryButton.setText(localItem.getCategoryName());
        // Each time is turned into a string by concatenation and formatted separately, then the
        // two are joined with ' - '.
        holder.setText(R.id.tv_time, Utils.formatDateSlash(localItem.getFromTime() + "") + " - " + Utils.formatDateSlash(localItem.getToTime() + ""));
        holder.getView(R.id.tv_time).setVisibility(View.VISIBLE);
    }

    /**
     * Loads a URL and shows iv_right only when there is exactly one picture; otherwise iv_right keeps whatever it
     * had.
     */
    private void bindRightImage(LsBaseRecyclerAdapterHolder holder, LocalItem localItem) {
        if (localItem.getPics().size() == 1) {
            holder.setImageUrl(R.id.iv_right, URLs.getThumbUrl(localItem.getPics().get(0), rightImageSize, 90f, 2));
            holder.getView(R.id.iv_right).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Titles and the category button aren't touched here; the type branches set them.
     */
    private void hideAllViews(LsBaseRecyclerAdapterHolder holder) {
        setImageGroupVisibility(holder, View.GONE, View.GONE, View.GONE);
        holder.getView(R.id.tv_shop_name).setVisibility(View.GONE);
        holder.getView(R.id.tv_time).setVisibility(View.GONE);
        holder.getView(R.id.tv_discount).setVisibility(View.GONE);
        holder.getView(R.id.attention_count).setVisibility(View.GONE);
        holder.getView(R.id.tv_summary).setVisibility(View.GONE);
    }

    /**
     * Hides the half-line title and shows the whole-line one.
     */
    private void setWholeLineTitle(LsBaseRecyclerAdapterHolder holder, String title) {
        holder.setText(R.id.tv_whole_line_title, title);
        holder.getView(R.id.tv_whole_line_title).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_half_line_title).setVisibility(View.GONE);

    }

    /**
     * Hides the whole-line title and shows the half-line one.
     */
    private void setHalfLineTitle(LsBaseRecyclerAdapterHolder holder, String title) {
        holder.setText(R.id.tv_half_line_title, title);
        holder.getView(R.id.tv_half_line_title).setVisibility(View.VISIBLE);
        holder.getView(R.id.tv_whole_line_title).setVisibility(View.GONE);
    }

    @Override
    public int getLayoutId(int i) {
        // One layout serves every item; the type only toggles views inside it.
        return R.layout.local_item;
    }
}
