/*
 * Binds each Comment into a comment_list_item row of a RecyclerView: medal badges, avatar, date,
 * nickname, emoji-rendered text, like count and like state, plus a FloorView of nested replies
 * when the comment has any. Three callback fields, set through setters, are shared by every row;
 * the nickname and avatar handlers call the user-page callback without a null check, so it has to
 * be set before those are tapped. Long text is folded to five lines after the first layout pass,
 * and a Boolean tag left on the text view tells the click handler whether to fold/unfold or open
 * the popup.
 */
package cn.dordator.news.feature.news.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.news.Comment;
import cn.dordator.news.bean.news.SmallMedal;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.feature.news.view.FloorView;
import cn.dordator.news.feature.news.view.SubFloorFactory;
import cn.dordator.news.feature.user.support.MyMedalListAdapter;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import org.kymjs.kjframe.utils.DensityUtils;

public class CommentAdapter extends LsBaseRecyclerViewAdapter<Comment> {
    /**
     * Invoked when a comment whose text needs no folding is tapped; receives the row's itemView,
     * the comment and its adapter position.
     */
    public interface OnShowPopClickListener {
        void onPopClick(View v, Entity comment, int position);
    }

    /**
     * Invoked with the bound comment when its nickname or avatar is tapped.
     */
    public interface OnUserHomePageClickListener {
        void onUserHomePageClick(Comment comment);
    }

    public interface LikeListener {
        void onLike();
    }

    public interface DisLikeListener {
        void onDisLike();
    }

    /**
     * Optional: the content click handler skips it when null.
     */
    private OnShowPopClickListener showPopClickListener;
    private OnUserHomePageClickListener userHomePageClickListener;
    /**
     * Handed to each row's FloorView at bind time, so a change reaches only rows bound afterwards.
     */
    private FloorView.OnFloorChildClickListener floorChildClickListener;

    public void setShowPopClickListener(OnShowPopClickListener showPopClickListener) {
        this.showPopClickListener = showPopClickListener;
    }

    public void setUserHomePageClickListener(OnUserHomePageClickListener userHomePageClickListener) {
        this.userHomePageClickListener = userHomePageClickListener;
    }

    public void setFloorChildClickListener(FloorView.OnFloorChildClickListener floorChildClickListener) {
        this.floorChildClickListener = floorChildClickListener;
    }

    public CommentAdapter(RecyclerView recyclerView, Collection<Comment> comments) {
        super(recyclerView, comments);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.comment_list_item;
    }

    @Override
    public void convert(final LsBaseRecyclerAdapterHolder holder, final Comment data, final int position, boolean isScrolling) {
        //一楼
        final TextView floorDate = (TextView) holder.getView(R.id.floor_date);
        LinearLayout llBadges = (LinearLayout) holder.getView(R.id.ll_badges);
        // Rows are recycled, so badges from the previously bound comment are cleared before this
        // comment's medals are added.
        llBadges.removeAllViews();
        for (SmallMedal medal : data.getMedals()) {
            ImageView medalImageView = new ImageView(AppContext.getInstance());
            // an unknown medal is skipped
            if (MyMedalListAdapter.selectedMedalIcons.indexOfKey(medal.getId()) < 0) {
                continue;
            }
            medalImageView.setBackgroundResource(MyMedalListAdapter.selectedMedalIcons.get(medal.getId()));
            // Each badge is a 17dp square converted to pixels; the margins below are raw pixels, 3
            // on the left and 3 at the bottom.
            int len = DensityUtils.dip2px(AppContext.getInstance(), 17);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(len, len);
            layout.setMargins(3, 0, 0, 3);
            medalImageView.setLayoutParams(layout);
            llBadges.addView(medalImageView);
        }
        final TextView tvFloorUser = (TextView) holder.getView(R.id.floor_username);
        final TextView content = (TextView) holder.getView(R.id.floor_content);
        final TextView likeCount = (TextView) holder.getView(R.id.tv_like_count);
        final ImageView floorAvater = (ImageView) holder.getView(R.id.floor_avater);

        ImageLoaderUtil.displayUrl(data.getAvatar(), floorAvater);
        floorDate.setText(Utils.formatDateTimeSlashAlt(data.getRtime() + ""));
        tvFloorUser.setText(data.getNickname());
        tvFloorUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userHomePageClickListener.onUserHomePageClick(data);
            }
        });
        floorAvater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userHomePageClickListener.onUserHomePageClick(data);
            }
        });
        // Reset to unlimited so the layout pass below measures the full text height, not a limit
        // left by a recycled row.
        content.setMaxLines(Integer.MAX_VALUE);
        content.setText(InputHelper.displayEmoji(AppContext.getInstance().getResources(), data.getText()));
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Line count is estimated as height divided by line height with integer
                        // division: a 300px view at 50px per line gives 6, which folds to 5 lines
                        // and tags false; 250px gives 5 and tags true.
                        if (content.getHeight() / content.getLineHeight() > 5) {
                            content.setMaxLines(5);
                            content.setTag(false);
                        } else //当行数少于等5的时候取消折叠
                            content.setTag(true);
                        // Removed after the first callback so the measurement runs once per bind
                        // instead of on every later layout.
                        content.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag comes from the layout listener above: true sends the tap to the popup
                // callback, false toggles the fold.
                if (((Boolean) content.getTag())) {
                    if (showPopClickListener != null)
                        showPopClickListener.onPopClick(holder.itemView, data, position);
                } else
                {
                    // Toggles by measuring the current height: folded at 5 lines of 50px, 250/50
                    // gives 5, so the limit becomes 100 and the text expands; expanded to 6 lines,
                    // 300/50 gives 6, so it folds back to 5.
                    if (content.getHeight() / content.getLineHeight() > 5)
                        content.setMaxLines(5);
                    else
                        content.setMaxLines(100);
                }
            }
        });

        likeCount.setText(data.getDingAmount() + "");

        FloorView subFloorView = (FloorView) holder.getView(R.id.sub_floors);
        // Root view, position and child listener are set on every bind, even when the floor view
        // ends up hidden.
        subFloorView.setRootView(holder.itemView);
        subFloorView.setPosition(position);
        subFloorView.setOnItemClickListener(floorChildClickListener);
        if (null != data.getSubComments() && !data.getSubComments().isEmpty()) {
            // Child views from a recycled row are cleared before the factory rebuilds them from
            // this comment's sub comments.
            subFloorView.removeAllViews();
            subFloorView.setVisibility(View.VISIBLE);
            subFloorView.setDatas(data);
            subFloorView.setFactory(new SubFloorFactory());
            subFloorView.populateChildren();
        } else
            subFloorView.setVisibility(View.GONE);
        /***********************点赞楼层*****************************/

        holder.setText(R.id.tv_like_count, data.getDingAmount()+ "");
        // A zero count is shown as the label 赞 instead of 0.
        if (data.getDingAmount() != 0) {
            holder.setText(R.id.tv_like_count, data.getDingAmount() + "");
        } else
            holder.setText(R.id.tv_like_count, "赞");
        // Ids in the app's ignored set get an enabled like icon and color_1 text; all others get a
        // disabled icon and color_8 text.
        if (AppContext.getInstance().getIgnoredIds().contains(data.getId())) {
            holder.getView(R.id.iv_like).setEnabled(true);
            likeCount.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
        } else {
            holder.getView(R.id.iv_like).setEnabled(false);
            likeCount.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
        }

    }
}
