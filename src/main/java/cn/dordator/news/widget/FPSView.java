/*
 * Draws current, best and average frame rates in red text over an ImageView. Attaching resets the
 * counters and hands Q.schedule a task that calls postInvalidate, and detaching cancels that task.
 * Each draw call counts one frame: frameCount feeds the one-second rate, and totalFrames feeds the
 * running average since attach.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.widget.ImageView;

import cn.dordator.news.R;
import cn.dordator.news.common.Q;

import java.util.concurrent.ScheduledFuture;

public class FPSView extends ImageView {
	ScheduledFuture frameTask;
	long startTime;

	private int lineHeight;
	private int textX;
	private int textY;

	private final Paint paint;
	private long lastSampleTime = -1L;
	private int frameCount;
	private int fps;
	private int totalFrames;
	private int maxFps;
	StringBuilder textBuilder = new StringBuilder();

	public FPSView(Context context) {
		super(context);
		paint = new Paint();

		initPaint();
	}

	private void initPaint() {
		paint.setColor(0xFFFFFFFF);
		paint.setAntiAlias(true);
		paint.setTextSize(32);
		paint.setColor(0xffff0000);

		Paint.FontMetrics fm = paint.getFontMetrics();
		float offset = fm.descent - fm.ascent;
		// One text line's height, which spaces the three readouts vertically.
		lineHeight = (int) (fm.leading + offset);

		textX = 20;
		// The first line sits one line height below twice the action bar height.
		textY = lineHeight + (int) getContext().getResources().getDimension(R.dimen.gd_action_bar_height) * 2;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Cancels any task left from an earlier attach so two tasks never run together.
		if (frameTask != null) {
			Q.cancel(frameTask);
			frameTask = null;
		}
		startTime = SystemClock.elapsedRealtime();

		totalFrames = 0;
		maxFps = 0;
		frameTask = Q.schedule(new Runnable() {
			@Override
			public void run() {
				postInvalidate();
			}
		}, 1000, 200);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		Q.cancel(frameTask);
		frameTask = null;
	}

	@Override
	public void draw(Canvas canvas) {
		// The first draw opens the first sampling window.
		if (lastSampleTime == -1) {
			lastSampleTime = SystemClock.elapsedRealtime();
			frameCount = 0;
		}
		long now = SystemClock.elapsedRealtime();
		long span = now - lastSampleTime;

		// The readouts below show values from earlier windows; this frame's counts are added only
		// after drawing.
		super.draw(canvas);

		textBuilder.setLength(0);
		textBuilder.append("FPS: ");
		textBuilder.append(fps);
		textBuilder.append(" fps");
		canvas.drawText(textBuilder.toString(), textX, textY, paint);

		textBuilder.setLength(0);
		textBuilder.append("MAX: ");
		textBuilder.append(maxFps);
		textBuilder.append(" fps");
		canvas.drawText(textBuilder.toString(), textX, textY + lineHeight, paint);

		textBuilder.setLength(0);
		textBuilder.append("AVG: ");
		// Frames times 1000 over elapsed milliseconds since attach, with a floor of 1 ms to avoid
		// dividing by zero; 300 frames in 10000 ms gives 30.
		textBuilder.append((totalFrames * 1000) / Math.max(1L, now - startTime));
		textBuilder.append(" fps");
		canvas.drawText(textBuilder.toString(), textX, textY + lineHeight * 2, paint);

		// Once more than a second has passed, the frames counted in that window become the shown
		// rate; 58 draws in the window shows 58 fps.
		if (span > 1000) {
			lastSampleTime = now;
			fps = frameCount;
			frameCount = 0;
			if (fps > maxFps) {
				maxFps = fps;
			}
		}

		totalFrames++;
		frameCount++;
	}
}
