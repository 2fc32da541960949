/*
 * Stand-in for FancyButtons (mehdi.sakout.fancybuttons), which no registry serves: the members the
 * app calls, written from their callers.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button made of an icon and a text in a row. Once a colour is set, its background is drawn
 * from a normal colour, a colour for the pressed/focused state and a 1dp border colour; until then
 * it keeps the background the layout gave it. A layout labels it with {@code android:text}.
 */
public class FancyButton extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final ImageView iconView;
    private final TextView textView;

    private int defaultColor = Color.TRANSPARENT;
    private Integer focusColor;
    private Integer borderColor;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            int textRes = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
            if (textRes != 0) {
                textView.setText(textRes);
            } else {
                String text = attrs.getAttributeValue(ANDROID_NS, "text");
                if (text != null) {
                    textView.setText(text);
                }
            }
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        defaultColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusColor = color;
        updateBackground();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        updateBackground();
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
    }

    public ImageView getIconImageObject() {
        return iconView;
    }

    public TextView getTextViewObject() {
        return textView;
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = shape(focusColor != null ? focusColor : defaultColor);
        states.addState(new int[] { android.R.attr.state_pressed }, focused);
        states.addState(new int[] { android.R.attr.state_focused }, focused);
        states.addState(new int[] {}, shape(defaultColor));
        setBackground(states);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        if (borderColor != null) {
            // This stub fixes the border at 1dp, rounded to whole pixels with a minimum of 1, and
            // offers no way to change it, while FancyButtons takes the width from setBorderWidth
            // or the fb_borderWidth attribute.
            int width = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
            drawable.setStroke(width, borderColor);
        }
        return drawable;
    }
}
