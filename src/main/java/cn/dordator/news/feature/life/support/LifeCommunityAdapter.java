/*
 * Binds community posts to item_life_community rows, filling in the author, time, emoji-rendered
 * content, floor and avatar. When a post quotes another one, it also fills a nested answer block.
 * Taps on names and avatars are sent to a ClickListener supplied at construction. Taps on the
 * quoted author go to onReplyClick with the reply entity, and taps on the post's own author go to
 * onItemClick with the whole item.
 */
package cn.dordator.news.feature.life.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.life.LifeCommunityItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class LifeCommunityAdapter extends LsBaseRecyclerViewAdapter<LifeCommunityItem> {

    /**
     * Set once in the constructor and called by all four click handlers that convert installs.
     */
    ClickListener clickListener;

    public LifeCommunityAdapter(RecyclerView recyclerView, Collection<LifeCommunityItem> list, ClickListener clickListener) {
        super(recyclerView, list);
        this.clickListener = clickListener;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final LifeCommunityItem item, final int position, boolean isScrolling) {
        holder.setText(R.id.tv_name, item.getNickname());
        // The raw publish time is turned into a string by prefixing "" before it is passed to the
        // slash date formatter.
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash("" + item.getPublishedAt()));
        holder.setText(R.id.tv_content, InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getContent()));
        holder.setText(R.id.tv_floor, item.getFloor());
        // The avatar is requested as a thumbnail with the size argument 40. The quoted reply's
        // avatar below uses the same size.
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(item.getAvatar(), 40));
        // Show the quoted reply block only when this post answers another one
        if (item.getReply() != null) {
            holder.getView(R.id.ll_answer).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_answer_name, item.getReply().getNickname());
            holder.setText(R.id.tv_answer_time, Utils.formatDateTimeSlash("" + item.getReply().getPublishedAt()));
            holder.setText(R.id.tv_answer_content, item.getReply().getContent());
            holder.setImageUrl(R.id.iv_answer_avatar, URLs.getThumbUrl(item.getReply().getAvatar(), 40));
            // The quoted author's name and avatar both report the reply entity, not the enclosing
            // post.
            holder.getView(R.id.tv_answer_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onReplyClick(item.getReply());
                }
            });
            holder.getView(R.id.iv_answer_avatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onReplyClick(item.getReply());
                }
            });
        } else {
            // Rows are recycled, so the answer block has to be hidden explicitly. Otherwise a
            // holder that last showed a reply would keep showing it for a post without one.
            holder.getView(R.id.ll_answer).setVisibility(View.GONE);
        }
        // The name and avatar of the post itself both report the whole item.
        holder.getView(R.id.tv_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(item);
            }
        });
        holder.getView(R.id.iv_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(item);
            }
        });
        Utils.applyViewFilter(holder.getView(R.id.ll_type));
        Utils.applyViewFilter(holder.getView(R.id.ll_sub_type));
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_life_community;
    }


    /**
     * Callback contract for the two kinds of author taps this adapter forwards.
     */
    public interface ClickListener {
        public void onReplyClick(LifeCommunityItem.ReplyEntity replyEntity);

        public void onItemClick(LifeCommunityItem communityItem);
    }
}
