/*
 * Shows the nested replies of one comment as a vertical stack of rows built by a SubFloorFactory,
 * and draws an optional drawable behind each row. Callers set the comment, factory and listener,
 * then call populateChildren. It adds one row per reply, or, when the comment is marked as folded,
 * four rows with a tap target in the third. Tapping that target fetches the remaining replies from
 * the server, splices them in before the last reply and rebuilds every row. Row taps go to the
 * listener with the reply stored in the row's tag, plus the root view and position set earlier.
 */
package cn.dordator.news.feature.news.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.dordator.news.R;
import cn.dordator.news.bean.news.Comment;
import cn.dordator.news.bean.news.SubComment;
import cn.dordator.news.bean.news.SubCommentList;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;

/**
 * 该控件的作用是中间的子楼部分
 * 
 */
public class FloorView extends LinearLayout implements View.OnClickListener {

    // 显示在子楼view上的图案
    private Drawable boundDrawable;
    /**
     * Three density-independent pixels converted to screen pixels in initView; at density 2.0 this
     * is 6.
     */
    private int orientationPadding;

    // 所需的设置参数
    private SubFloorFactory factory;
   
    /**
     * Optional; when it is null, row taps are ignored.
     */
    private OnFloorChildClickListener itemClickListener;
    /**
     * Opaque values, together with rootView, passed unchanged to the listener with each row tap.
     */
    private int position;
    private View rootView;

    /**
     * Source of the rows; populateChildren and the load-more callback read and modify its reply
     * list and expanded flag in place.
     */
    private Comment comment;

    /**
     * 点击时间监听
     *
     */
    public interface OnFloorChildClickListener {
        /**
         * view is the tapped row and comment is the reply taken from that row's tag.
         */
        public void onChildClick(View rootView, View view, SubComment comment,
                                 int position);
    }

    public FloorView(Context context) {
        super(context);
        initView(context);
    }

    public FloorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FloorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOnItemClickListener(OnFloorChildClickListener l) {
        this.itemClickListener = l;
    }

    /**
     * Returns the comment's live reply list, so replies added by the load-more callback show up
     * here; setDatas must be called first.
     */
    public List<SubComment> getDatas() {
        return comment.getSubComments();
    }

    public void setDatas(Comment comment) {
        this.comment = comment;
    }



    public void setBoundDrawer(Drawable boundDrawable) {
        this.boundDrawable = boundDrawable;
    }

    public void setFactory(SubFloorFactory factory) {
        this.factory = factory;
    }

    /**
     * Counts row views, not replies, so a folded comment reports four rows until it is expanded.
     */
    public int getFloorNum() {
        return this.getChildCount();
    }

    private void initView(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        orientationPadding = (int) (3 * context.getResources()
                .getDisplayMetrics().density);
        this.setBackgroundResource(R.drawable.border_reply_yellow);
    }

    /**
     * Appends rows without clearing existing ones, so it expects an empty view, and it needs
     * comment and factory set beforehand.
     */
    public void populateChildren() {
        // An expanded value of 0 means show every reply. Any other value means a folded view,
        // which reads indices 0 to 3 and so needs at least four replies.
        if (comment.getExpanded() == 0) {
            for (int i = 0; i < comment.getSubComments().size(); i++) {
                SubComment subComment = comment.getSubComments().get(i);
                // Only the last row hides its top line; with three replies, rows 0 and 1 get the
                // line and row 2 does not.
                View v = factory.createSubFloorWithTopLine(subComment, this, !(i == comment.getSubComments().size() - 1));
                v.setTag(subComment);
                v.setOnClickListener(this);
                addView(v);
            }
        } else {
            // 前两个楼层
            View childView = factory.createSubFloorWithTopLine(comment.getSubComments().get(0), this, true);
            childView.setOnClickListener(this);
            childView.setTag(comment.getSubComments().get(0));
            addView(childView);
            childView = factory.createSubFloorWithTopLine(comment.getSubComments().get(1), this, true);
            childView.setTag(comment.getSubComments().get(1));
            childView.setOnClickListener(this);
            addView(childView);

            // 中间的隐藏楼层
            childView = factory.createExpandedSubFloor(comment.getSubComments().get(2), this, true);
            childView.setTag(comment.getSubComments().get(2));
            childView.setOnClickListener(this);

            // 隐藏的点击括展开
            childView.findViewById(R.id.hide_sub_floor_content).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests news/{newsId}/comment/{commentId}/loadmore through the shared
                    // simple HTTP client; nothing on screen changes until the response arrives.
                    DataManage.request(URLs.buildApiUrl("news/%s/comment/%s/loadmore", comment.getNewsId() + "", comment.getId() + ""), HttpParamsFactory.HttpParamType.SIMPLE, KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), null, 0, new HttpCallBack() {
                        @Override
                        public void onSuccess(String s) {
                            super.onSuccess(s);
                            SubCommentList subCommentList = new SubCommentList();
                            try {
                                // The reply array is read from the response's data field; on a
                                // parse error the rows stay as they were.
                                subCommentList.parseArray(new JSONObject(s).getJSONArray("data"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            // Inserts the fetched replies before the last one, which keeps that
                            // reply at the end: [a,b,c,d] plus fetched [x,y] with addAll at index
                            // 3 gives [a,b,c,x,y,d].
                            comment.getSubComments().addAll(comment.getSubComments().size() - 1, subCommentList.getItems());
                            removeAllViews();
                            // Clearing the flag makes any later populateChildren call take the
                            // show-all branch for this comment.
                            comment.setExpanded(0);
                            for (SubComment subComment : comment.getSubComments()) {
                                // Collapsed rows show the top line and no hidden-floor bar, so the
                                // rebuilt stack has no further load-more target.
                                View v = factory.createCollapsedSubFloor(subComment, FloorView.this);
                                v.setTag(subComment);
                                v.setOnClickListener(FloorView.this);
                                addView(v);
                            }
                            // The new rows get their layout params here, as in the first build.
                            layoutChildren();
                        }

                        @Override
                        public void onFailure(int t, String strMsg) {
                            // On failure the folded rows stay as they are and the bar can be
                            // tapped again.
                            super.onFailure(t, strMsg);
                        }
                    });

                }
            });
            addView(childView);


            // 最后一个
            childView = factory.createSubFloorWithTopLine(comment.getSubComments().get(3), this, false);
            childView.setTag(comment.getSubComments().get(3));
            childView.setOnClickListener(this);
            addView(childView);
        }
        layoutChildren();
    }

    /**
     * Gives every row full width, wrapped height and top-centre gravity, and clears this view's
     * own padding on each pass.
     */
    public void layoutChildren() {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = this.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            // Inside this loop childCount - i - 1 is never negative, so its minimum with 0 is 0
            // and each right margin is 0; with 4 rows, i = 0 gives min(3, 0) = 0.
            int margin = Math.min((childCount - i - 1), 0)
                    * orientationPadding;
            layoutParams.leftMargin = 0;
            setPadding(0, 0, 0, 0);
            layoutParams.rightMargin = margin;
            if (i == childCount - 1) {
                layoutParams.topMargin = 0;
            } else {
                // Here childCount - i is at least 1, so the top margin also computes to 0, the
                // same as the last row's.
                layoutParams.topMargin = orientationPadding
                        * Math.min(childCount - i, 0);
            }

            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * Paints the bound drawable over each row's rectangle, last row first, before super draws the
     * rows, so the rows appear on top of it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int gridLineCount = this.getChildCount();

        // boundDrawable is not nul
        if (boundDrawable != null && gridLineCount > 0) {
            for (int i = gridLineCount - 1; i >= 0; i--) {
                View v = this.getChildAt(i);
                boundDrawable.setBounds(v.getLeft(), v.getTop(), v.getRight(),
                        v.getBottom());
                boundDrawable.draw(canvas);
            }

        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no rows the view takes no space, whatever measure specs the parent passes.
        if (getChildCount() <= 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 点击某一个楼层时通知监听器
     */
    @Override
    public void onClick(View v) {
        // The tag holds the row's SubComment, set when the row was added.
        if (itemClickListener != null) {
            itemClickListener.onChildClick(rootView, v,
                    (SubComment) v.getTag(), position);
        }

    }

}
