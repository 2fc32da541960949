/*
 * Fills each slide of a hotline carousel with a 100 by 75 thumbnail and its text, and forwards a
 * tap on the whole slide to an optional listener.
 */
package cn.dordator.news.home.support;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.hotline.SlideList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.adapter.SlidePageAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.widget.AdapterHolder;

public class HotLineSlideViewPageAdapter extends SlidePageAdapter<SlideList.Slide> {

    public interface OnItemClickedListener {
        void onItemClicked(SlideList.Slide slide);
    }

    /**
     * Optional; taps are ignored while it is null, and it can be set after construction because it
     * is read at click time.
     */
    private OnItemClickedListener listener;

    public HotLineSlideViewPageAdapter(ViewPager viewPager, Collection<SlideList.Slide> datas, int itemLayoutId) {
        super(viewPager, datas, itemLayoutId);
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    float[] imageSize = new float[]{100, 75};

    @Override
    public void bindItem(AdapterHolder holder, final SlideList.Slide item, int position) {

        // The 100 by 75 size is used for the thumbnail request and, as ints, for the display size.
        // The view itself is set from the same numbers through DensityUtils.dip2px.
        ImageLoaderUtil.displaySized(URLs.getThumbUrl(item.getPic(), imageSize, 90f, 2), (ImageView) holder.getView(R.id.today_img),
                (int) imageSize[0],
                (int) imageSize[1]);
        holder.getView(R.id.today_img).getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), 75);
        holder.getView(R.id.today_img).getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), 100);
        holder.setText(R.id.tv_content, item.getText());
        // Set on the slide's root view, so a tap anywhere on the slide reports that slide's item.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClicked(item);
            }
        });

    }
}
