/*
 * Draws a vertical track, a filled part from the bottom up to the current level, and a round thumb
 * at that level. The track is inset by the thumb radius at both ends, so the thumb stays inside
 * the view. A touch down takes the gesture from the parent. Each move or up then maps the finger's
 * y within the track to a progress value and reports it only when the value changes.
 */
package cn.dordator.news.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * 竖直拖动条（音量条）。进度范围 0..100，底部为 0，顶部为 100。
 * 只有手指拖动才回调监听；setProgress 只同步显示，不回调。
 */
public class VerticalBar extends View {

	private static final int MAX = 100;

	private int progress;
	private OnSeekBarChangeListener listener;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;

	public VerticalBar(Context context) {
		this(context, null);
	}

	public VerticalBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float trackWidth = DensityUtils.dip2px(context, 3);
		thumbRadius = DensityUtils.dip2px(context, 7);
		trackPaint.setColor(0x66FFFFFF);
		trackPaint.setStrokeWidth(trackWidth);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.WHITE);
		progressPaint.setStrokeWidth(trackWidth);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		thumbPaint.setColor(Color.WHITE);
		// Keeps the view at least as wide as the thumb's diameter.
		setMinimumWidth((int) (thumbRadius * 2));
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float top = getTrackTop();
		float bottom = getTrackBottom();
		// Example: a track from 20 to 220 at progress 25 puts the thumb at 220 − 200 × 25 / 100 =
		// 170.
		float progressY = bottom - (bottom - top) * progress / MAX;
		canvas.drawLine(centerX, top, centerX, bottom, trackPaint);
		canvas.drawLine(centerX, progressY, centerX, bottom, progressPaint);
		canvas.drawCircle(centerX, progressY, thumbRadius, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false, so its touches go on to other handlers.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setPressed(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			trackTouch(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			// Applies the final position before ending the drag; a cancel ends it without moving.
			trackTouch(event.getY());
			stopTracking();
			return true;
		case MotionEvent.ACTION_CANCEL:
			stopTracking();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void trackTouch(float y) {
		float top = getTrackTop();
		float bottom = getTrackBottom();
		// Example: a track from 20 to 220 with a touch at y 120 gives round(100 / 200 × 100) = 50.
		// A touch above the track gives more than 100 and is clamped. A track with no height gives
		// 0.
		int newProgress = bottom > top ? Math.round((bottom - y) / (bottom - top) * MAX) : 0;
		newProgress = Math.max(0, Math.min(MAX, newProgress));
		// Repeated values fire nothing, so the listener sees only real changes, always with
		// fromUser true.
		if (newProgress != progress) {
			progress = newProgress;
			invalidate();
			if (listener != null) {
				listener.onProgressChanged(this, progress, true);
			}
		}
	}

	private void stopTracking() {
		setPressed(false);
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}

	private float getTrackTop() {
		return getPaddingTop() + thumbRadius;
	}

	private float getTrackBottom() {
		return getHeight() - getPaddingBottom() - thumbRadius;
	}

	/**
	 * 拖动条的进度变化和开始、结束拖动的回调。
	 */
	public interface OnSeekBarChangeListener {

		void onProgressChanged(VerticalBar bar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalBar bar);

		void onStopTrackingTouch(VerticalBar bar);
	}
}
