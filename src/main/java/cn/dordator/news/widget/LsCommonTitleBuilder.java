/*
 * Wraps a title bar found by R.id.rl_titlebar in an activity or a parent view, and offers
 * chainable setters for the centre title, the left and right icons, the left and right texts, and
 * their clicks. The constructors look up the child views once. If the bar is not found, rootView
 * and every child field stay null; setRightClickListener then does nothing, and the other setters
 * that touch a view throw NullPointerException. The text setters hide their view when the string
 * is null or empty.
 */
package cn.dordator.news.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;

public class LsCommonTitleBuilder {

    public LsCommonTitleBuilder(Activity activity) {
        // The two constructors differ only in where rl_titlebar is searched: an activity's window
        // or a given parent view.
        rootView = activity.findViewById(R.id.rl_titlebar);
        if (rootView != null) {
            titleView = (TextView) rootView.findViewById(R.id.titlebar_tv);
            leftIconView = (ImageView) rootView.findViewById(R.id.titlebar_iv_left);
            rightIconView = (ImageView) rootView.findViewById(R.id.titlebar_iv_right);
            leftTextView = (TextView) rootView.findViewById(R.id.titlebar_tv_left);
            rightTextView = (TextView) rootView.findViewById(R.id.titlebar_tv_right);
        }
    }

    public LsCommonTitleBuilder(View parent) {
        rootView = parent.findViewById(R.id.rl_titlebar);
        if (rootView != null) {
            titleView = (TextView) rootView.findViewById(R.id.titlebar_tv);
            leftIconView = (ImageView) rootView.findViewById(R.id.titlebar_iv_left);
            rightIconView = (ImageView) rootView.findViewById(R.id.titlebar_iv_right);
            leftTextView = (TextView) rootView.findViewById(R.id.titlebar_tv_left);
            rightTextView = (TextView) rootView.findViewById(R.id.titlebar_tv_right);
        }
    }

    /**
     * Null when rl_titlebar was not found; the child fields are then null too.
     */
    private View rootView;
    private TextView titleView;
    private ImageView leftIconView;
    private TextView leftTextView;
    private ImageView rightIconView;
    private TextView rightTextView;

    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        // Replaces only rootView; the title, icon and text fields still point at the views found
        // by the constructor.
        this.rootView = rootView;
    }

    public LsCommonTitleBuilder setBackgroundRes(int res) {
        rootView.setBackgroundResource(res);
        return this;
    }

    public LsCommonTitleBuilder setTitleDrawable(int res) {
        // Loaded from the application's resources rather than the activity's.
        Drawable drawable = AppContext.getInstance().getResources()
                .getDrawable(res);
        // Bounds must be set by hand because setCompoundDrawables draws a drawable with its
        // current bounds; here they are its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        // The drawable goes on the right of the title text, separated by the space_3 dimension.
        titleView.setCompoundDrawables(null, null, drawable, null);
        titleView.setCompoundDrawablePadding((int) AppContext.getInstance().getResources().getDimension(R.dimen.space_3));
        return this;
    }

    /**
     * setTitle
     */
    public LsCommonTitleBuilder setTitle(String str) {
        // The text is set even when hidden, so an empty title clears the old text too.
        titleView.setVisibility(TextUtils.isEmpty(str) ? View.GONE
                : View.VISIBLE);
        titleView.setText(str);
        return this;
    }

    public LsCommonTitleBuilder setTitleClickListener(View.OnClickListener listener) {
        titleView.setOnClickListener(listener);
        return this;
    }


    /**
     * 左侧的icon
     *
     * @param res
     * @return
     */
    public LsCommonTitleBuilder setLeftIcon(int res) {
        // Only a positive resource id shows the icon. Passing 0 hides it and leaves the previous
        // image in place.
        leftIconView.setVisibility(res > 0 ? View.VISIBLE : View.GONE);
        if (res > 0) {
            leftIconView.setImageResource(res);
        }
        return this;
    }

    /**
     * 左侧文本
     *
     * @param str
     * @return
     */
    public LsCommonTitleBuilder setLeftText(String str) {
        leftTextView.setVisibility(TextUtils.isEmpty(str) ? View.GONE
                : View.VISIBLE);
        leftTextView.setText(str);
        return this;
    }

    /**
     * 左上角点击事件
     *
     * @param listener
     * @return
     */
    public LsCommonTitleBuilder setLeftClickListener(
            View.OnClickListener listener) {
        leftIconView.setOnClickListener(listener);
        leftTextView.setOnClickListener(listener);
        return this;
    }

    /**
     * 右侧icon
     */
    public LsCommonTitleBuilder setRightIcon(int res) {
        rightIconView.setVisibility(res > 0 ? View.VISIBLE : View.GONE);
        // Unlike setLeftIcon, setImageResource is called for any res, including 0.
        rightIconView.setImageResource(res);
        return this;
    }

    /**
     * 右侧文本
     */
    public LsCommonTitleBuilder setRightText(String str) {
        rightTextView.setVisibility(TextUtils.isEmpty(str) ? View.GONE
                : View.VISIBLE);
        rightTextView.setText(str);
        return this;
    }

    /**
     * Shows or hides the right side, icon and text together.
     */
    public LsCommonTitleBuilder setRightVisibility(int visibility) {
        // Expects one of View's visibility constants, applied to the right icon and the right text
        // alike.
        rightIconView.setVisibility(visibility);
        rightTextView.setVisibility(visibility);
        return this;
    }

    public LsCommonTitleBuilder setRightEnabled(boolean enabled) {
        // Only the right text view is enabled or disabled; the right icon keeps its state.
        rightTextView.setEnabled(enabled);
        return this;
    }

    /**
     * 右上角点击事件(包括icon)
     */
    public LsCommonTitleBuilder setRightClickListener(View.OnClickListener listener) {
        // The click setter that checks rootView, so it does nothing when no title bar was found.
        if (rootView != null) {
            rightIconView.setOnClickListener(listener);
            rightTextView.setOnClickListener(listener);
        }
        return this;
    }

    public View getTitleBarView() {
        // Returns the same view as getRootView.
        return rootView;
    }

    public int getTitleId() {
        // The id getters return the child views' ids, for example to compare with v.getId() in a
        // shared click handler.
        return titleView.getId();
    }

    public int getLeftTextId() {
        return leftTextView.getId();
    }

    public int getLeftIconId() {
        return leftIconView.getId();
    }

    public int getRightTextId() {
        return rightTextView.getId();
    }

    public int getRightIconId() {
        return rightIconView.getId();
    }

    public View getRightIconView() {
        return rightIconView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public ImageView getLeftIconView() {
        // Reading the left icon also makes it visible.
        leftIconView.setVisibility(View.VISIBLE);
        return leftIconView;
    }

    public TextView getLeftTextView() {
        return leftTextView;
    }

    public TextView getTitleView() {
        return titleView;
    }

}
