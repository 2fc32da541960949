/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.dordator.news.R;

/**
 * The bar at the top of a GDActivity: a home button, a title, and items on the right. Its left part
 * can be replaced with a layout ({@link #setCustomLayout}); in that layout the view with id
 * gd_action_bar_home_item becomes the home button and the TextView with id gd_action_bar_title
 * shows the title. Clicks reach the OnActionBarListener with the item's position, or
 * {@link OnActionBarListener#HOME_ITEM} for the home button.
 */
public class ActionBar extends LinearLayout {

    public enum Type {
        Normal
    }

    public interface OnActionBarListener {

        int HOME_ITEM = -1;

        void onActionBarItemClicked(int position);
    }

    private OnActionBarListener mOnActionBarListener;
    private ImageButton mHomeButton;
    private Drawable mHomeDrawable;
    private TextView mTitleView;
    private CharSequence mTitle;
    private final List<ActionBarItem> mItems = new ArrayList<ActionBarItem>();

    private final OnClickListener mClickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnActionBarListener == null) {
                return;
            }
            if (v == mHomeButton) {
                mOnActionBarListener.onActionBarItemClicked(OnActionBarListener.HOME_ITEM);
                return;
            }
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getItemView() == v) {
                    mOnActionBarListener.onActionBarItemClicked(i);
                    return;
                }
            }
        }
    };

    public ActionBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton home = new ImageButton(context);
        home.setId(R.id.gd_action_bar_home_item);
        home.setBackgroundDrawable(null);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        home.setPadding(padding, 0, padding, 0);
        content.addView(home, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        TextView title = new TextView(context);
        title.setId(R.id.gd_action_bar_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setSingleLine(true);
        content.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setContent(content);
    }

    /** Replaces the home button and title part with the given layout; the items stay. */
    public void setCustomLayout(int layoutId) {
        setContent(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
    }

    private void setContent(View content) {
        removeAllViews();
        addView(content, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        View home = content.findViewById(R.id.gd_action_bar_home_item);
        mHomeButton = home instanceof ImageButton ? (ImageButton) home : null;
        if (mHomeButton != null) {
            mHomeButton.setOnClickListener(mClickHandler);
            if (mHomeDrawable != null) {
                mHomeButton.setImageDrawable(mHomeDrawable);
            }
        }
        View title = content.findViewById(R.id.gd_action_bar_title);
        mTitleView = title instanceof TextView ? (TextView) title : null;
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
        }
        for (ActionBarItem item : mItems) {
            addItemView(item);
        }
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        mOnActionBarListener = listener;
    }

    /** Makes an item of the given class for this bar; it shows once added. */
    public <T extends ActionBarItem> T newActionBarItem(Class<T> klass) {
        T item;
        try {
            item = klass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(klass + " cannot be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(klass + " cannot be instantiated", e);
        }
        item.setActionBar(this);
        return item;
    }

    public ActionBarItem addItem(ActionBarItem.Type type) {
        return addItem(ActionBarItem.createWithType(this, type));
    }

    public ActionBarItem addItem(ActionBarItem item) {
        return addItem(item, 0);
    }

    public ActionBarItem addItem(ActionBarItem item, int itemId) {
        item.setItemId(itemId);
        mItems.add(item);
        addItemView(item);
        return item;
    }

    private void addItemView(ActionBarItem item) {
        View view = item.getItemView();
        view.setOnClickListener(mClickHandler);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public ActionBarItem getItem(int position) {
        return mItems.get(position);
    }

    public void removeItem(ActionBarItem item) {
        removeItem(mItems.indexOf(item));
    }

    public void removeItem(int position) {
        if (position >= 0 && position < mItems.size()) {
            removeView(mItems.remove(position).getItemView());
        }
    }
}
