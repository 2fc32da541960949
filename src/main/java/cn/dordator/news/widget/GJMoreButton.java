/*
 * A header-coloured compound button built from ui_more_button whose content starts hidden.
 * setContentVisible switches between showing the content and button and hiding every direct child,
 * and setText sets the label of button1.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.R;

public class GJMoreButton extends CombinedBaseView {
	boolean expanded = false;
	boolean visible = false;

	public GJMoreButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GJMoreButton(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_more_button;
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		this.setBackgroundColor(context.getResources().getColor(
				R.color.header_bg));
		setContentVisible(false);
	}

	public void setText(String text) {
		query.id(android.R.id.button1).text(text);
	}

	/**
	 * Each call clears the expanded state and hides layout1. layout0 must exist, so this is only
	 * valid after inflation. Hiding sets each direct child to GONE, while showing only makes
	 * layout0 and button1 visible again.
	 */
	public void setContentVisible(boolean visible) {
		this.visible = visible;
		expanded = false;

		query.id(R.id.layout1).gone();

		ViewGroup content = (ViewGroup) this.findViewById(R.id.layout0);
		if (visible) {
			content.setVisibility(View.VISIBLE);
			query.id(android.R.id.button1).visible();
		} else {
			for (int i = 0; i < this.getChildCount(); ++i) {
				this.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}
}
