/*
 * Lets the user reorder the news navigation entries by dragging, with the first two entries
 * pinned. The list is read from a saved newsnav.json if present, else from the bundled raw
 * resource; the two pinned entries are split off and the rest go to a DragSortListView. Each drop
 * moves the entry, marks the list changed and, through runAfterLogin, writes the pinned entries
 * followed by the reordered ones back to newsnav.json. finish reports RESULT_OK only if a drop
 * changed the order.
 */
package cn.dordator.news.ui;

import android.os.Bundle;

import cn.dordator.news.R;
import cn.dordator.news.common.ResourceUtils;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.Utils;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.DragSortListView;
import cn.dordator.news.widget.LsSimpleAdapter;

import org.apache.commons.io.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavEditorActivity extends BaseActivity {

	LsSimpleAdapter adapter;
	/**
	 * The two pinned entries, kept apart from the adapter so they cannot be dragged but are still
	 * written first on save.
	 */
	List<Map> headerItems;
	boolean changed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_naveditor);
		setTitle("栏目排序");

		adapter = new LsSimpleAdapter(this);
		adapter.setItemLayout(R.layout.item_navsort);
		adapter.setMapping(new String[] { "title" }, new int[] { android.R.id.text1 });

		// A previously saved order takes precedence over the bundled default.
		List<Map> navs = ResourceUtils.loadFromFile(this, "newsnav.json", List.class);
		if (navs == null) {
			navs = ResourceUtils.loadFromRaw(this, R.raw.newsnav, List.class);
		}

		// 前两项固定，不参与排序
		headerItems = new ArrayList<Map>();
		// Expects at least two entries; removing index 0 twice takes the first two.
		headerItems.add(navs.get(0));
		navs.remove(0);
		headerItems.add(navs.get(0));
		navs.remove(0);

		adapter.setData((List) navs);

		DragSortListView dslv = (DragSortListView) aq.id(R.id.list).getView();
		dslv.setDropListener(dropListener);
		dslv.setAdapter(adapter);
		dslv.setSelector(android.R.color.transparent);
	}

	@Override
	public void finish() {
		if (changed) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				final List items = adapter.getItems();

				Map item = (Map) items.get(from);
				Map tmp = new HashMap();
				// A placeholder holds the old slot so indexes stay fixed during the insert.
				// Example: [A,B,C,D] from 0 to 2 becomes [tmp,B,C,D], then [tmp,B,C,A,D], then
				// [B,C,A,D]; moving down inserts one past the target to allow for the placeholder.
				items.add(from, tmp);
				items.remove(from + 1);
				items.add(to + (from > to ? 0 : 1), item);
				items.remove(tmp);
				adapter.notifyDataSetChanged();

				changed = true;

				runAfterLogin(new Utils.VoidCallback() {
					public void invoke() {
						List data = new ArrayList();
						data.addAll(headerItems);
						data.addAll(items);
						String json = StringUtils.toJson(data);
						try {
							FileUtils.writeStringToFile(getFileStreamPath("newsnav.json"), json, "UTF-8");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	};
}
