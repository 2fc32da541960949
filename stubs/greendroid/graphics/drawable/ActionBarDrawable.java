/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * An action bar icon made from a drawable resource. Resource id 0 gives an empty drawable with no
 * intrinsic size, which the action bar items take as "no icon".
 */
public class ActionBarDrawable extends LayerDrawable {

    public ActionBarDrawable(Context context, int resId) {
        super(layers(context, resId));
    }

    private static Drawable[] layers(Context context, int resId) {
        if (resId == 0) {
            return new Drawable[0];
        }
        return new Drawable[] {context.getResources().getDrawable(resId)};
    }
}
