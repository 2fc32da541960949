/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.graphics.drawable.Drawable;

/** One entry of a {@link QuickActionWidget}: an icon and a title. */
public class QuickAction {

    public final Drawable mDrawable;
    public final CharSequence mTitle;

    public QuickAction(Drawable d, CharSequence title) {
        mDrawable = d;
        mTitle = title;
    }
}
