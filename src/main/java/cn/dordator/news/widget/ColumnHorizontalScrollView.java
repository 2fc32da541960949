package cn.dordator.news.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Scrolling row of channel tabs with a shade at each end that shows while more tabs lie beyond
 * that end. The space the "more columns" button takes is left out of the row.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

	private View content;
	private ImageView leftShade;
	private ImageView rightShade;
	private View moreColumns;
	private int screenWidth;

	public ColumnHorizontalScrollView(Context context) {
		super(context);
	}

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Hands over the tab row and the two shades. Called again whenever the tabs are rebuilt.
	 */
	public void initChannels(Activity activity, int screenWidth, LinearLayout content,
			ImageView leftShade, ImageView rightShade, LinearLayout moreColumns,
			RelativeLayout column) {
		this.screenWidth = screenWidth;
		this.content = content;
		this.leftShade = leftShade;
		this.rightShade = rightShade;
		this.moreColumns = moreColumns;
		post(new Runnable() {
			@Override
			public void run() {
				updateShades();
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateShades();
	}

	private void updateShades() {
		if (content == null || leftShade == null || rightShade == null) {
			return;
		}
		int visibleWidth = getWidth() > 0 ? getWidth()
				: screenWidth - (moreColumns == null ? 0 : moreColumns.getWidth());
		if (content.getWidth() <= visibleWidth) {
			leftShade.setVisibility(View.GONE);
			rightShade.setVisibility(View.GONE);
			return;
		}
		leftShade.setVisibility(getScrollX() > 0 ? View.VISIBLE : View.GONE);
		rightShade.setVisibility(getScrollX() + visibleWidth < content.getWidth() ? View.VISIBLE
				: View.GONE);
	}
}
