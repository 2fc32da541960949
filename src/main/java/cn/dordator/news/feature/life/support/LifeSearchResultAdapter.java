/*
 * Binds life search results to item_life_search rows, showing the avatar as a thumbnail, the
 * title, author nickname, body text and a slash-formatted time. The base adapter handles storage,
 * inflation and clicks.
 */
package cn.dordator.news.feature.life.support;

import android.support.v7.widget.RecyclerView;

import cn.dordator.news.R;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class LifeSearchResultAdapter extends LsBaseRecyclerViewAdapter<LifeItem> {
    /**
     * Thumbnail dimensions passed to URLs.getThumbUrl together with the arguments 90 and 2.
     */
    float[] avatarSize = new float[]{30, 30};

    public LifeSearchResultAdapter(RecyclerView recyclerView, Collection<LifeItem> list) {
        super(recyclerView, list);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, LifeItem item, int position, boolean isScrolling) {
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(item.getAvatar(), avatarSize, 90, 2));
        holder.setText(R.id.tv_title, item.getTitle());
        holder.setText(R.id.tv_name, item.getNickname());
        holder.setText(R.id.tv_content, item.getText());
        // The time value is turned into a string by prefixing "" before it is formatted.
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash("" + item.getTime()));
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_life_search;
    }
}
