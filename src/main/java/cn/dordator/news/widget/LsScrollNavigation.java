/*
 * Builds a horizontally scrolling row of text items from a list of maps and keeps one of them
 * marked selected. setData rebuilds one TextView per map inside itemContainer and marks the one at
 * selectedIndex. A tap goes through onHandleItemClicked, which updates the selection, scrolls the
 * item toward the middle and hands its map to the listener. setSelectedItem changes the selection
 * from code, without scrolling or notifying. The child order in itemContainer must match items,
 * because a tapped view's child index is used to look up its map.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 横向滚动的导航条：每一项显示 title，开始时第一项选中；点中的一项处于选中状态并滚动到可见处，然后告诉
 * OnTappedListener。
 */
public class LsScrollNavigation extends HorizontalScrollView {

	public interface OnTappedListener {
		void onTapped(Map<String, Object> item);
	}

	private final LinearLayout itemContainer;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private OnTappedListener listener;
	/**
	 * Survives setData, so if a new list is shorter than this index, no item shows as selected.
	 */
	private int selectedIndex = 0;

	private final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onHandleItemClicked(v);
		}
	};

	public LsScrollNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		itemContainer = new LinearLayout(context);
		itemContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(itemContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setListener(OnTappedListener listener) {
		this.listener = listener;
	}

	/**
	 * 换成新的导航项，选中的位置保持不变。
	 */
	public void setData(List<Map<String, Object>> items) {
		this.items = items;
		itemContainer.removeAllViews();
		// Twelve density-independent pixels of side padding; at density 2 this is 24 px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < items.size(); i++) {
			TextView itemView = new TextView(getContext());
			// A map without a title key shows the text null.
			itemView.setText(String.valueOf(items.get(i).get("title")));
			itemView.setGravity(Gravity.CENTER);
			itemView.setPadding(padding, 0, padding, 0);
			itemView.setSelected(i == selectedIndex);
			itemView.setOnClickListener(itemClickListener);
			itemContainer.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public View getItemView(int index) {
		return itemContainer.getChildAt(index);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * 选中 itemView 所在的一项并告诉 listener；itemView 不是导航项时不做什么。
	 */
	public void onHandleItemClicked(View itemView) {
		int index = itemContainer.indexOfChild(itemView);
		if (index < 0)
			return;
		selectedIndex = index;
		for (int i = 0; i < itemContainer.getChildCount(); i++)
			itemContainer.getChildAt(i).setSelected(i == index);
		// Centres the item: with left 300, item width 100 and view width 400 this scrolls to 150.
		// Items near the start clamp to 0.
		smoothScrollTo(Math.max(0, itemView.getLeft() - (getWidth() - itemView.getWidth()) / 2), 0);
		if (listener != null)
			listener.onTapped(items.get(index));
	}

	/**
	 * 只选中第 index 项，不告诉 listener。
	 */
	public void setSelectedItem(int index) {
		selectedIndex = index;
		for (int i = 0; i < itemContainer.getChildCount(); i++)
			itemContainer.getChildAt(i).setSelected(i == index);
	}
}
