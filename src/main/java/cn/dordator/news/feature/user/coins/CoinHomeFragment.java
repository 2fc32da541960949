/*
 * Lists gifts in a two-column grid, in one of two modes chosen by the KEY_IS_USER extra. In browse
 * mode the top bar with the help and exchange entries is shown, and the title's right text opens
 * the exchange records. In user mode both are hidden, and each page request adds
 * user_can_exchange=1. Pages are fetched from gifts and parsed as a GiftList through
 * parseJsonAsync. Tapping an item opens the detail page with its id, and the exchange entry opens
 * SimpleBackPage.GIFT with KEY_IS_USER set to true after a login check.
 */
package cn.dordator.news.feature.user.coins;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.coins.GiftList;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.feature.user.support.CoinGiftListAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;

public class CoinHomeFragment extends LsBaseListRecyclerViewFragment<GiftList.GiftItem> {
    /**
     * Read in initData, where a missing extra means false. openGiftList writes true under this
     * key.
     */
    public static final String KEY_IS_USER = "bundle_key_is_user";

    @BindView(id = R.id.ll_top)
    private LinearLayout mLlTop;

    @BindView(id = R.id.ll_help, click = true)
    private LinearLayout mLlHelp;

    @BindView(id = R.id.ll_exchange, click = true)
    private LinearLayout mLlExchange;

    /**
     * Selects the mode for both the header setup in initExtraViews and the query in loadPage.
     */
    private boolean isUser;

    @Override
    protected void initData() {
        // The mode is set before super.initData(), so it is known before the notice below is
        // raised.
        isUser = getActivityIntent().getBooleanExtra(KEY_IS_USER, false);
        super.initData();
        // Non-cancelable notice; both buttons close this page
        NiftyDialogBuilder.showTwoButtonDialog(activity, "积分中心抢先体验，请移步至http://points.example，移动端将尽快更新", "抢先体验", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkUtils.openLink(activity, "http://points.example");
                goBack();
            }
        }, "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        }).setCancelableOnTouchOutside(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouch(v, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift_list;
    }

    @Override
    protected void initExtraViews() {
        // A single spacing value in pixels drives every offset in SpacesItemDecoration.
        int spaceSize = AppContext.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.space_10);
        SpacesItemDecoration decoration = new SpacesItemDecoration(spaceSize);
        refreshRecyclerView.addItemDecoration(decoration);

        if (!isUser) {
            // In browse mode the right title text becomes the records entry that widgetClick
            // matches by id. In user mode it is blanked.
            getTitleBuilder().setRightText("兑换记录");
            mLlTop.setVisibility(View.VISIBLE);
        } else {
            getTitleBuilder().setRightText("");
            mLlTop.setVisibility(View.GONE);
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two spans, the column count that SpacesItemDecoration's parity test assumes.
        return new GridLayoutManager(activity, 2);
    }

    @Override
    protected ListEntityInterface<GiftList.GiftItem> parseList(String response)
            throws HttpResponseResultException {
        return Parser.parseEntity(new GiftList(), response);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<GiftList.GiftItem> createAdapter() {
        return new CoinGiftListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<GiftList.GiftItem>());
    }

    @Override
    protected void showData(List<GiftList.GiftItem> listData) {
        super.showData(listData);
        // After the base class has shown the list, an empty result gets the no-gifts text.
        if (listData.isEmpty()) {
            emptyLayout.setNoDataContent("没有可兑换的商品");
            emptyLayout.setErrorImag(-1);
        }
    }

    @Override
    protected void loadPage(int pager) {
        Map<String, Object> params = new HashMap<>();
        // The page number comes from the base class. In user mode the query is narrowed: page 2
        // sends page=2 and user_can_exchange=1.
        params.put("page", pager);
        if (isUser) {
            params.put("user_can_exchange", 1);
        }
        // The third argument follows the mode, so it is true only in user mode.
        requestGet("gifts", params, isUser, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                // The body is handed to parseJsonAsync, which turns it into items through
                // parseList.
                parseJsonAsync(t);
                super.onSuccess(t);
            }
        });
    }

    @Override
    protected void onItemClicked(View view, GiftList.GiftItem mContentItem, int mPostion) {
        // The id goes under CoinDetailFragment.BUNDLE_KEY_ID, the key that fragment reads in
        // initData.
        LsSimpleBackActivity.startActivity(activity, Collections.singletonMap(CoinDetailFragment.BUNDLE_KEY_ID,
                mContentItem.getId()), SimpleBackPage.GIFT_EXCHANGE);
    }

    @Override
    protected void widgetClick(View v) {
        // Checks the title's right text first, then the exchange row, then the help row. Any other
        // view is ignored here.
        if (v.getId() == getTitleBuilder().getRightTextId()) {
            openExchangeRecords();
        } else if (v.getId() == mLlExchange.getId()) {
            openGiftList();
        } else if (v.getId() == mLlHelp.getId()) {
            cancelParserTask();
        }
    }

    /**
     * Opens a fixed in-app article link. Unlike the other two entries, it needs no login check.
     */
    private void cancelParserTask() {
        LinkUtils.openLink(activity, "lsapp://cn.dordator.news/news?id=1966690");
    }

    private void openExchangeRecords() {
        // The records page opens only from onLoginSuccess.
        LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
            @Override
            public void onLoginSuccess() {
                LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.GIFT_EXCHANGE_RECORD);
            }
        });
    }

    private void openGiftList() {
        LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
            @Override
            public void onLoginSuccess() {
                Map<String, Object> params = new HashMap<>();
                params.put(KEY_IS_USER, true);
                LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.GIFT);
            }
        });
    }

    /**
     * Picks each cell's column from the parity of its layout position, so it fits only a
     * two-column grid.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacesItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        // Two-column grid: outer edges get full spacing, the inner edge half on each side
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.right = spacing;
            outRect.bottom = spacing;
            // Even positions sit in the left column. With spacing 20, position 0 gets left 20 and
            // right 10, position 1 gets left 10 and right 20, and every cell gets bottom 20.
            if ((parent.getChildLayoutPosition(view) + 1) % 2 == 1) {
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else {
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
            // Only positions 0 and 1 get a top offset. Rows below are separated by the bottom
            // offsets alone.
            if (parent.getChildLayoutPosition(view) < 2) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
        }
    }
}
