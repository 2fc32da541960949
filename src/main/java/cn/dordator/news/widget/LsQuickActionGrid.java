/*
 * Shows the quick actions handed over by QuickActionWidget in a GridView that is the popup's whole
 * content. populateQuickActions copies the list into actions, sets the column count and refreshes
 * the adapter. The adapter builds one white-text TextView per action, with its drawable above the
 * title. A tap reports the position to the click listener and closes the popup.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.dordator.news.R;

import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 以一行格子显示 QuickAction 的弹出框：格子在 id 为 gdi_grid 的 GridView 中，点击一格时告诉监听者它的位置并关闭弹出框。
 */
public class LsQuickActionGrid extends QuickActionWidget {
	GridView grid;
	final List<QuickAction> actions = new ArrayList<QuickAction>();
	/**
	 * Zero until setColumnCount is called; any value of zero or less means one column per action.
	 */
	int columnCount;

	public LsQuickActionGrid(Context context) {
		super(context);
		grid = new GridView(context);
		grid.setId(R.id.gdi_grid);
		grid.setBackgroundColor(0xEE333333);
		grid.setGravity(Gravity.CENTER);
		// adapter is declared further down, but instance field initializers run before the
		// constructor body, so it is already set here.
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is optional; the popup closes after the tap either way.
				if (getOnQuickActionClickListener() != null)
					getOnQuickActionClickListener().onQuickActionClicked(LsQuickActionGrid.this, position);
				dismiss();
			}
		});
		setContentView(grid);
	}

	/** 格子的列数；不设时一行放下所有格子。 */
	public void setColumnCount(int columnCount) {
		// Only read in populateQuickActions, so a change shows up the next time actions are
		// populated.
		this.columnCount = columnCount;
	}

	@Override
	protected void populateQuickActions(List<QuickAction> quickActions) {
		// The caller's list is copied, so later changes to it don't reach the grid until the
		// actions are populated again.
		actions.clear();
		actions.addAll(quickActions);
		// With no column count set, five actions give five columns; an empty list gets one column
		// instead of zero.
		grid.setNumColumns(columnCount > 0 ? columnCount : Math.max(1, actions.size()));
		adapter.notifyDataSetChanged();
	}

	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return actions.size();
		}

		@Override
		public Object getItem(int position) {
			return actions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled TextView is reused; every property set below is rewritten for each
			// position, so nothing from the previous action is left over.
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			QuickAction action = actions.get(position);
			view.setText(action.mTitle);
			view.setTextColor(Color.WHITE);
			view.setGravity(Gravity.CENTER);
			// The drawable goes in the top slot, so the icon sits above the title.
			view.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
			return view;
		}
	};
}
