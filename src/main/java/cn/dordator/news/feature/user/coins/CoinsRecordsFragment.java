/*
 * Shows the signed-in user's coin history as a paged list. Each page is fetched from my/coins with
 * a page parameter, parsed as a CoinsList and bound by CoinRecordAdapter. A failed request calls
 * onLoadFailed before the callback's own handling, and tapping a row does nothing.
 */
package cn.dordator.news.feature.user.coins;

import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.coins.CoinsList;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.feature.user.support.CoinRecordAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

public class CoinsRecordsFragment extends LsBaseListRecyclerViewFragment<CoinsList.CoinItem> {


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_coin_record;
    }

    @Override
    protected ListEntityInterface<CoinsList.CoinItem> parseList(String response)
            throws HttpResponseResultException {
        return Parser.parseEntity(new CoinsList(), response);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<CoinsList.CoinItem> createAdapter() {
        return new CoinRecordAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<CoinsList.CoinItem>());
    }

    @Override
    protected void loadPage(int pager) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", pager);
        // The third argument is true here, as in the other per-user list requests in this package.
        requestGet("my/coins", params, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                parseJsonAsync(t);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Notifies the list base class of the failed page before the callback's own
                // failure handling.
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    @Override
    protected void onItemClicked(View view, CoinsList.CoinItem mContentItem, int mPostion) {

    }
}
