/*
 * Binds a user's own comments, each showing the avatar, the time, the nickname, the comment text
 * with emoji rendered and the title of the item commented on. Taps on the name or the avatar go to
 * the ClickListener passed to the constructor.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.myrelatives.MyCommentList;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

public class MyCommentAdapter extends LsBaseRecyclerViewAdapter<MyCommentList.MyCommentItem> {

    public interface ClickListener {

        void onItemClick(MyCommentList.MyCommentItem item);

    }

    /**
     * Set once in the constructor and called from both click handlers bound in convert.
     */
    ClickListener listener;
    /**
     * Thumbnail size requested for avatars, passed as the size argument of URLs.getThumbUrl.
     */
    private float[] avatarSize = {40, 40};
    public MyCommentAdapter(RecyclerView recyclerView, Collection<MyCommentList.MyCommentItem> list, ClickListener listener) {
        super(recyclerView, list);
        this.listener = listener;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final MyCommentList.MyCommentItem item, int position, boolean isScrolling) {

        // The name and the avatar both report the same item to onItemClick, so either serves as
        // the link to it.
        holder.getView(R.id.tv_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
        holder.getView(R.id.iv_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(item.getAvatar(), avatarSize, 90, 2));

        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash(item.getTime() + ""));
        holder.setText(R.id.tv_name, item.getNickname());
        // InputHelper.displayEmoji turns the raw comment text into a Spannable, which is set on
        // the TextView directly instead of through holder.setText.
        Spannable spannable = InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getText());
        TextView commentContent = (TextView) holder.getView(R.id.tv_content);
        commentContent.setText(spannable);
        holder.setText(R.id.tv_link, item.getTitle());
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_my_comment;
    }
}
