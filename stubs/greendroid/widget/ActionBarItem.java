/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An item on the right of an {@link ActionBar}, shown by the view its subclass creates. The
 * content description is also the item's label when it has no icon.
 */
public abstract class ActionBarItem {

    /** Items of a ready-made kind, added with {@link ActionBar#addItem(Type)}. */
    public enum Type {
        Refresh, TakePhoto
    }

    protected Drawable mDrawable;
    protected CharSequence mContentDescription;
    protected View mItemView;
    protected Context mContext;
    protected ActionBar mActionBar;
    private int mItemId;

    void setActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
        mContext = actionBar.getContext();
    }

    public ActionBarItem setDrawable(Drawable drawable) {
        if (drawable != mDrawable) {
            mDrawable = drawable;
            if (mItemView != null) {
                onDrawableChanged();
            }
        }
        return this;
    }

    public CharSequence getContentDescription() {
        return mContentDescription;
    }

    public ActionBarItem setContentDescription(CharSequence contentDescription) {
        if (contentDescription != mContentDescription) {
            mContentDescription = contentDescription;
            if (mItemView != null) {
                onContentDescriptionChanged();
            }
        }
        return this;
    }

    /** The id given when the item was added to the action bar. */
    public int getItemId() {
        return mItemId;
    }

    void setItemId(int itemId) {
        mItemId = itemId;
    }

    /** The item's view, created on first use. */
    public View getItemView() {
        if (mItemView == null) {
            mItemView = createItemView();
            prepareItemView();
        }
        return mItemView;
    }

    protected abstract View createItemView();

    /** Fills the freshly created view from the drawable and the content description. */
    protected void prepareItemView() {
    }

    protected void onDrawableChanged() {
    }

    protected void onContentDescriptionChanged() {
    }

    static ActionBarItem createWithType(ActionBar actionBar, Type type) {
        switch (type) {
            case Refresh:
                return actionBar.newActionBarItem(LoaderActionBarItem.class)
                        .setDrawable(actionBar.getResources().getDrawable(android.R.drawable.ic_menu_rotate))
                        .setContentDescription("刷新");
            case TakePhoto:
            default:
                return actionBar.newActionBarItem(NormalActionBarItem.class)
                        .setDrawable(actionBar.getResources().getDrawable(android.R.drawable.ic_menu_camera))
                        .setContentDescription("拍照");
        }
    }
}
