/*
 * Binds related items, each showing a title and a picture. The picture is half of the screen width
 * left after three space_10 gaps, at 340:255, computed once per adapter. The pixel values size the
 * image view, and the same values converted to dip go to URLs.getThumbUrl.
 */
package cn.dordator.news.feature.news.support;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.ImageNews;
import cn.dordator.news.common.URLs;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;

/**********************************************************
 * 
 * Description： 猜你喜欢适配器
 * 
 **********************************************************
 */
public class NewsRecommendAdapter extends
        LsBaseRecyclerViewAdapter<ImageNews.RelatedEntity> {
    /**
     * 图片大小
     */
    private float[] imageSize;
    /**
     * Field initializers run after super(rv, arrays) returns and before the constructor body, so
     * imageSize can use them. For example, 1080 px with space_10 at 30 px gives (1080 - 90) / 2 =
     * 495 px wide and 495 * 255 / 340 = 371 px tall.
     */
    int itemWidth = (DensityUtils.getScreenW(AppContext.getInstance())
            - AppContext.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.space_10) * 3) / 2;
    int itemHeight = itemWidth * 255/ 340;

    public NewsRecommendAdapter(RecyclerView rv,
            Collection<ImageNews.RelatedEntity> arrays) {
        super(rv, arrays);
        imageSize = new float[] { DensityUtils.px2dip(rv.getContext(), itemWidth), DensityUtils.px2dip(rv.getContext(), itemHeight) };
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_news_recommend;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder,
            final ImageNews.RelatedEntity news, int position, boolean isScrolling) {
        holder.setText(R.id.tv_title, news.getTitle());
        holder.getView(R.id.iv_img).getLayoutParams().width = itemWidth;
        holder.getView(R.id.iv_img).getLayoutParams().height = itemHeight;
        // The thumbnail request takes dip sizes, while the layout params above take pixels.
        holder.setImageUrl(R.id.iv_img, URLs.getThumbUrl(news.getPicUrl(), imageSize,90,1));
    }
}
