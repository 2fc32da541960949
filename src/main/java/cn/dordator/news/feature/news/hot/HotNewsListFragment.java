/*
 * Shows hot text news as a list in the shared pull-to-refresh layout, and a tap opens an item's
 * link. loadPage requests the hot news endpoint and passes the body to parseJsonAsync. parseList
 * turns a body into HotNews entries, and HotNewsAdapter displays them.
 */
package cn.dordator.news.feature.news.hot;

import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.hot.HotNews;
import cn.dordator.news.feature.news.support.HotNewsAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;

import org.kymjs.kjframe.http.HttpCallBack;

public class HotNewsListFragment extends LsBaseListRecyclerViewFragment<HotNews.News> {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_pull_refresh_list_recyclerview_with_empty_dingyue_layout;
	}

	@Override
	protected LsBaseRecyclerViewAdapter<HotNews.News> createAdapter() {
		// The adapter starts with an empty list and needs refreshRecyclerView's RecyclerView, so
		// that view must already be set up.
		return new HotNewsAdapter(activity, refreshRecyclerView.getRecyclerView(), new ArrayList<HotNews.News>());
	}


	@Override
	protected ListEntityInterface<HotNews.News> parseList(String responseBody) throws HttpResponseResultException {
		return Parser.parseEntity(new HotNews(), responseBody);
	}

	@Override
	protected void loadPage(int page) {
		requestGet("news/hotnormalnews", null, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				// Parsing is started before the superclass success handler is called.
				parseJsonAsync(t);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	@Override
	protected void onItemClicked(View view, HotNews.News item, int position) {
		LinkUtils.openLink(activity, item.getLink());
	}


}
