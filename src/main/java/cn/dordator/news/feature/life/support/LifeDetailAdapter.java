/*
 * Binds comments on a life post to item_life_comment rows. Each row shows the author, a badge,
 * emoji-rendered text, the time, the avatar, a like count and like styling taken from AppContext's
 * collected ids. A marker appears on the comment whose id matches the accepted reply id. Tapping
 * the like area plays a floating "+1" animation if the comment is not yet collected, then calls
 * the listener's onLikeClick. When the animation ends it re-binds the row with notifyItemChanged,
 * so updated like state is redrawn. Name and avatar taps go to onItemClick.
 */
package cn.dordator.news.feature.life.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.life.LifeCommentItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.InputHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.StringUtils;

public class LifeDetailAdapter extends LsBaseRecyclerViewAdapter<LifeCommentItem> {

    /**
     * Supplied through setLikeListener after construction. The like tap checks it for null, but
     * the name and avatar taps call it directly.
     */
    LifeCommentLikeListener likeListener;
    /**
     * Holds a comment id, not a list index, because convert compares it with item.getId(). The
     * initial -1 matches no row, unless a comment has id -1.
     */
    int selectedPosition = -1;
    float[] avatarSize = new float[]{40, 40};

    public LifeDetailAdapter(RecyclerView recyclerView, Collection<LifeCommentItem> list) {
        super(recyclerView, list);
    }

    public void setLikeListener(LifeCommentLikeListener likeListener) {
        this.likeListener = likeListener;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final LifeCommentItem item, final int position, boolean isScrolling) {
        holder.setText(R.id.tv_nickname, item.getNickname());
        // The badge is hidden only when the user has neither a certification nor a title
        holder.getView(R.id.fb_category_name).setVisibility(StringUtils.isEmpty(item.getCertName()) && StringUtils.isEmpty(item.getUserTitle()) ? View.GONE : View.VISIBLE);
        // A certification name takes priority over the user title in the badge. The title is shown
        // only when the certification name is empty.
        if (!StringUtils.isEmpty(item.getCertName())) {
            ((FancyButton) holder.getView(R.id.fb_category_name)).setText(item.getCertName());
        } else {
            ((FancyButton) holder.getView(R.id.fb_category_name)).setText(item.getUserTitle());
        }
        holder.setText(R.id.tv_content, InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getText()));
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlashAlt("" + item.getTime()));
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(item.getAvatar(), avatarSize, 90, 2));
        holder.getView(R.id.tv_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeListener.onItemClick(item);
            }
        });
        holder.getView(R.id.iv_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeListener.onItemClick(item);
            }
        });
        // The iv_right marker appears only on the comment whose id equals the accepted reply id.
        if (selectedPosition == item.getId()) {
            holder.getView(R.id.iv_right).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_right).setVisibility(View.GONE);
        }
        // A count of 0 shows the label "赞" instead of the number.
        if (item.getDingAmount() != 0) {
            holder.setText(R.id.tv_like_count, "" + item.getDingAmount());
        } else {
            holder.setText(R.id.tv_like_count, "赞");
        }
        // A comment counts as liked when its id is in AppContext's collected ids. That state
        // enables iv_like and switches the count colour from color_8 to color_1.
        if (AppContext.getInstance().getCollectedIds().contains(item.getId())) {
            holder.getView(R.id.iv_like).setEnabled(true);
            ((TextView) holder.getView(R.id.tv_like_count)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
        } else {
            holder.getView(R.id.iv_like).setEnabled(false);
            ((TextView) holder.getView(R.id.tv_like_count)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
        }
        // Floating "+1" label: moves up while fading out, then is moved back and the row refreshed
        final TextView view = ((TextView) holder.getView(R.id.tv_animation));
        // Each bind builds a fresh set for this row's label. It lifts the label 50 units from its
        // current offset while fading alpha from 1 to 0, over 800 ms.
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), view.getTranslationY() - 50),
                ObjectAnimator.ofFloat(view, "alpha", 1, 0)
        );
        set.setDuration(800);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Starts a separate animator that moves the label back down 50 units, then
                // refreshes the row at the position captured at bind time.
                ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), view.getTranslationY() + 50).start();
                notifyItemChanged(position);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        holder.getView(R.id.rl_good).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation plays only for a comment not yet collected, but the listener is
                // told about every tap, liked or not.
                if (!AppContext.getInstance().getCollectedIds().contains(item.getId())) {
                    set.start();
                }
                if (likeListener != null) {
                    likeListener.onLikeClick(position, item);
                }
            }
        });
    }

    /**
     * Stores a comment id, not a position. It does not notify the adapter, so the marker moves
     * only when rows are next bound.
     */
    public void setAcceptedReplyId(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_life_comment;
    }

    /**
     * onLikeClick receives the bound position and the item, and onItemClick fires for name and
     * avatar taps.
     */
    public interface LifeCommentLikeListener {
        void onLikeClick(int position, LifeCommentItem item);

        void onItemClick(LifeCommentItem item);
    }
}
