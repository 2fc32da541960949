/*
 * Lays out service links as a three-column grid of fixed-size tiles, one inflated item view per
 * map, each with its "title" on a button that opens the item. Day backgrounds follow each tile's
 * position modulo 12. setNightMode reapplies them to the existing children by index, so it matches
 * what setData chose. items keeps the last laid-out list, so a click can pass the whole list to
 * LsNewsListAdapter.openNewsItem.
 */
package cn.dordator.news.features.life;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.widget.CombinedBaseView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.util.List;
import java.util.Map;

public class ServiceNewsBlock extends CombinedBaseView {

	/**
	 * Set only after a non-empty list is laid out; an empty setData clears the views but keeps
	 * this list.
	 */
	List items;

	public ServiceNewsBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_life_servicenews;
	}

	public void setData(List<Map<String, Object>> items) {
		ViewGroup container = getRealContainer();
		container.removeAllViews();

		if (null == items || items.size() == 0) {
			return;
		}

		int spacing = AQUtility.dip2pixel(getContext(), 10.0F);
		// Four gaps around three columns; e.g. 1080 px wide with 10 dip = 30 px gives (1080 - 120)
		// / 3 = 320 px tiles, 320 * 3 / 8 = 120 px tall.
		int blockWidth = (AppContext.displayMetrics.widthPixels - spacing * 4) / 3;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		int repeatIdx = 0;
		boolean nightMode = AppContext.isNightMode();
		for (Map<String, Object> item : items) {
			View itemView = inflater.inflate(R.layout.item_life_servicenews,
					container, false);
			// day backgrounds cycle through 12 consecutive drawable ids
			itemView.setBackgroundResource(nightMode ? R.drawable.ic_flat_white_normal
					: 2130837774 + repeatIdx);

			GridLayout.LayoutParams params = (GridLayout.LayoutParams) itemView
					.getLayoutParams();
			params.leftMargin = spacing;
			params.bottomMargin = spacing / 2;
			params.width = blockWidth;
			params.height = blockWidth * 3 / 8;

			bindItem(itemView, item);

			container.addView(itemView);

			// repeatIdx runs 0..11 and wraps, matching i % 12 in setNightMode.
			repeatIdx = (repeatIdx + 1) % 12;
		}

		this.items = items;
	}

	public void setNightMode(boolean night) {
		ViewGroup container = getRealContainer();
		if (null == container) {
			return;
		}

		int count = container.getChildCount();
		for (int i = 0; i < count; ++i) {
			container.getChildAt(i).setBackgroundResource(
					night ? R.drawable.ic_flat_white_normal
							: 2130837774 + i % 12);
		}
	}

	/**
	 * An empty item, or one without a title, leaves an unlabeled tile with no click handler.
	 */
	private void bindItem(View itemView, Map<String, Object> item) {
		if (null == item || item.size() == 0) {
			return;
		}

		AQuery aq = Q.createQuery(itemView);

		final String title = (String) Q.cast(item.get("title"));

		if (!TextUtils.isEmpty(title)) {
			aq.id(android.R.id.button1).text(title)
					.tag(item).clicked(this, "onHandleItemClicked");
			UIHelper.applyClickEffect(aq
					.id(android.R.id.button1).getView());
		}
	}

	@SuppressWarnings("unchecked")
	public void onHandleItemClicked(View v) {
		// The tag is the item map that bindItem attached.
		Map<String, Object> item = (Map<String, Object>) Q.cast(v.getTag());

		if (null != item) {
			LsNewsListAdapter.openNewsItem(getContext(), item, items);
		}
	}
}
