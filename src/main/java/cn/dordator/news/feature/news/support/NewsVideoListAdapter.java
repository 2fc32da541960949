/*
 * Binds a video-only list to a single row layout showing title, catalog name, thumbnail, play
 * count and comment count. The thumbnail spans the full screen width with no side margins, at
 * 710:400, computed once from the context given to the constructor. Each bind converts that size
 * back to pixels for the frame and image. It also applies the same ad and comment-count tests as
 * NewsListAdapter through NewsListAdapter's public adType.
 */
package cn.dordator.news.feature.news.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;

/**********************************************************
 *
 * Description： 视频列表适配器
 *
 **********************************************************
 */
public class NewsVideoListAdapter extends LsBaseRecyclerViewAdapter<NewsItem> {

    /**
     * Kept only to read the screen width in initVideoSize.
     */
    private Context context;
    private float[] videoSize;

    public NewsVideoListAdapter(Context context, RecyclerView rv, Collection<NewsItem> arrays) {
        super(rv, arrays);
        this.context = context;
        // initVideoSize reads the context field, so it must run after the assignment above.
        initVideoSize();
    }

    private void initVideoSize() {
        int parencentWidth = DensityUtils.getScreenW(context);
        int videoWidth = DensityUtils.px2dip(context, parencentWidth);
        // For example, 360 dip wide gives 360 * 400 / 710 = 202 dip, truncated by integer
        // division.
        int videoHeight = videoWidth * 400 / 710;
        videoSize = new float[]{videoWidth, videoHeight};
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final NewsItem newsItem,
            int position, boolean isScrolling) {
        holder.setText(R.id.tv_title_bg, newsItem.getTitle());
        holder.setText(R.id.item_text, newsItem.getCatalogName());
        // Only the first picture is shown. With none, an empty URL is set rather than leaving the
        // holder's previous one.
        if (newsItem.getPics() != null && !newsItem.getPics().isEmpty()) {
            holder.setImageUrl(R.id.iv_video, URLs.getThumbUrl(newsItem.getPics().get(0), videoSize, 90,2));
        } else {
           holder.setImageUrl(R.id.iv_video, "");
        }
        holder.setText(R.id.tv_view_count, newsItem.getViewsLabel() + "次播放");
        holder.setText(R.id.tv_comment_count, "评论" + newsItem.getCommentAmountLabel());
        // For ads this hides the view count, otherwise it is shown; the comment count is decided
        // again just below.
        if (NewsListAdapter.adType.equalsIgnoreCase(newsItem.getType())) {
            holder.getView(R.id.tv_comment_count).setVisibility(View.GONE);
            holder.getView(R.id.tv_view_count).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.tv_view_count).setVisibility(View.VISIBLE);
        }
        // Final say on the comment count: shown only for non-ads when the label is not "0" and
        // getInnerNews() is 1.
        holder.getView(R.id.tv_comment_count).setVisibility(
                !NewsListAdapter.adType.equalsIgnoreCase(newsItem.getType())
                        && !newsItem.getCommentAmountLabel().equalsIgnoreCase("0") && newsItem.getInnerNews() == 1
                        ? View.VISIBLE : View.GONE);

        // The size is reapplied on every bind by changing the layout params in place, with
        // videoSize converted back to pixels.
        holder.getView(R.id.fl_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), videoSize[1]);
        holder.getView(R.id.iv_video).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), videoSize[1]);
        holder.getView(R.id.fl_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), videoSize[0]);
        holder.getView(R.id.iv_video).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), videoSize[0]);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_videos_all_video;
    }

}
