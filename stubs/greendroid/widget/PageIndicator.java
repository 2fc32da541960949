/*
 * Stand-in for GreenDroid (greendroid), which no registry serves: the members the app uses, written
 * from their callers.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** A row of dots, one per page, the active page's dot drawn brighter. */
public class PageIndicator extends View {

    private static final int ACTIVE_COLOR = 0xFFFFFFFF;
    private static final int INACTIVE_COLOR = 0x80A0A0A0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDotSize;
    private final int mDotSpacing;
    private int mDotCount;
    private int mActiveDot;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        mDotSpacing = mDotSize;
    }

    public void setDotCount(int dotCount) {
        if (dotCount != mDotCount) {
            mDotCount = dotCount;
            requestLayout();
            invalidate();
        }
    }

    public void setActiveDot(int index) {
        if (index != mActiveDot) {
            mActiveDot = index;
            invalidate();
        }
    }

    private int dotsWidth() {
        return mDotCount <= 0 ? 0 : mDotCount * mDotSize + (mDotCount - 1) * mDotSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = dotsWidth() + getPaddingLeft() + getPaddingRight();
        int height = mDotSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = mDotSize / 2f;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth()) / 2f + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mDotCount; i++) {
            mPaint.setColor(i == mActiveDot ? ACTIVE_COLOR : INACTIVE_COLOR);
            canvas.drawCircle(x, y, radius, mPaint);
            x += mDotSize + mDotSpacing;
        }
    }
}
