/*
 * Shows the user's medals as a three-column grid. Tapping a medal opens its detail page, and the
 * "排行" title action opens the overall ranking. initExtraViews sizes the gaps from the screen width
 * and installs SpacesItemDecoration, loadPage fetches the list, and parseList builds MedalList
 * items for MyMedalListAdapter. The column count 3 in createLayoutManager and the modulo 3 in the
 * decoration must stay in step.
 */
package cn.dordator.news.feature.user.medals;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.medals.MedalList;
import cn.dordator.news.feature.user.support.MyMedalListAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;

public class MyMedalFragment extends LsBaseListRecyclerViewFragment<MedalList.MedalItem> {
    @Override
    protected void initExtraViews() {
        // Screen width minus 270dp, split into four gaps around three columns. On a 1080px screen
        // at density 3, 270dp is 810px, so spacing is (1080 - 810) / 4 = 67.
        int spacing = (DensityUtils.getScreenW(activity) - DensityUtils.dip2px(activity, 270.0F)) / 4;
        refreshRecyclerView.addItemDecoration(new SpacesItemDecoration(spacing));
        getTitleBuilder().setRightText("排行");
        super.initExtraViews();
    }

    /**
     * Gives each outer column a full spacing on its outer edge and half a spacing on its inner
     * edges, so two neighbouring halves add up to about one gap.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacesItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;

            // Position + 1 modulo 3 gives the column: positions 0 and 3 fall in the first, 1 and 4
            // in the middle, 2 and 5 in the last. With spacing 67, integer division makes each
            // half 33, so inner gaps are 66 against 67 at the edges.
            if ((parent.getChildLayoutPosition(view) + 1) % 3 == 1) {
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else if ((parent.getChildLayoutPosition(view) + 1) % 3 == 2) {
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            } else if ((parent.getChildLayoutPosition(view) + 1) % 3 == 0) {
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }

            // Only the first row, positions 0 to 2, gets a top gap; later rows rely on the bottom
            // gap of the row above.
            if (parent.getChildLayoutPosition(view) <= 2) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(activity, 3);
    }

    @Override
    protected ListEntityInterface<MedalList.MedalItem> parseList(String res) throws HttpResponseResultException {
        MedalList medalList = new MedalList();
        return Parser.parseEntity(medalList, res);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<MedalList.MedalItem> createAdapter() {
        return new MyMedalListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<>());
    }

    @Override
    protected void loadPage(int page) {
        // The page number is not sent: each call requests the same endpoint with no parameters.
        requestGet("medals/mymedals", null, true, new HttpCallBack() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }

            @Override
            public void onSuccess(String t) {
                parseJsonAsync(t);
                super.onSuccess(t);
            }

        });
    }

    @Override
    protected void onItemClicked(View view, MedalList.MedalItem item, int position) {
        Map<String, Object> map = new HashMap<>();
        // MedalDetailFragment reads this item back with getSerializableExtra under the same key.
        map.put(MedalDetailFragment.BUNDLE_KEY_DATA, item);
        LsSimpleBackActivity.startActivity(activity, map, SimpleBackPage.MEDAL_DETAIL);
    }

    @Override
    protected void widgetClick(View v) {
        if (v.getId() == getTitleBuilder().getRightTextId()) {
            showRank();
        }
        super.widgetClick(v);
    }

    private void showRank() {
        Map<String, Object> map = new HashMap<>();
        // single = false with no medal id makes MedalRankFragment load the overall ranking.
        map.put(MedalRankFragment.BUNDLE_KEY_SINGLE, false);
        LsSimpleBackActivity.startActivity(activity, map, SimpleBackPage.MEDAL_RANK);
    }
}
