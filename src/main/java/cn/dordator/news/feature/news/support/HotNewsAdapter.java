/*
 * Binds hot news stories into item_hot_news rows with a one-based rank column, title, catalog
 * name, relative publish time and an optional right-hand thumbnail. The first row's rank is drawn
 * larger and bold with its top connector hidden.
 */
package cn.dordator.news.feature.news.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.hot.HotNews;
import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;

public class HotNewsAdapter extends LsBaseRecyclerViewAdapter<HotNews.News> {
    private Context context;
    /**
     * Fixed 100 x 75 thumbnail size passed to URLs.getThumbUrl for every row, unlike the
     * screen-based sizes of the other adapters.
     */
    private float[] imageSize = new float[]{100, 75};

    public HotNewsAdapter(Context context, RecyclerView recyclerView, Collection<HotNews.News> datas) {
        super(recyclerView, datas);
        this.context = context;
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_hot_news;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, HotNews.News data, int position, boolean isScrolling) {
        // 2dp in pixels, used as side padding of the rank on rows after the first.
        final int h = DensityUtils.dip2px(context, 2);
        final TextView tvLeftIndex = (TextView) holder.getView(R.id.tv_left_index);
        tvLeftIndex.setText(Utils.padTwoDigits(position + 1));
        final TextPaint tp = tvLeftIndex.getPaint();

        final View leftBottom = holder.getView(R.id.v_left_bottom);
        // Every property is set in both branches because recycled rows would otherwise keep the
        // first row's 32sp bold style or 5px bottom bar.
        if (position == 0) {
            holder.getView(R.id.ll_left_top).setVisibility(View.GONE);
            tvLeftIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            tvLeftIndex.setPadding(0, 0, 0, 0);
            tp.setFakeBoldText(true);

            leftBottom.getLayoutParams().height = 5;
        } else {
            holder.getView(R.id.ll_left_top).setVisibility(View.VISIBLE);
            tvLeftIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvLeftIndex.setPadding(h, 0, h, 0);
            tp.setFakeBoldText(false);

            leftBottom.getLayoutParams().height = 1;
        }

        holder.setText(R.id.tv_title, data.getTitle());
        holder.setText(R.id.tv_category_name, data.getCatalogName());
        holder.setText(R.id.tv_published_at, Utils.formatRelativeTime((long) data.getPublishedAt()));
        // A null or empty picture hides the thumbnail view; otherwise it is shown and loaded.
        if (data.getPic() != null && !data.getPic().isEmpty()) {
            holder.getView(R.id.iv_right).setVisibility(View.VISIBLE);
            holder.setImageUrl(R.id.iv_right, URLs.getThumbUrl(data.getPic(), imageSize));
        } else
            holder.getView(R.id.iv_right).setVisibility(View.GONE);

    }
}
