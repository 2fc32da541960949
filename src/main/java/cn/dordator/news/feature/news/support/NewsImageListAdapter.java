/*
 * Binds news items into item_news_image rows using a single-image layout or a three-image layout,
 * chosen by how many pictures the item has, with view count, comment count and picture count
 * below. Image sizes in dp are computed once from the screen width in the constructor; the
 * three-image branch derives one large and two small cells from them.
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

public class NewsImageListAdapter extends LsBaseRecyclerViewAdapter<NewsItem>{

    private float[] imageSizes;
    private Context context;

    public NewsImageListAdapter(Context context, RecyclerView recyclerView, Collection<NewsItem> datas) {
        super(recyclerView, datas);
        this.context = context;
        initImageSizes();
    }
    private void initImageSizes() {
        int windowWidth = DensityUtils.getScreenW(context);
        int dp = DensityUtils.px2dip(context, windowWidth) - 10 * 2;
        // Width is screen width in dp less 20, height is width divided by 1.5 in double
        // arithmetic: a 360dp screen gives 340 x 226.67.
        imageSizes = new float[]{dp, (float)(dp/1.5)};
    }
    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_news_image;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, NewsItem data, int position, boolean isScrolling) {
        final FrameLayout flImage = (FrameLayout) holder.getView(R.id.fl_image);
        final LinearLayout llImageRight = (LinearLayout) holder.getView(R.id.ll_image_right);
        final LinearLayout llText = (LinearLayout) holder.getView(R.id.ll_text);
        final LinearLayout llButtom = (LinearLayout) holder.getView(R.id.ll_bottom);
        // Only counts of exactly 1 or 3 are handled; other counts leave the image and text views
        // as the previous bind set them.
        if (data.getNewPics().size() == 1) {
            llText.setVisibility(View.VISIBLE);
            llButtom.setVisibility(View.GONE);
            llImageRight.setVisibility(View.GONE);
            holder.setText(R.id.tv_title, data.getTitle());
            holder.setText(R.id.tv_type, data.getCatalogName());
            holder.getView(R.id.tv_comment_count).setVisibility(data.getInnerNews()==1?View.VISIBLE:View.GONE);
            holder.setImageUrl(R.id.iv_image1, URLs.getThumbUrl(data.getNewPics().get(0), imageSizes, 90, 2));
            flImage.getLayoutParams().height = DensityUtils.dip2px(context, imageSizes[1]);
        } else if (data.getNewPics().size() == 3) {
            llText.setVisibility(View.INVISIBLE);
            llButtom.setVisibility(View.VISIBLE);
            llImageRight.setVisibility(View.VISIBLE);
            llButtom.setBackgroundResource(R.drawable.bg_border_mimage);
            holder.setText(R.id.tv_bottom_title, data.getTitle());

            holder.setText(R.id.tv_bottom_type, data.getCatalogName());
            holder.setText(R.id.tv_bottom_view_count,data.getViewsLabel()+"阅读");
            holder.setText(R.id.tv_bottom_comment_count,"评论"+data.getCommentAmountLabel());
            // The bottom comment count hides only when its label is exactly "0", ignoring case.
            holder.getView(R.id.tv_bottom_comment_count).setVisibility(data.getCommentAmountLabel().equalsIgnoreCase("0")?View.GONE:View.VISIBLE);
            float[] iamgeUnitSize = new float[]{imageSizes[0], imageSizes[1]};
            // On a 340 x 226.67 base: unit height 152.75; small cell 113.33 wide and (152.75 -
            // 5)/2 = 73.88 tall; big image 226.67 x 152.75; small width then drops by 5 to 108.33.
            iamgeUnitSize[1] = iamgeUnitSize[1] * 124 / 184;
            float[] smallImageSize = new float[]{iamgeUnitSize[0], iamgeUnitSize[1]};
            smallImageSize[0] = smallImageSize[0] / 3;
            smallImageSize[1] = smallImageSize[1] - 10 / 2;
            smallImageSize[1] = smallImageSize[1] / 2;
            float[] bigImageSize = new float[]{smallImageSize[0] * 2, (smallImageSize[1] * 2) + 5};
            holder.setImageUrl(R.id.iv_image1, URLs.getThumbUrl(data.getNewPics().get(0), bigImageSize, 90, 2));
            smallImageSize[0] = smallImageSize[0] - 5;
            holder.setImageUrl(R.id.iv_image2, URLs.getThumbUrl(data.getNewPics().get(1), smallImageSize, 90, 2));
            holder.setImageUrl(R.id.iv_image3, URLs.getThumbUrl(data.getNewPics().get(2), smallImageSize, 90, 2));
            flImage.getLayoutParams().height = DensityUtils.dip2px(context, iamgeUnitSize[1]);
        }
        holder.setText(R.id.tv_view_count,data.getViewsLabel()+"阅读");
        holder.setText(R.id.tv_comment_count,"评论"+data.getCommentAmountLabel());
        // Final rule for the top comment count, overriding the branch above: hidden when the label
        // is "0" or when a single-image item has innerNews other than 1.
        holder.getView(R.id.tv_comment_count).setVisibility(data.getCommentAmountLabel().equalsIgnoreCase("0") || (data.getNewPics().size() == 1 && data.getInnerNews() != 1)?View.GONE:View.VISIBLE);
        holder.setText(R.id.tv_pic_count, data.getPicAmount() + "图");
    }

}
