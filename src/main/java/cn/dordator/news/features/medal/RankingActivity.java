/*
 * Shows a medal ranking list built by an adapter list view that reads from an API. With an id in
 * the launching URI it loads that medal's ranking, and otherwise the overall one. Caching is set
 * and paging and selection are turned off before setupView. Each row gets a 1-based rank and its
 * total as strings.
 */
package cn.dordator.news.features.medal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dordator.news.R;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import java.util.Map;

public class RankingActivity extends BaseActivity {
	LsSimpleAdapterList adapterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_medal_ranking);

		setTitle("勋章排行榜");

		String mid = null;
		// The intent may carry no data URI, as when MyMedalActivity opens this page with no query,
		// so the id is read only when one is there.
		if (getIntent().getData() != null)
			mid = getIntent().getData().getQueryParameter("id");
		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list)
				.getView();

		if (TextUtils.isEmpty(mid))
			adapterList.setApi(URLs
					.getApiUrl("medal/list_ranking_total"));
		else
			adapterList.setApi(URLs
					.getApiUrl("medal/list_ranking") + "?id=" + mid);

		// These compute to 604800 and 10800.
		adapterList.setCacheOptions("medal_ranking_", 60 * 60 * 24 * 7,
				60 * 60 * 3);
		adapterList.setCanLoadMore(false);
		adapterList.setCanSelect(false);
		adapterList.setupView();
	}

	LsSimpleAdapter.ItemProcessor itemProcessor = new LsSimpleAdapter.ItemProcessor() {
		@Override
		public void process(int position, Map<String, Object> item) {
			// Position is 0-based, so the first row shows "1".
			item.put("_ranking", (position + 1) + "");
			item.put("_total", Q.getValue(item,
					"total", Number.class).intValue()
					+ "");
		}
	};

	public ListAdapter onRunCreateAdapter() {
		LsAPIPagerAdapter adapter = new LsAPIPagerAdapter(this);
		// 配置List Adapter
		adapter.setItemLayout(R.layout.item_ranking);
		// The keys and view ids match up by index: rank goes to text1, nickname to text2 and total
		// to text3.
		adapter.setMapping(new String[] { "_ranking", "nickname", "_total" }, new int[] {
				android.R.id.text1, android.R.id.text2, R.id.text3 });
		adapter.setItemProcessor(itemProcessor);

		return adapter;
	}

	public void onRunCreateListHeader(ListView listView) {
		// The header is added as not selectable, so taps on it do not select a row.
		listView.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.v_ranking_header, listView, false), null, false);
	}
}
