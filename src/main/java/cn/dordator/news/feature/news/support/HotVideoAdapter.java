/*
 * Binds hot short videos into item_hot_video rows: a text line led by a rounded catalog label, a
 * cover thumbnail with duration, and a one-based rank column. Tapping the text opens the
 * HOT_LINE_INFO page through LsSimpleBackActivity with the story id under bundle_key_id. The cover
 * size is computed once in the constructor from the screen width and applied both to the thumbnail
 * request and to the video frame and image layout params.
 */
package cn.dordator.news.feature.news.support;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.hot.HotVideo;
import cn.dordator.news.common.URLs;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.simplifyspan.SimplifySpanBuild;
import cn.dordator.news.widget.simplifyspan.unit.SpecialLabelUnit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.utils.DensityUtils;

public class HotVideoAdapter extends LsBaseRecyclerViewAdapter<HotVideo.News> {
    private float[] imageSizes;
    /**
     * Used to size the label padding and to start the detail page; held for the adapter's
     * lifetime.
     */
    private Activity activity;

    public HotVideoAdapter(Activity activity, RecyclerView recyclerView, Collection<HotVideo.News> datas) {
        super(recyclerView, datas);
        this.activity = activity;
        initImageSizes();
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_hot_video;

    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final HotVideo.News data, int position, boolean isScrolling) {
        final int h = DensityUtils.dip2px(activity, 1);
        final Resources res = AppContext.getInstance().getResources();
        final TextView item_text = (TextView) holder.getView(R.id.item_text);

        SimplifySpanBuild simplifySpanBuild2 = new SimplifySpanBuild(activity, item_text);
        // White 12-size catalog text on a color_1 background with 5 corner radius and 5dp padding;
        // the two spaces appended after it separate the label from the story text.
        SpecialLabelUnit specialLabelUnit2 = new SpecialLabelUnit(data.getCatalogName(), res.getColor(R.color.white), 12, res
                .getColor(R.color.color_1)).setLabelBgRadius(5f).setPadding(5 * h).setGravity(2);
        simplifySpanBuild2.append(specialLabelUnit2).append("  " + data.getText());
        item_text.setText(simplifySpanBuild2.build());
        // Copied into a final local so each click handler opens the id of the story bound at that
        // moment.
        final int newsId = data.getId();
        item_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("bundle_key_id", newsId);
                LsSimpleBackActivity.startActivity(activity, args, SimpleBackPage.HOT_LINE_INFO);
            }
        });
        holder.setImageUrl(R.id.iv_video, URLs.getThumbUrl(data.getShortVideo().getVideoPic(), imageSizes, 90, 2));
        holder.setText(R.id.tv_duration, data.getShortVideo().getDurationText() + "");
        // Width and height in dp are converted back to pixels and applied to both the frame and
        // the image so the cover spans the full screen width at the 400:710 ratio.
        holder.getView(R.id.fl_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), imageSizes[1]);
        holder.getView(R.id.iv_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), imageSizes[1]);
        holder.getView(R.id.fl_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), imageSizes[0]);
        holder.getView(R.id.iv_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), imageSizes[0]);

        final View topDivide = holder.getView(R.id.v_divider_block);

        final TextView tvLeftIndex = (TextView) holder.getView(R.id.tv_left_index);
        tvLeftIndex.setText(Utils.padTwoDigits(position + 1));
        final TextPaint tp = tvLeftIndex.getPaint();

        final View leftBottom = holder.getView(R.id.v_left_bottom);
        // The first row also hides the top divider block; later rows show it again, since recycled
        // rows keep whatever was set last.
        if (position == 0) {
            holder.getView(R.id.ll_left_top).setVisibility(View.GONE);
            tvLeftIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            tvLeftIndex.setPadding(0, 0, 0, 0);
            tp.setFakeBoldText(true);

            leftBottom.getLayoutParams().height = 5;
            topDivide.setVisibility(View.GONE);
        } else {
            holder.getView(R.id.ll_left_top).setVisibility(View.VISIBLE);
            tvLeftIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvLeftIndex.setPadding(2 * h, 0, 2 * h, 0);
            tp.setFakeBoldText(false);

            leftBottom.getLayoutParams().height = 1;
            topDivide.setVisibility(View.VISIBLE);
        }

    }

    private void initImageSizes() {
        int windowWidth = DensityUtils.getScreenW(AppContext.getInstance());
        int dp = DensityUtils.px2dip(AppContext.getInstance(), windowWidth);
        // Full screen width in dp and height at a 400:710 ratio, computed in integer arithmetic: a
        // 360dp screen gives 360 x 202.
        imageSizes = new float[]{dp, dp * 400 / 710};
    }
}
