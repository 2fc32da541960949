/*
 * Binds LifeItem posts into item_life rows of a RecyclerView, filling name, emoji-processed text,
 * category, time, watermarked pictures and an avatar thumbnail, then sending every tap to a
 * ClickListener. convert hands each row to bindItem, which finishes by calling bindStates and then
 * bindAnswerButtons; all three read the editMode flag fixed at construction. In normal mode the
 * status button and the answer buttons follow the item's status and comment count; in edit mode,
 * items awaiting audit get a pending label and modify/delete buttons that still fire the same two
 * callbacks. Each state branch sets visibility and text explicitly, so a recycled holder doesn't
 * keep the previous row's look.
 */
package cn.dordator.news.home.support;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import mehdi.sakout.fancybuttons.FancyButton;

public class LifeListAdapter extends LsBaseRecyclerViewAdapter<LifeItem> {

    /**
     * Receives every tap from every row this adapter binds; the constructor guarantees it is
     * non-null.
     */
    ClickListener listener;

    /**
     * 是否为编辑模式
     */
    boolean editMode = false;

    /**
     * Width and height handed to URLs.getThumbUrl when requesting the avatar thumbnail.
     */
    float[] avatarSize = new float[]{40f, 40f};

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, LifeItem item, int pos, boolean isScrolling) {
        bindItem(holder, item, pos, isScrolling);
    }


    /**
     * Starts in normal (non-edit) mode.
     */
    public LifeListAdapter(RecyclerView view, Collection<LifeItem> datas, ClickListener listener) {
        this(view, datas, listener, false);
    }

    public LifeListAdapter(RecyclerView view, Collection<LifeItem> datas, ClickListener listener, boolean editMode) {
        super(view, datas);
        // A null listener is replaced with the no-op default, which is why the onClick bodies
        // below call listener without a null check.
        this.listener = listener == null ? createDefaultListener() : listener;
        this.editMode = editMode;
    }


    public void bindItem(final LsBaseRecyclerAdapterHolder holder, final LifeItem item, int pos, boolean isScrolling) {
        TextView tv_content = holder.getView(R.id.tv_content);
        // Caps the post text at five lines, cutting the end with an ellipsis.
        tv_content.setMaxLines(5);
        tv_content.setEllipsize(TextUtils.TruncateAt.END);
        holder.setText(R.id.tv_name, item.getNickname());
        // Text goes through InputHelper.displayEmoji with the application's resources before it is
        // shown.
        holder.setText(R.id.tv_content, InputHelper.displayEmoji(AppContext.getInstance().getResources(), item.getText()));
        TextView t = holder.getView(R.id.tv_category_name);
        t.setText(item.getCategoryName());
        // The numeric time is turned into a string by concatenating an empty string, and
        // Utils.formatDateTimeSlash formats that string.
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash(item.getTime() + ""));
        // Pictures go to the multi_pic view with the watermark flag on.
        holder.setImagesWithWaterMark(R.id.multi_pic, item.getPics(), true);
        holder.setImageUrl(R.id.iv_avatar, URLs.getThumbUrl(item.getAvatar(), avatarSize, 90f, 2));


        // Name and avatar both report onItemClicked, so the two taps behave the same.
        holder.getView(R.id.tv_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(item);
            }
        });

        holder.getView(R.id.iv_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(item);
            }
        });
        // Status first, then the bottom buttons; each touches its own views and both depend on
        // editMode.
        bindStates(holder, item, pos, isScrolling);
        bindAnswerButtons(holder, item, pos, isScrolling);
    }

    protected void bindStates(final LsBaseRecyclerAdapterHolder holder, final LifeItem item, int pos, boolean isScrolling) {
        //topic 文字状态标识通用,不区分是否已经解决
        holder.setText(R.id.tv_states, item.getStatusText());
        // Edit mode: tv_states shows the status text only for items awaiting audit, and the styled
        // fb_states button is always hidden.
        if (editMode) {
            //编辑模式 文字类状态，只展示待审核
            holder.getView(R.id.tv_states).setVisibility(item.isAuditPending() ? View.VISIBLE : View.GONE);
            holder.getView(R.id.fb_states).setVisibility(View.GONE);
        } else {
            //非编辑模式，具有回复类型的标记  已解决 未回复
            holder.getView(R.id.tv_states).setVisibility(View.GONE);
            // Normal mode: status 3 gets an outlined '已解决' button (white fill, color_7 border,
            // color_6 text), status 1 gets a '未回复' button filled with btn_click_bg, and any other
            // status hides it. Text, colors, focus color and border are set in both branches, so a
            // recycled button moving from one status to the other is fully repainted.
            if (item.getStatus() == 3) {
                holder.getView(R.id.fb_states).setVisibility(View.VISIBLE);
                ((FancyButton) holder.getView(R.id.fb_states)).setText("已解决");
                ((FancyButton) holder.getView(R.id.fb_states)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_6));
                (holder.getView(R.id.fb_states)).setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.white));
                ((FancyButton) holder.getView(R.id.fb_states)).setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.transparent));
                ((FancyButton) holder.getView(R.id.fb_states)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.color_7));

            } else if (item.getStatus() == 1) {
                holder.getView(R.id.fb_states).setVisibility(View.VISIBLE);
                ((FancyButton) holder.getView(R.id.fb_states)).setText("未回复");
                ((FancyButton) holder.getView(R.id.fb_states)).setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
                (holder.getView(R.id.fb_states)).setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
                ((FancyButton) holder.getView(R.id.fb_states)).setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
                ((FancyButton) holder.getView(R.id.fb_states)).setBorderColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
            } else {
                holder.getView(R.id.fb_states).setVisibility(View.GONE);
            }

        }
    }


    /**
     * Both click listeners are attached the same way in every mode; only the icons and labels
     * below depend on the mode.
     */
    protected void bindAnswerButtons(final LsBaseRecyclerAdapterHolder holder, final LifeItem item, int i, boolean isScrolling) {
        holder.getView(R.id.ll_answerd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAnsweredClicked(item);
            }
        });
        holder.getView(R.id.ll_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAnswerClicked(item);
            }
        });
        // Modify/delete appear only when editMode is on and the item awaits audit; an edit-mode
        // item that isn't pending keeps the normal answer buttons.
        if (item.isAuditPending() && editMode) {
            holder.setImageResource2(R.id.iv_answered, R.mipmap.icon_modify);
            holder.setImageResource2(R.id.iv_answer, R.mipmap.delete);
            holder.setText(R.id.txt_answerd, "修改");
            holder.setText(R.id.txt_answer, "删除");
        } else {
            holder.setImageResource2(R.id.iv_answered, R.mipmap.answerd);
            holder.setImageResource2(R.id.iv_answer, R.mipmap.comment_2);
            // The comment count fills the %s, so a count of 7 shows as '已回答(7)'.
            holder.setText(R.id.txt_answerd, String.format("已回答(%s)", item.getCommentAmount()));
            holder.setText(R.id.txt_answer, "立即回答");
        }

    }


    @Override
    public int getLayoutId(int type) {
        // The view type is ignored; every row uses item_life.
        return R.layout.item_life;
    }


    /**
     * 设置列表项内置控件的监听器
     */
    public interface ClickListener {

        /**
         * 点击用户昵称或头像
         */
        void onItemClicked(LifeItem item);

        /**
         * 点击已回答（编辑模式下为修改）
         */
        void onAnsweredClicked(LifeItem item);

        /**
         * 点击立即回答（编辑模式下为删除）
         */
        void onAnswerClicked(LifeItem item);

    }

    /**
     * Returns a listener whose three callbacks do nothing; the constructor uses it when it is
     * given no listener.
     */
    public ClickListener createDefaultListener() {
        return new ClickListener() {
            @Override
            public void onItemClicked(LifeItem item) {

            }

            @Override
            public void onAnsweredClicked(LifeItem item) {

            }

            @Override
            public void onAnswerClicked(LifeItem item) {

            }
        };
    }


}
