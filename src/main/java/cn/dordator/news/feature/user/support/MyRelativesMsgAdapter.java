/*
 * Binds activity messages about the user, each showing the avatar, the time with the action, the
 * nickname, the message text, the linked title and reply and like buttons. The message is plain
 * when there is no author, or a colored quoted reply when there is one. The like button's enabled
 * state is read from the app-wide liked or ignored id sets, chosen by target type. All clicks go
 * to an optional OnButtonClickListener, and every click handler checks it for null first.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.myrelatives.MyRelativesList;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ColorPhrase;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.StringUtils;

public class MyRelativesMsgAdapter extends
        LsBaseRecyclerViewAdapter<MyRelativesList.MyRelativesItem> {
    /**
     * Callbacks for the row's controls; each receives the item that was bound to that row.
     */
    public interface OnButtonClickListener {


        void onLikeClick(MyRelativesList.MyRelativesItem item);

        void onReplyClick(MyRelativesList.MyRelativesItem item);

        void onUserClick(MyRelativesList.MyRelativesItem item);
    }

    /**
     * Optional; set through setOnButtonClickListener, and while it is null clicks do nothing.
     */
    private OnButtonClickListener listener;

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Thumbnail size requested for avatars, passed to URLs.getThumbUrl.
     */
    private float[] avatarSize={40,40};
    public MyRelativesMsgAdapter(RecyclerView recyclerView, Collection<MyRelativesList.MyRelativesItem> list) {
        super(recyclerView, list);
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final MyRelativesList.MyRelativesItem item, int position, boolean isScrolling) {
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(item.getAvatar(), avatarSize, 90, 2));

        // The action text follows the formatted time after one space.
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash(item.getTime() + "") + " " + item.getAction());
        holder.setText(R.id.tv_name, item.getNickname());
        // The avatar and the name both report onUserClick for the same item.
        holder.getView(R.id.iv_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onUserClick(item);
            }
        });
        holder.getView(R.id.tv_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onUserClick(item);
            }
        });
        // When StringUtils.isEmpty holds for the author, only the reply is shown. Otherwise it is shown
        // as a quoted reply to that author.
        if (StringUtils.isEmpty(item.getAuthor())) {
            Spannable spannable = InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getReply());
            TextView commentContent = (TextView) holder.getView(R.id.tv_content);
            commentContent.setText(spannable);
        } else {
            // With replyTo "Nice", author "Bob" and reply "Thanks", the string is "Nice <//@ Bob>
            // Thanks". The part inside the <> separators gets the comment_floor_username color and
            // the rest gets color_5, before emoji are rendered over it.
            CharSequence text = ColorPhrase.from(String.format("%s <//@ %s> %s", item.getReplyTo(), item.getAuthor(), item.getReply())).withSeparator("<>").innerColor(AppContext.getInstance().getResources().getColor(R.color.comment_floor_username)).outerColor(AppContext.getInstance().getResources().getColor(R.color.color_5)).format();
            Spannable spannable = InputHelper.displayEmoji(AppContext.getInstance().getResources(), text);
            TextView commentContent = (TextView) holder.getView(R.id.tv_content);
            commentContent.setText(spannable);
        }
        // Target types are compared ignoring case: trail and subject look up the liked ids, and
        // news looks up the ignored ids. Any other type leaves iv_good's enabled state as the
        // recycled view last had it.
        if ("trail".equalsIgnoreCase(item.getTargetType()) ||
                "subject".equalsIgnoreCase(item.getTargetType())) {
            if (AppContext.getInstance().getLikedIds().contains(item.getTargetId())) {
                holder.getView(R.id.iv_good).setEnabled(true);
            } else {
                holder.getView(R.id.iv_good).setEnabled(false);
            }
        } else {  if ("news".equalsIgnoreCase(item.getTargetType())) {
            if (AppContext.getInstance().getIgnoredIds().contains(item.getTargetId())) {
                holder.getView(R.id.iv_good).setEnabled(true);
            } else {
                holder.getView(R.id.iv_good).setEnabled(false);
            }
        }
        }
        // A replyBtn or dingBtn of 0 hides that control; any other value shows it.
        holder.getView(R.id.ll_reply).setVisibility(item.getReplyBtn()==0? View.GONE:View.VISIBLE);
        holder.getView(R.id.ll_good).setVisibility(item.getDingBtn()==0? View.GONE:View.VISIBLE);
        holder.getView(R.id.ll_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onReplyClick(item);
            }
        });
        holder.getView(R.id.ll_good).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onLikeClick(item);
            }
        });
        // The title gets emoji rendering too before being shown as the link text.
        Spannable spannable = InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getTitle());
        TextView linkContent = (TextView) holder.getView(R.id.tv_link);
        linkContent.setText(spannable);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_my_relatives;
    }
}
