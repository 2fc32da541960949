/*
 * Binds hot image stories into item_hot_image rows: a one-based rank column styled larger for the
 * first row, then a single-image layout or a three-image layout chosen by the number of pictures.
 * Image sizes in dp are computed once from the screen width in the constructor and reused both to
 * request thumbnails and to set the image frame height.
 */
package cn.dordator.news.feature.news.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.hot.HotImage;
import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;

public class HotImageAdapter extends LsBaseRecyclerViewAdapter<HotImage.News> {
    private Context context;
    /**
     * Width and height in dp for a full single image, filled by initImageSizes in the constructor.
     */
    private float[] imageSizes;

    public HotImageAdapter(Context context, RecyclerView recyclerView, Collection<HotImage.News> datas) {
        super(recyclerView, datas);
        this.context = context;
        initImageSizes();
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_hot_image;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, HotImage.News data, int position, boolean isScrolling) {
        final int h = DensityUtils.dip2px(context, 1);
        final TextView tvLeftIndex = (TextView) holder.getView(R.id.tv_left_index);
        tvLeftIndex.setText(Utils.padTwoDigits(position + 1));
        final TextPaint tp = tvLeftIndex.getPaint();

        final View leftBottom = holder.getView(R.id.v_left_bottom);
        // The top item gets a 32sp bold rank, no top connector and a 5px bottom bar; every other
        // row gets 18sp, 2dp side padding and a 1px bar. Both branches set every property because
        // rows are recycled.
        if (position == 0) {
            holder.getView(R.id.ll_left_top).setVisibility(View.GONE);
            tvLeftIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            tvLeftIndex.setPadding(0, 0, 0, 0);
            tp.setFakeBoldText(true);

            leftBottom.getLayoutParams().height = 5;
        } else {
            holder.getView(R.id.ll_left_top).setVisibility(View.VISIBLE);
            tvLeftIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvLeftIndex.setPadding(2 * h, 0, 2 * h, 0);
            tp.setFakeBoldText(false);

            leftBottom.getLayoutParams().height = 1;
        }
        final FrameLayout flImage = (FrameLayout) holder.getView(R.id.fl_image);
        final LinearLayout llImageRight = (LinearLayout) holder.getView(R.id.ll_image_right);
        final LinearLayout llText = (LinearLayout) holder.getView(R.id.ll_text);
        final LinearLayout llButtom = (LinearLayout) holder.getView(R.id.ll_bottom);
        // Only counts of exactly 1 or 3 are handled; any other count matches neither branch, so
        // these views keep what the previous bind set.
        if (data.getPics().size() == 1) {
            llText.setVisibility(View.VISIBLE);
            llButtom.setVisibility(View.GONE);
            llImageRight.setVisibility(View.GONE);
            holder.setText(R.id.tv_title, data.getTitle());

            holder.setText(R.id.tv_category_name, data.getCatalogName());
            holder.setText(R.id.tv_published_at, Utils.formatRelativeTime((long) data.getPublishedAt()));
            holder.setImageUrl(R.id.iv_image1, URLs.getThumbUrl(data.getPics().get(0), imageSizes, 90, 2));
            flImage.getLayoutParams().height = DensityUtils.dip2px(context, imageSizes[1]);
        } else if (data.getPics().size() == 3) {
            llText.setVisibility(View.INVISIBLE);
            llButtom.setVisibility(View.VISIBLE);
            llImageRight.setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_bottom_title, data.getTitle());

            holder.setText(R.id.tv_bottom_category_name, data.getCatalogName());
            holder.setText(R.id.tv_bottom_published_at, Utils.formatRelativeTime((long) data.getPublishedAt()));
            float[] iamgeUnitSize = new float[]{imageSizes[0], imageSizes[1]};
            // Three-image sizes on a 360dp screen (340 x 192): unit height 192*124/184 = 129.39;
            // each small cell is 340/3 = 113.33 wide and (129.39 - 5)/2 = 62.20 tall, since 10/2
            // is the integer 5; the big image is 226.67 x 129.39, filling the unit height.
            iamgeUnitSize[1] = iamgeUnitSize[1] * 124 / 184;
            float[] smallImageSize = new float[]{iamgeUnitSize[0], iamgeUnitSize[1]};
            smallImageSize[0] = smallImageSize[0] / 3;
            smallImageSize[1] = smallImageSize[1] - 10 / 2;
            smallImageSize[1] = smallImageSize[1] / 2;
            float[] bigImageSize = new float[]{smallImageSize[0] * 2, (smallImageSize[1] * 2) + 5};
            holder.setImageUrl(R.id.iv_image1, URLs.getThumbUrl(data.getPics().get(0), bigImageSize, 90, 2));
            // Small thumbnails are requested 5dp narrower only after the big size was taken from
            // the full third.
            smallImageSize[0] = smallImageSize[0] - 5;
            holder.setImageUrl(R.id.iv_image2, URLs.getThumbUrl(data.getPics().get(1), smallImageSize, 90, 2));
            holder.setImageUrl(R.id.iv_image3, URLs.getThumbUrl(data.getPics().get(2), smallImageSize, 90, 2));
            flImage.getLayoutParams().height = DensityUtils.dip2px(context, iamgeUnitSize[1]);
        }
        holder.setText(R.id.tv_pic_count, data.getPicAmount() + "图");

    }

    private void initImageSizes() {
        int windowWidth = DensityUtils.getScreenW(context);
        int dp = DensityUtils.px2dip(context, windowWidth);
        // Width leaves 10dp on each side; height uses the 400:710 ratio minus 10. With a 360dp
        // screen: 340 and 360*400/710 = 202 (integer division) - 10 = 192.
        imageSizes = new float[]{dp - 10 * 2, (dp * 400 / 710) - 10};
    }
}
