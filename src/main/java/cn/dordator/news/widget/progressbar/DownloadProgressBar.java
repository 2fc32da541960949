/*
 * Draws a rounded track across the padded area, then a second rounded bar over it whose right end
 * sits at the clamped percentage. setPercent stores the value and requests a redraw.
 */
package cn.dordator.news.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度条：横向圆角条，按百分比填充。
 */
public class DownloadProgressBar extends View {

    private int percent;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(0xFFE5E5E5);
        progressPaint.setColor(0xFF3485ED);
    }

    /**
     * 设置进度，0..100，超出的按边界算。
     */
    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the inner height rounds the ends into semicircles.
        float radius = (bottom - top) / 2;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        // At 0 only the track is drawn.
        if (percent > 0) {
            // Reuses the track rectangle with a shorter right end. Example: an inner width of 200
            // at 30 percent ends 60 pixels from the left.
            rect.right = left + (right - left) * percent / 100f;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
