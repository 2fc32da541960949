/*
 * Supplies slide pages to a ViewPager through SlidePageAdapter, each page showing a title and a
 * picture loaded by ImageLoaderUtil. The picture request size is worked out once in the
 * constructor from the screen width at a 750:400 ratio and converted to dip. Tapping a picture
 * hands its item to the listener registered with setOnItemClickListener. The field is read at
 * click time, so a listener set after pages are bound still gets clicks, and clicks do nothing
 * while it is null.
 */
package cn.dordator.news.feature.news.support;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.SlideList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.adapter.SlidePageAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.widget.AdapterHolder;

/**********************************************************
 *
 * Description： 新闻轮播滚动图片适配器
 *
 **********************************************************
 */
public class NewsSlideViewPageAdapter extends SlidePageAdapter<SlideList.SlideItem> {

    private OnItemClickedListener itemClickListener;
    /**
     * Screen-sized {width, height} in dip, shared by every page's thumbnail request.
     */
    private float[] imageSize;

    public NewsSlideViewPageAdapter(ViewPager pager, Collection<SlideList.SlideItem> items,
                                    int width) {
        super(pager, items, width);

        // The height is taken from the first value before either one goes through DensityUtils.px2dip.
        // E.g. 750 gives 400 and 1080 gives 576.
        int parencentWidth = DensityUtils.getScreenW(AppContext.getInstance());
        int parencentHeight = parencentWidth * 400 / 750;
        parencentWidth = DensityUtils.px2dip(AppContext.getInstance(), parencentWidth);
        parencentHeight = DensityUtils.px2dip(AppContext.getInstance(), parencentHeight);
        imageSize = new float[]{parencentWidth, parencentHeight};
    }

    public interface OnItemClickedListener {
        void onItemClicked(SlideList.SlideItem item);
    }

    public void setOnItemClickListener(OnItemClickedListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void bindItem(AdapterHolder holder, final SlideList.SlideItem item, int position) {
        holder.setText(R.id.tv_title, item.getTitle());
        // Every page requests its picture with the same imageSize.
        ImageLoaderUtil.displayImage(URLs.getThumbUrl(item.getPic(), imageSize, 3),
                (ImageView) holder.getView(R.id.iv_pic));
        // A new click listener replaces the old one each time a page is bound, holding that page's
        // item.
        holder.getView(R.id.iv_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClicked(item);
                }
            }
        });
    }

}
