/*
 * Base for compound LinearLayout widgets that inflate a subclass-chosen layout into themselves and
 * then call initViews so subclasses can fill the inflated children. Inflation is triggered by the
 * first setLayoutParams call, not by the constructor, while the AQuery helper is built in the
 * constructor against this view.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dordator.news.common.Q;

import com.androidquery.AQuery;

public abstract class CombinedBaseView extends LinearLayout {
	protected boolean inflated = false;
	protected AQuery query;

	public CombinedBaseView(Context context) {
		super(context);
		query = Q.createQuery(this);
	}

	public CombinedBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		query = Q.createQuery(this);
	}

	abstract protected int getLayoutResId();

	protected void initViews(Context context) {
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// The flag makes inflation happen once; later layout-param changes would otherwise add a
		// second copy of the layout.
		if (!inflated) {
			inflated = true;
			LayoutInflater.from(getContext()).inflate(getLayoutResId(), this,
					true);
			initViews(getContext());
		}
	}

	/**
	 * Returns the first child when it is a ViewGroup, which is the inflated layout root after
	 * inflation; before inflation, or with a non-group root, it returns null.
	 */
	public ViewGroup getRealContainer() {
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			return (ViewGroup) getChildAt(0);
		}

		return null;
	}
}
