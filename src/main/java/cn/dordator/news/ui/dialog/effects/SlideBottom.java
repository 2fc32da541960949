/*
 * Moves the view up from 300 pixels below its place to 0, while fading alpha from 0 to 1, both in
 * one set.
 */
package cn.dordator.news.ui.dialog.effects;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 从下方滑入并淡入。
 */
public class SlideBottom extends BaseEffects {

	@Override
	protected void setupAnimation(AnimatorSet animatorSet, View view) {
		animatorSet.playTogether(
				ObjectAnimator.ofFloat(view, "translationY", 300, 0),
				ObjectAnimator.ofFloat(view, "alpha", 0, 1));
	}
}
