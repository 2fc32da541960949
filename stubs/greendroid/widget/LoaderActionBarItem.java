/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A {@link NormalActionBarItem} that shows a spinner in place of its icon while loading. */
public class LoaderActionBarItem extends NormalActionBarItem {

    private View mButton;
    private ProgressBar mProgressBar;
    private boolean mLoading;

    @Override
    protected View createItemView() {
        FrameLayout frame = new FrameLayout(mContext);
        mButton = super.createItemView();
        frame.addView(mButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
        frame.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        showLoading();
        return frame;
    }

    public void setLoading(boolean loading) {
        if (loading != mLoading) {
            mLoading = loading;
            if (mProgressBar != null) {
                showLoading();
            }
        }
    }

    private void showLoading() {
        mProgressBar.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        mButton.setVisibility(mLoading ? View.INVISIBLE : View.VISIBLE);
    }
}
