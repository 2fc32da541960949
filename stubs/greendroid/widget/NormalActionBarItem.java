/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** An action bar item showing its icon, or its content description as text when it has no icon. */
public class NormalActionBarItem extends ActionBarItem {

    private TextView mButton;

    @Override
    protected View createItemView() {
        mButton = new TextView(mContext);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                mContext.getResources().getDisplayMetrics());
        mButton.setPadding(padding, 0, padding, 0);
        mButton.setGravity(Gravity.CENTER);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TypedValue background = new TypedValue();
        if (mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)
                && background.resourceId != 0) {
            mButton.setBackgroundResource(background.resourceId);
        }
        return mButton;
    }

    @Override
    protected void prepareItemView() {
        updateButton();
    }

    @Override
    protected void onDrawableChanged() {
        updateButton();
    }

    @Override
    protected void onContentDescriptionChanged() {
        updateButton();
    }

    private void updateButton() {
        Drawable drawable = mDrawable;
        boolean hasIcon = drawable != null && drawable.getIntrinsicWidth() > 0;
        mButton.setCompoundDrawablesWithIntrinsicBounds(hasIcon ? drawable : null, null, null, null);
        mButton.setText(hasIcon ? null : mContentDescription);
        mButton.setContentDescription(mContentDescription);
    }
}
