/*
 * Reuses the news list screen but switches each row to the special-item layout. It casts the
 * parent's adapter to LsSimpleAdapter, so the parent must return one.
 */
package cn.dordator.news.features.focus;

import android.widget.ListAdapter;

import cn.dordator.news.R;
import cn.dordator.news.features.news.NewsListActivity;
import cn.dordator.news.widget.LsSimpleAdapter;

public class SpecialListActivity extends NewsListActivity {
	@Override
	public ListAdapter onRunCreateAdapter() {
		LsSimpleAdapter adapter = (LsSimpleAdapter) super.onRunCreateAdapter();
		adapter.setItemLayout(R.layout.item_special);
		return adapter;
	}
}
