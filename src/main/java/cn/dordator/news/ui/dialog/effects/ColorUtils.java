/*
 * Single helper returning a SRC_ATOP PorterDuff filter, which paints the color only over opaque
 * pixels.
 */
package cn.dordator.news.ui.dialog.effects;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * 对话框背景着色用的颜色工具。
 */
public class ColorUtils {

	/**
	 * 返回把图形着成给定颜色的滤镜，图形的透明部分保持透明。
	 */
	public static ColorFilter getColorFilter(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
}
