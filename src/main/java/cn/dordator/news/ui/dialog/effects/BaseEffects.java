/*
 * start builds a new AnimatorSet on each call and lets the subclass fill it. It then applies the
 * duration, 700 ms unless setDuration changed it, to every animator in the set.
 */
package cn.dordator.news.ui.dialog.effects;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * 对话框入场动画的基类：子类在 setupAnimation 里把要一起播放的动画放进 AnimatorSet。
 */
public abstract class BaseEffects {

	private static final int DURATION = 700;

	protected long duration = DURATION;

	protected abstract void setupAnimation(AnimatorSet animatorSet, View view);

	public void start(View view) {
		AnimatorSet animatorSet = new AnimatorSet();
		setupAnimation(animatorSet, view);
		animatorSet.setDuration(duration);
		animatorSet.start();
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
