/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.app;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.dordator.news.R;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

/**
 * An Activity whose window holds a GreenDroid {@link ActionBar} above a content frame (id
 * gd_action_bar_content_view). The screen's layout goes into the frame with
 * {@link #setActionBarContentView(int)}; action bar item clicks come to
 * {@link #onHandleActionBarItemClick}, and the home button finishes the activity.
 */
public class GDActivity extends Activity {

    private static final String TAG = "GDActivity";

    private ActionBar mActionBar;
    private FrameLayout mContentView;

    private final ActionBar.OnActionBarListener mActionBarListener = new ActionBar.OnActionBarListener() {
        @Override
        public void onActionBarItemClicked(int position) {
            if (position == HOME_ITEM) {
                finish();
            } else if (!onHandleActionBarItemClick(mActionBar.getItem(position), position)) {
                Log.w(TAG, "Unhandled action bar item at position " + position);
            }
        }
    };

    /** Builds the bar and the content frame the first time either is asked for. */
    private void ensureLayout() {
        if (mActionBar != null) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout host = new LinearLayout(this);
        host.setOrientation(LinearLayout.VERTICAL);
        mActionBar = new ActionBar(this);
        mActionBar.setTitle(getTitle());
        mActionBar.setOnActionBarListener(mActionBarListener);
        host.addView(mActionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height)));
        mContentView = new FrameLayout(this);
        mContentView.setId(R.id.gd_action_bar_content_view);
        host.addView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(host);
    }

    public ActionBar getGDActionBar() {
        ensureLayout();
        return mActionBar;
    }

    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Normal;
    }

    /** The frame under the action bar that holds the screen's own views. */
    public FrameLayout getContentView() {
        ensureLayout();
        return mContentView;
    }

    /** Puts the layout in the content frame, in place of what was there. */
    public void setActionBarContentView(int resID) {
        FrameLayout contentView = getContentView();
        contentView.removeAllViews();
        getLayoutInflater().inflate(resID, contentView);
    }

    public ActionBarItem addActionBarItem(ActionBarItem.Type type) {
        return getGDActionBar().addItem(type);
    }

    public ActionBarItem addActionBarItem(ActionBarItem item, int itemId) {
        return getGDActionBar().addItem(item, itemId);
    }

    /**
     * Called for a click on an action bar item other than home; returns whether it was handled.
     */
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        return false;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }
}
