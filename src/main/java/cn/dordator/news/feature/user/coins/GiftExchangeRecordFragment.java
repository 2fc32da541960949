/*
 * Shows the signed-in user's gift exchange history as a paged list. Each page is requested from
 * gifts/record with a page parameter, parsed as a GiftExchangeRecordList and bound by
 * GiftExchangeRecordAdapter. Like CoinsRecordsFragment, it calls onLoadFailed when a request
 * fails, and tapping a record does nothing.
 */
package cn.dordator.news.feature.user.coins;

import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.coins.GiftExchangeRecordList;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.feature.user.support.GiftExchangeRecordAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

public class GiftExchangeRecordFragment extends
		LsBaseListRecyclerViewFragment<GiftExchangeRecordList.GiftExchangeRecordItem> {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_gift_exchange_record;
	}

	@Override
	protected void initExtraViews() {
		// Adds nothing to the base class's extra-view setup.
		super.initExtraViews();
	}

	@Override
	protected ListEntityInterface<GiftExchangeRecordList.GiftExchangeRecordItem> parseList(
			String response) throws HttpResponseResultException {
		return Parser.parseEntity(new GiftExchangeRecordList(), response);
	}

	@Override
	protected LsBaseRecyclerViewAdapter<GiftExchangeRecordList.GiftExchangeRecordItem> createAdapter() {
		return new GiftExchangeRecordAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<GiftExchangeRecordList.GiftExchangeRecordItem>());
	}

	@Override
	protected void loadPage(int pager) {
		Map<String, Object> params = new HashMap<>();
		params.put("page", pager);
		// The page number comes from the base class, so page 3 sends page=3. The third argument is
		// true, as for the coin history.
		requestGet("gifts/record", params, true, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				parseJsonAsync(t);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				// Tells the list base class that the page failed, before the callback's own
				// failure handling.
				onLoadFailed();
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	@Override
	protected void onItemClicked(View view, GiftExchangeRecordList.GiftExchangeRecordItem mContentItem, int mPostion) {

	}

}
