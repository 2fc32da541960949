/*
 * Stand-in for QuickAction (net.londatiga.android), which no registry serves: the members the app
 * calls, written from their callers.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu of {@link ActionItem}s shown under an anchor view, laid out in a row
 * ({@link #HORIZONTAL}) or a column ({@link #VERTICAL}). Tapping an item closes the popup and
 * tells the OnActionItemClickListener the item's position and action id.
 */
public class QuickAction {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout track;
    private OnActionItemClickListener onActionItemClickListener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        track.setBackgroundColor(0xEE333333);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        onActionItemClickListener = listener;
    }

    public void addActionItem(ActionItem action) {
        final int pos = track.getChildCount();
        final int actionId = action.getActionId();

        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        TextView item = new TextView(context);
        item.setText(action.getTitle());
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(padding, padding, padding, padding);
        item.setCompoundDrawablePadding(padding);
        item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                if (onActionItemClickListener != null) {
                    onActionItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
            }
        });
        track.addView(item);
    }

    /** Shows the popup under the anchor, moved by the given offsets in pixels. */
    public void show(View anchor, int xOffset, int yOffset) {
        window.showAsDropDown(anchor, xOffset, yOffset);
    }
}
