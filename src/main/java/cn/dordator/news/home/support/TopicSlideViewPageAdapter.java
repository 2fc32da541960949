/*
 * Binds slides into a ViewPager carousel through SlidePageAdapter: each page loads a thumbnail of
 * the slide picture into today_img, shows the slide text, and reports taps on the whole page to an
 * optional listener. The ViewPager, data and handler message id go straight to the base class.
 */
package cn.dordator.news.home.support;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.dordator.news.R;
import cn.dordator.news.bean.life.SlideList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.adapter.SlidePageAdapter;

import java.util.Collection;

import org.kymjs.kjframe.widget.AdapterHolder;

/**
 * 话题滚动页面适配器
 */
public class TopicSlideViewPageAdapter extends SlidePageAdapter<SlideList.Slide> {
    /**
     * Width and height passed to URLs.getThumbUrl for each slide picture.
     */
    float[] imageSize = {115f, 90f};
    private OnItemClickedListener listener;

    public TopicSlideViewPageAdapter(ViewPager viewPager, Collection<SlideList.Slide> data, int handlerMessageId) {
        super(viewPager, data, handlerMessageId);
    }


    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindItem(AdapterHolder holder, final SlideList.Slide slide, int pos) {
        ImageLoaderUtil.displayImage(URLs.getThumbUrl(slide.getPicUrl(), imageSize, 90f, 2), (ImageView) holder.getView(R.id.today_img));
        holder.setText(R.id.tv_content, slide.getText());
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; taps do nothing until setOnItemClickedListener has
                // been called.
                if (listener != null)
                    listener.onItemClicked(slide);
            }
        });
    }


    public interface OnItemClickedListener {
        void onItemClicked(SlideList.Slide slide);
    }
}
