/*
 * Each constant overrides getAnimator to build a new BaseEffects subclass, so changing one
 * returned effect's duration leaves later ones untouched.
 */
package cn.dordator.news.ui.dialog;

import cn.dordator.news.ui.dialog.effects.BaseEffects;
import cn.dordator.news.ui.dialog.effects.SlideBottom;
import cn.dordator.news.ui.dialog.effects.SlideTop;

/**
 * NiftyDialogBuilder 的入场动画类型。每次取动画都得到一个新的实例。
 */
public enum Effectstype {

	/** 从上方滑入 */
	Slidetop {
		@Override
		public BaseEffects getAnimator() {
			return new SlideTop();
		}
	},
	/** 从下方滑入 */
	SlideBottom {
		@Override
		public BaseEffects getAnimator() {
			return new SlideBottom();
		}
	};

	public abstract BaseEffects getAnimator();
}
