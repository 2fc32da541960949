package cn.dordator.news.ui.stickheader.calculation;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reads the margins of header views.
 */
public class DimensionCalculator {

    /**
     * Writes the view's margins into margins, or zeros when its layout params carry none.
     */
    public void initMargins(Rect margins, View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
            margins.set(marginParams.leftMargin, marginParams.topMargin,
                    marginParams.rightMargin, marginParams.bottomMargin);
        } else {
            margins.set(0, 0, 0, 0);
        }
    }
}
