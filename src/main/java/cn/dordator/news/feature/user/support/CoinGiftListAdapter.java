/*
 * Binds gift items into a two-column grid, each showing a name, a price, an image sized to the
 * column and an optional honors count. The cell size is worked out once per adapter from the
 * screen width. It is then used both for the image view's layout and, converted to dp, for the
 * thumbnail size requested from URLs.getThumbUrl.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.coins.GiftList;
import cn.dordator.news.common.URLs;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;

public class CoinGiftListAdapter extends LsBaseRecyclerViewAdapter<GiftList.GiftItem> {

    /**
     * Three space_10 gaps are taken off DensityUtils.getScreenW's value and the rest is split between two
     * columns. If it gives 1080 and the gap is 30, the width is (1080 - 90) / 2 = 495.
     */
    int itemWidth=(DensityUtils.getScreenW(AppContext.getInstance())-AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.space_10) *3) / 2;

    /**
     * Keeps a 340:240 width-to-height ratio, so a 495 px width gives 495 * 240 / 340 = 349 px
     * after integer division.
     */
    int itemHeight=itemWidth*240/340;


    /**
     * The cell size in dp (width, height) for the thumbnail request, filled once in the
     * constructor from the pixel sizes above.
     */
    private float[] imageSize;

    public CoinGiftListAdapter(RecyclerView recyclerView, Collection<GiftList.GiftItem> list) {
        super(recyclerView, list);
        imageSize=new float[]{ DensityUtils.px2dip(recyclerView.getContext(),itemWidth),DensityUtils.px2dip(recyclerView.getContext(),itemHeight)};
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final GiftList.GiftItem item, int position, boolean isScrolling) {
        holder.setText(R.id.tv_name,item.getGiftName());
        holder.setText(R.id.tv_price,item.getPrice()+"");
        // The view's width and height are set on its current params and then replaced by a new
        // LinearLayout.LayoutParams of the same size.
        holder.getView(R.id.iv_img).getLayoutParams().width = itemWidth;
        holder.getView(R.id.iv_img).getLayoutParams().height = itemHeight;
        holder.setImageUrl(R.id.iv_img, URLs.getThumbUrl(item.getImage(),imageSize,90, 2));
        LinearLayout.LayoutParams ivParams=new LinearLayout.LayoutParams(itemWidth,itemHeight);
        holder.getView(R.id.iv_img).setLayoutParams(ivParams);
        // Recycled holders keep earlier visibility, so both branches set all three honors views; a
        // count of zero or less hides them.
        if (item.getHonors()<=0) {
            holder.getView(R.id.tv_add).setVisibility(View.GONE);
            holder.getView(R.id.iv_honors).setVisibility(View.GONE);
            holder.getView(R.id.tv_honors).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.tv_add).setVisibility(View.VISIBLE);
            holder.getView(R.id.iv_honors).setVisibility(View.VISIBLE);
            holder.getView(R.id.tv_honors).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_honors,item.getHonors()+"");
        }

    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_gift;
    }
}
