/*
 * Both values live on a track inset by the thumb radius from each padded edge, and valueToX and
 * xToValue convert between pixels and 0..100 on it. ACTION_DOWN picks a thumb and moves it to the
 * finger at once, and each move clamps it against the other thumb. The listener is told on moves
 * only when asked, on release, and not on cancel.
 */
package cn.dordator.news.widget.rangseekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * 双滑块范围选择条：左滑块选起点，右滑块选终点，值是 0..100 的整数，起点不超过终点。
 * 松手时回调监听；setNotifyWhileDragging(true) 时拖动中也回调。
 */
public class RangeSeekBar extends View {

    private static final int ABSOLUTE_MIN = 0;
    private static final int ABSOLUTE_MAX = 100;

    private int minValue = ABSOLUTE_MIN;
    private int maxValue = ABSOLUTE_MAX;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<Integer> listener;

    /** 正在拖动的滑块：-1 没有，0 起点，1 终点 */
    private int pressedThumb = -1;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sets the thumb size, the track's inset at both ends and the measured height.
     */
    private final float thumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbRadius = DensityUtils.dip2px(context, 10);
        float lineWidth = DensityUtils.dip2px(context, 3);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(lineWidth);
        rangePaint.setColor(0xFF3485ED);
        rangePaint.setStrokeWidth(lineWidth);
        thumbPaint.setColor(0xFF3485ED);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Integer> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one thumb diameter plus vertical padding; resolveSize lets an exact or smaller
        // parent limit win.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This is the centre of the padded area, where the line and thumbs are drawn.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(minValue);
        float maxX = valueToX(maxValue);
        // The grey full track is drawn first, then the selected span and the thumbs over it.
        canvas.drawLine(valueToX(ABSOLUTE_MIN), centerY, valueToX(ABSOLUTE_MAX), centerY, linePaint);
        canvas.drawLine(minX, centerY, maxX, centerY, rangePaint);
        canvas.drawCircle(minX, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // 取离手指近的滑块；两个滑块重叠时往哪边拖取决于落点在哪一侧
            float toMin = Math.abs(x - valueToX(minValue));
            float toMax = Math.abs(x - valueToX(maxValue));
            // Example: with both thumbs at x 100, a touch at 95 picks the start thumb and a touch
            // at 105 the end thumb. With the thumbs apart, a touch exactly midway picks the end
            // thumb.
            pressedThumb = toMin < toMax || (toMin == toMax && x < valueToX(minValue)) ? 0 : 1;
            setPressed(true);
            if (getParent() != null) {
                // Keeps a scrolling parent from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // A plain tap therefore moves the nearer thumb to the tap point.
            trackTouch(x);
            return true;
        case MotionEvent.ACTION_MOVE:
            // Moves that arrive with no thumb pressed are consumed but ignored.
            if (pressedThumb >= 0) {
                trackTouch(x);
                if (notifyWhileDragging) {
                    notifyListener();
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (pressedThumb >= 0) {
                trackTouch(x);
                pressedThumb = -1;
                setPressed(false);
                // The final value is tracked before the listener hears it.
                notifyListener();
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            // Values reached during the drag stay, but the listener is not called.
            pressedThumb = -1;
            setPressed(false);
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    private void trackTouch(float x) {
        int value = xToValue(x);
        if (pressedThumb == 0) {
            // The start thumb stops at the end value and the end thumb at the start value.
            // Example: with the end at 40 and the finger at 55, the start stays at 40.
            minValue = Math.min(value, maxValue);
        } else if (pressedThumb == 1) {
            maxValue = Math.max(value, minValue);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, minValue, maxValue);
        }
    }

    private float valueToX(int value) {
        float start = getPaddingLeft() + thumbRadius;
        float end = getWidth() - getPaddingRight() - thumbRadius;
        // Example: width 220, no padding and radius 10 give a track of 10..210, so value 25 sits
        // at x 60.
        return start + (end - start) * (value - ABSOLUTE_MIN) / (ABSOLUTE_MAX - ABSOLUTE_MIN);
    }

    private int xToValue(float x) {
        float start = getPaddingLeft() + thumbRadius;
        float end = getWidth() - getPaddingRight() - thumbRadius;
        // A view too narrow for the track maps every touch to 0.
        if (end <= start) {
            return ABSOLUTE_MIN;
        }
        // Rounds to the nearest integer and clamps touches outside the track. Example with track
        // 10..210: x 63 gives 26.5, rounded to 27.
        int value = Math.round(ABSOLUTE_MIN + (x - start) / (end - start) * (ABSOLUTE_MAX - ABSOLUTE_MIN));
        return Math.max(ABSOLUTE_MIN, Math.min(ABSOLUTE_MAX, value));
    }

    /**
     * 选择范围变化的回调，值为起点和终点。
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, T minValue, T maxValue);
    }
}
