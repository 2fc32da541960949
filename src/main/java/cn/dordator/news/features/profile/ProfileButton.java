/*
 * An image button that can draw a small circular badge near its top right corner and make the
 * badge pulse. startPulse schedules a repeating task that steps the badge alpha down and up and
 * invalidates the view. stopPulse cancels that task and restores full opacity. Detaching from the
 * window also stops the pulse.
 */
package cn.dordator.news.features.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.ImageButton;

import cn.dordator.news.R;
import cn.dordator.news.common.Q;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class ProfileButton extends ImageButton {

	boolean showBadge;
	int alpha = 255;
	boolean fadingOut = true;
	Paint p = new Paint();

	ScheduledExecutorService executor;
	ScheduledFuture pulseTask;
	int pulseCount;

	public ProfileButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		p.setColor(Color.WHITE);
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(4);
		p.setAntiAlias(true);
		setImageResource(R.drawable.btn_profile);
		executor = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBadge) {
			int w = getWidth();
			int h = getHeight();
			// Badge geometry scales with width: a width of 90 gives unit 5, a circle of radius 5
			// centred at (70, 30). Widths below 18 give unit 0 and no visible badge.
			int unit = (int) (w / 18);

			canvas.save();

			// Puts the current alpha into the top byte of white: 255 gives opaque white, and 0
			// gives fully transparent.
			int color = 0xffffff | (alpha << 24);
			p.setStyle(Style.STROKE);
			p.setColor(color & ~0);
			canvas.drawCircle(w - unit * 4, unit * 6, unit, p);

			p.setStyle(Style.FILL);
			p.setColor(color & ~0x983ff);
			canvas.drawCircle(w - unit * 4, unit * 6, unit, p);

			canvas.restore();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPulse();
		super.onDetachedFromWindow();
	}

	public void startPulse(int numberOfPulse) {
		stopPulse();
		this.pulseCount = numberOfPulse;
		pulseTask = Q.schedule(new Runnable() {

			@Override
			public void run() {
				// A count of 0 stops on the next tick. A negative count never reaches 0 by
				// decrementing, so the pulse runs until stopPulse.
				if (pulseCount == 0) {
					stopPulse();
					return;
				}
				// Steps of 40 take 7 ticks from 255 down to 0 (15 minus 40 clamps to 0) and 7
				// ticks back to 255. One pulse is 14 ticks, counted when fading out resumes.
				alpha += fadingOut ? -40 : 40;
				if (alpha < 0) {
					alpha = 0;
				}
				if (alpha > 255) {
					alpha = 255;
				}

				// switch fade-in or fade-out
				if (fadingOut && alpha <= 0 || !fadingOut && alpha >= 255) {
					fadingOut = !fadingOut;
					if (fadingOut) {
						pulseCount--;
					}
				}
				postInvalidate();
			}
		}, 0, 80);
	}

	public void stopPulse() {
		Q.cancel(pulseTask);
		pulseTask = null;
		// Leaves the badge fully opaque after stopping, whatever point of the fade it was at.
		alpha = 255;
		postInvalidate();
	}

	public void setBadgeVisible(boolean visible) {
		showBadge = visible;
		postInvalidate();
	}
}
