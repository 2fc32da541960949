package cn.dordator.news.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import greendroid.widget.ActionBarItem;

/**
 * Row of equal segments (tabs), one of them current. A tap on another segment makes it current
 * and tells the listener through onHandleSegmentChanged; a tap on the current segment is told
 * through onHandleSegmentDoubleClick.
 */
public class GJTabBar extends LinearLayout {

	private int currentSegment = -1;
	private OnSegmentChangeListener onSegmentChangeListener;

	public GJTabBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public GJTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setOnSegmentChangeListener(OnSegmentChangeListener listener) {
		this.onSegmentChangeListener = listener;
	}

	/**
	 * Appends a segment showing the title under the icon.
	 */
	public View addSegment(int titleResId, int iconResId) {
		TextView segment = new TextView(getContext());
		segment.setText(titleResId);
		segment.setGravity(Gravity.CENTER);
		segment.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
		addSegment(segment);
		return segment;
	}

	public void addSegment(View segment) {
		final int index = getChildCount();
		segment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSegment(index, true);
			}
		});
		addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public int getCurrentSegment() {
		return currentSegment;
	}

	public View getChildSegmentAt(int index) {
		return getChildAt(index);
	}

	public void setCurrentSegment(int index) {
		selectSegment(index, false);
	}

	private void selectSegment(int index, boolean clicked) {
		int prev = currentSegment;
		if (index == prev) {
			if (clicked && onSegmentChangeListener != null) {
				onSegmentChangeListener.onHandleSegmentDoubleClick(index, prev, clicked);
			}
			return;
		}
		currentSegment = index;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
		if (onSegmentChangeListener != null) {
			onSegmentChangeListener.onHandleSegmentChanged(index, prev, clicked);
		}
	}

	public void setDividerDrawable(int resId) {
		setDividerDrawable(getResources().getDrawable(resId));
		setShowDividers(SHOW_DIVIDER_MIDDLE);
	}

	/**
	 * Told when the current segment changes (clicked is false when the change came from code) and
	 * when the current segment is tapped again.
	 */
	public interface OnSegmentChangeListener {
		void onHandleSegmentChanged(int index, int prev, boolean clicked);

		void onHandleSegmentDoubleClick(int index, int prev, boolean clicked);
	}

	/**
	 * The page shown for one segment. Every method has an empty default, so a page implements only
	 * what it needs.
	 */
	public interface ViewFrame {
		/** The page became the current one. */
		default void onFrameSelected() {
		}

		/** The current page's segment was tapped again. */
		default void onFrameReselected() {
		}

		/** Another page became the current one. */
		default void onFrameHidden() {
		}

		default void onFrameResume() {
		}

		default void onFramePause() {
		}

		default void onFrameDestroy() {
		}

		default void onActivityResult(int requestCode, int resultCode, Intent data) {
		}

		default boolean onHandleActionBarHomeClick() {
			return false;
		}

		default boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
			return false;
		}
	}
}
