/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.widget.BaseAdapter;

/** Supplies the pages of a {@link PagedView}, one view per position. */
public abstract class PagedAdapter extends BaseAdapter {
}
