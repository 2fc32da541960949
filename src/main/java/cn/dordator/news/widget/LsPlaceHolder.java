/*
 * A compound view that only inflates the v_empty layout, with no setup after inflation.
 */
package cn.dordator.news.widget;

import android.content.Context;

import cn.dordator.news.R;

public class LsPlaceHolder extends CombinedBaseView {
	public LsPlaceHolder(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.v_empty;
	}
}
