/*
 * Shows top-news items as a two-column grid of cells with title and summary, marking a cell
 * selected when its id is among the favorites. setData rebuilds every cell and reads the favorite
 * ids at once. refreshSelection, which LifeHomepageActivity calls on resume, reads them again in
 * the background and only toggles the selected states. Both rely on the items and the container's
 * children being in the same order. A click opens the tapped item together with the full items
 * list.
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
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.widget.CombinedBaseView;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopNewsBlock extends CombinedBaseView {

	/**
	 * Replaced only by a non-empty setData; refreshSelection compares against it by reference.
	 */
	List items;

	public TopNewsBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_life_hotnews;
	}

	public void setData(List<Map<String, Object>> items) {
		ViewGroup container = getRealContainer();
		container.removeAllViews();

		if (null == items || items.size() == 0) {
			return;
		}

		// Two equal columns, each half the screen width.
		int blockWidth = AppContext.displayMetrics.widthPixels / 2;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		int repeatIdx = 0;
		Set<Number> selectedIds = AppContext.favoriteManager.getIds(Q
				.pluck(items, "id"));
		for (Map<String, Object> item : items) {
			View itemView = inflater.inflate(R.layout.item_life_topnews,
					container, false);

			GridLayout.LayoutParams params = (GridLayout.LayoutParams) itemView
					.getLayoutParams();
			// The -1 margins pull each cell one pixel into its right and upper neighbors, and
			// even-index (left column) cells one pixel to the left as well.
			params.rightMargin = -1;
			params.leftMargin = repeatIdx % 2 == 0 ? -1 : 0;
			params.topMargin = -1;
			params.width = blockWidth;

			bindItem(itemView, item);

			container.addView(itemView);

			// Set after addView; each item needs a numeric "id" here, compared as an int.
			itemView.setSelected(selectedIds.contains(Q.getValue(item,
					"id", Number.class).intValue()));

			repeatIdx++;
		}

		this.items = items;
	}

	public void refreshSelection() {
		if (null == items || items.size() == 0) {
			return;
		}

		// Asynchronous re-read on resume updates the selected marks without rebuilding views; an
		// answer for items that setData has since replaced is dropped.
		final List queried = items;
		AppContext.favoriteManager.getIdsAsync(
				Q.pluck(items, "id"),
				new AssetsDataManager.OnQueryDone() {

					@SuppressWarnings("unchecked")
					@Override
					public void onResult(Object data) {
						if (queried != items) {
							return;
						}
						Set<Number> selectedIds = (Set<Number>) data;
						ViewGroup container = getRealContainer();
						int idx = 0;
						for (Map<String, Object> item : (List<Map<String, Object>>) items) {
							if (null == item || null == item.get("id")) {
								continue;
							}

							// idx advances only for items with an id, and a missing child view is
							// skipped.
							View itemView = container.getChildAt(idx++);
							if (null == itemView) {
								continue;
							}

							itemView.setSelected(selectedIds.contains(((Number) item
									.get("id")).intValue()));
						}
					}

				});
	}

	/**
	 * An empty item leaves a blank cell with no click handler.
	 */
	private void bindItem(View itemView, Map<String, Object> item) {
		if (null == item || item.size() == 0) {
			return;
		}

		AQuery aq = Q.createQuery(itemView);

		// The whole cell is the click target, tagged with its item map.
		AQuery wrappedAQ = aq.enabled(true).tag(item);
		wrappedAQ.clicked(this, "onHandleItemClicked");

		UIHelper.applyClickEffect(itemView);

		final String title = (String) Q.cast(item.get("title"));
		// A missing title or summary leaves that text view as inflated.
		if (!TextUtils.isEmpty(title)) {
			aq.id(android.R.id.text1).text(title);
		}

		final String summary = (String) Q.cast(item.get("summary"));
		if (!TextUtils.isEmpty(summary)) {
			aq.id(android.R.id.text2).text(summary);
		}
	}

	@SuppressWarnings("unchecked")
	public void onHandleItemClicked(View v) {
		Map<String, Object> item = (Map<String, Object>) Q.cast(v.getTag());

		if (null != item) {
			LsNewsListAdapter.openNewsItem(getContext(), item, items);
		}
	}
}
