/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of {@link QuickAction}s shown at an anchor view. A subclass sets the content view and
 * shows the actions in it ({@link #populateQuickActions}), and tells
 * {@link #getOnQuickActionClickListener()} which one was tapped. The popup goes under the anchor,
 * or over it when there is more room above, overlapping it by the arrow offset.
 */
public abstract class QuickActionWidget extends PopupWindow {

    public interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context mContext;
    private final List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
    private boolean mIsDirty;
    private OnQuickActionClickListener mOnQuickActionClickListener;
    private int mArrowOffsetY;

    public QuickActionWidget(Context context) {
        super(context);
        mContext = context;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    protected Context getContext() {
        return mContext;
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        mOnQuickActionClickListener = listener;
    }

    protected OnQuickActionClickListener getOnQuickActionClickListener() {
        return mOnQuickActionClickListener;
    }

    public void addQuickAction(QuickAction action) {
        if (action != null) {
            mQuickActions.add(action);
            mIsDirty = true;
        }
    }

    public void clearAllQuickActions() {
        if (!mQuickActions.isEmpty()) {
            mQuickActions.clear();
            mIsDirty = true;
        }
    }

    /** How far the popup reaches over its anchor, in pixels. */
    public void setArrowOffsetY(int offsetY) {
        mArrowOffsetY = offsetY;
    }

    /** Shows the actions in the content view; called before showing when they have changed. */
    protected abstract void populateQuickActions(List<QuickAction> quickActions);

    public void show(View anchor) {
        View contentView = getContentView();
        if (contentView == null) {
            throw new IllegalStateException("QuickActionWidget has no content view");
        }
        if (mIsDirty) {
            populateQuickActions(mQuickActions);
            mIsDirty = false;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        contentView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = contentView.getMeasuredHeight();
        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
        int popupY = onTop ? anchorRect.top - height + mArrowOffsetY : anchorRect.bottom - mArrowOffsetY;
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, popupY);
    }
}
