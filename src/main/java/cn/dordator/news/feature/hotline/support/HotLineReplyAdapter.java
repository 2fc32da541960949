/*
 * Binds each hotline reply into an item_hotline_comment row, showing avatar, nickname, time,
 * emoji-rendered text and a like count. When the reply quotes another reply that has text, the row
 * shows that quoted block and its picture and hides the reply's own picture. Otherwise it hides
 * the block and shows the reply's own picture. Nickname and avatar taps go to the listener set
 * through setListener, and picture taps open a one-image preview. Rows are recycled, so every
 * optional view gets its visibility set on each bind.
 */
package cn.dordator.news.feature.hotline.support;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.hotline.HotLineReplyList;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.ui.imageshow.ImagePreviewActivity;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HotLineReplyAdapter extends LsBaseRecyclerViewAdapter<HotLineReplyList.HotLineReply> {

    /**
     * Width and height passed to URLs.getThumbUrl for the avatar thumbnail. imageSize below does
     * the same for reply and quoted pictures.
     */
    float[] avatarSize = new float[]{40, 40};
    float[] imageSize = new float[]{180, 180};
    /**
     * Must be set through setListener before a nickname or avatar is tapped. The click handlers
     * call it with no null check, so a tap with no listener set throws a NullPointerException.
     */
    private OnUserHomePageClickListener listener;

    public HotLineReplyAdapter(RecyclerView recyclerView, Collection<HotLineReplyList.HotLineReply> collection) {
        super(recyclerView, collection);
    }

    public void setListener(OnUserHomePageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_hotline_comment;
    }


    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder,
                        final HotLineReplyList.HotLineReply reply, int position, boolean isScrolling) {
        // Thumbnail URLs are built from the raw avatar URL with the fixed size, along with the two
        // further values used for every thumbnail in this adapter.
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(reply.getAvatar(), avatarSize, 90 * 1.0f, 2));
        holder.setText(R.id.tv_nickname, reply.getNickname());
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlashAlt(reply.getTime() + ""));
        holder.setText(R.id.tv_like_count, reply.getDingAmount() + "");
        // Nickname and avatar report the same reply object, so the listener gets the same item
        // whichever view is tapped.
        holder.getView(R.id.tv_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserClick(reply);
            }
        });
        holder.getView(R.id.iv_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserClick(reply);
            }
        });

        // The quoted block is chosen only when the quoted reply's text is non-empty. A quote that
        // has a picture but no text falls to the else branch and is not shown. getReplyToReply
        // must return non-null here.
        if (!TextUtils.isEmpty(reply.getReplyToReply().getText())) {
            holder.setText(R.id.tv_re_nickname, reply.getReplyToReply().getNickname());
            holder.setText(R.id.tv_re_content, InputHelper.displayEmoji(AppContext.getInstance().getResources(), reply.getReplyToReply().getText()));
            holder.setText(R.id.tv_re_time, Utils.formatDateTimeSlash(reply.getReplyToReply().getReplyTime() + ""));
            holder.getView(R.id.ll_reply_to_reply).setVisibility(View.VISIBLE);

            // In quote mode the reply's own picture is always hidden, even if it has one. Only the
            // quoted picture can appear.
            holder.getView(R.id.iv_content).setVisibility(View.GONE);
            if (!TextUtils.isEmpty(reply.getReplyToReply().getPic())) {
                holder.setImageUrl(R.id.iv_re_content, URLs.getThumbUrl(reply.getReplyToReply().getPic(), imageSize, 90 * 1.0f, 2));
                holder.getView(R.id.iv_re_content).setVisibility(View.VISIBLE);
                holder.getView(R.id.iv_re_content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImagePreview(reply.getReplyToReply().getPic());
                    }
                });
            } else
                holder.getView(R.id.iv_re_content).setVisibility(View.GONE);

        } else {
            // Hiding the quote block here resets a recycled row that last showed a quote.
            holder.getView(R.id.ll_reply_to_reply).setVisibility(View.GONE);
            if (!TextUtils.isEmpty(reply.getPic())) {
                holder.setImageUrl(R.id.iv_content, URLs.getThumbUrl(reply.getPic(), imageSize, 90 * 1.0f, 2));
                holder.getView(R.id.iv_content).setVisibility(View.VISIBLE);
                holder.getView(R.id.iv_content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImagePreview(reply.getPic());
                    }
                });

            } else
                holder.getView(R.id.iv_content).setVisibility(View.GONE);
        }
        holder.setText(R.id.tv_content, InputHelper.displayEmoji(AppContext.getInstance().getResources(), reply.getText()));
        holder.setText(R.id.tv_like_count, reply.getDingAmount() + "");
        // A zero count shows the word for "like" instead of 0. For example, 0 becomes "赞" and 5
        // becomes "5".
        if (reply.getDingAmount() != 0)
            holder.setText(R.id.tv_like_count, reply.getDingAmount() + "");
        else
            holder.setText(R.id.tv_like_count, "赞");
        // The icon is enabled only for ids in the app-wide liked-id set. Both branches set the
        // state so recycled rows don't keep the previous row's value.
        if (AppContext.getInstance().getLikedIds().contains(reply.getId()))
            holder.getView(R.id.iv_like).setEnabled(true);
        else
            holder.getView(R.id.iv_like).setEnabled(false);

    }

    /**
     * Opens the preview with a one-element list at index 0 and the watermark turned off.
     */
    private void openImagePreview(String url) {
        List<String> images = new ArrayList<>();
        images.add(url);
        Intent it = new Intent(AppContext.getInstance(), ImagePreviewActivity.class);
        it.putExtra("bundle_key_water_mark", false);
        // The cast to ArrayList lets putExtra resolve to its Serializable overload, which a plain
        // List would not match.
        it.putExtra("bundle_key_images", (ArrayList<String>) images);
        it.putExtra("bundle_key_index", 0);
        // The preview is started from the application context rather than an activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getInstance().startActivity(it);
    }

    public interface OnUserHomePageClickListener {
        void onUserClick(HotLineReplyList.HotLineReply item);
    }

}
