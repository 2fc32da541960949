/*
 * Lists medal rankings page by page, either overall or for one medal, as chosen by two intent
 * extras read in initData. loadPage picks the endpoint. Both requests share one callback: a
 * successful body goes to parseJsonAsync, and a failure is reported through onLoadFailed.
 * parseList turns the body into MedalRankList items for MedalRankAdapter.
 */
package cn.dordator.news.feature.user.medals;

import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.medals.MedalRankList;
import cn.dordator.news.feature.user.support.MedalRankAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

public class MedalRankFragment extends LsBaseListRecyclerViewFragment<MedalRankList.MedalRankItem> {
    /**
     * From BUNDLE_KEY_SINGLE, false when absent; true selects the per-medal endpoint.
     */
    private boolean single;
    /**
     * From BUNDLE_KEY_MEDAL_ID, 0 when absent; used only when single is true.
     */
    private int medalId;
    /**
     * Shared by loadRank and loadMedalRank, so both paths parse results and handle failure the
     * same way.
     */
    private HttpCallBack callback = new HttpCallBack() {
        @Override
        public void onSuccess(String t) {
            parseJsonAsync(t);
            super.onSuccess(t);
        }

        @Override
        public void onFailure(int errorNo, String strMsg) {
            onLoadFailed();
            super.onFailure(errorNo, strMsg);
        }
    };
    public static final String BUNDLE_KEY_SINGLE = "bundle_key_single";
    public static final String BUNDLE_KEY_MEDAL_ID = "bundle_key_medal_id";

    @Override
    protected synchronized void initData() {
        single = getActivityIntent().getBooleanExtra(BUNDLE_KEY_SINGLE, false);
        medalId = getActivityIntent().getIntExtra(BUNDLE_KEY_MEDAL_ID, 0);
        super.initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_medal_rank;
    }

    @Override
    protected ListEntityInterface<MedalRankList.MedalRankItem> parseList(String res) throws HttpResponseResultException {
        MedalRankList medalRankList = new MedalRankList();
        return Parser.parseEntity(medalRankList, res);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<MedalRankList.MedalRankItem> createAdapter() {
        return new MedalRankAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<>());
    }

    @Override
    protected void loadPage(int page) {
        if (single)
            loadMedalRank(page);
        else
            loadRank(page);
    }

    private void loadRank(int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        requestGet("medals/rank", params, false, callback);
    }

    private void loadMedalRank(int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        // The medal id fills the %s in the path: id 12 requests "medals/12/rank", with the page
        // number sent as a parameter.
        requestGet("medals/%s/rank", params, false, callback, medalId + "");
    }

    @Override
    protected void onItemClicked(View view, MedalRankList.MedalRankItem item, int position) {

    }
}
