/*
 * Older activity form of the subscription-source page, built on a BounceListView instead of the
 * refresh list. onCreate finds the views, adds a placeholder header row and requests page 1. Each
 * response fills the list adapter, parses the header model again, and rebinds the header and
 * follow button. Scrolling near the end pulls the next page through loadNextPage, which the
 * loading flag and totalPages guard. Pulling past the top moves the header and fades its cover.
 */
package cn.dordator.news.feature.dingyue;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.NewsList;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.feature.dingyue.adapter.BounceListView;
import cn.dordator.news.feature.dingyue.adapter.DingyueItemAdapter;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;

@Deprecated
public class CategoryDingyueInfoActivity extends LsBaseActivity implements AbsListView.OnScrollListener, BounceListView.onOverScrollListener {

    TextView tvTitle;
    TextView tvSubtitle;
    /**
     * 当前页码
     */
    int currentPage;
    /**
     * True from the moment a request starts until either callback runs. loadNextPage skips while
     * it is set, so scrolling never starts a second page request while one is pending.
     */
    private boolean loading;
    Button btnDingyue;
    /**
     * 总页数
     */
    int totalPages;

    DingyueHao dingyueHao = new DingyueHao();
    private int headerOffset;
    private BounceListView listView;
    private View headerView;
    private ImageView headerLogo;
    private ImageView headerPicture;
    private DingyueItemAdapter adapter;
    private ImageView headerCover;
    int dingyueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Negative value: the header height subtracted from the result of DensityUtils.dip2px(this,
        // 48). onOverScroll divides by -headerOffset, so the header must be taller than that
        // result. Example: 300 - 144 gives -156.
        headerOffset = -AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.dingyue_header_height) + DensityUtils.dip2px(this, 48);
        btnDingyue = (Button) findViewById(R.id.tv_dingyuehao);
        listView = (BounceListView) findViewById(R.id.listview);
        listView.setOverScrollListener(this);
        tvTitle = (TextView) findViewById(R.id.titlebar_tv);
        tvSubtitle = (TextView) findViewById(R.id.tv_dingyuehao_name);
        // The subtitle and logo start hidden, though bindHeaderData still fills them.
        tvSubtitle.setVisibility(View.GONE);
        headerLogo = (ImageView) findViewById(R.id.header_logo);
        headerLogo.setVisibility(View.GONE);
        headerPicture = (ImageView) findViewById(R.id.header_picture);
        headerCover = (ImageView) findViewById(R.id.header_cover);
        headerCover.setVisibility(View.VISIBLE);
        headerView = findViewById(R.id.header);
        dingyueId = getIntent().getIntExtra("dingyue_id", -1);
        // A missing "dingyue_id" extra (default -1) asks the activity to finish.
        if (dingyueId == -1) {
            finish();
        }
        findViewById(R.id.titlebar_tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryDingyueInfoActivity.this.finish();
            }
        });
        // The placeholder is added before loadPage so it exists before any adapter is set; older
        // ListView releases reject header views added after setAdapter.
        addHeaderPlaceholder();
        loadPage(1);
    }

    private void bindHeaderData() {
        // Called after every successful page, so the header and the button listener are set again
        // each time.
        tvSubtitle.setText(dingyueHao.getTitle());
        tvTitle.setText(dingyueHao.getTitle());
        ImageLoaderUtil.displayUrl(dingyueHao.getBanner(), headerPicture);
        ImageLoaderUtil.displayUrl(dingyueHao.getIcon(), headerLogo);

        btnDingyue.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoginUtils.checkLogin(CategoryDingyueInfoActivity.this, new JumpLoginResultListener() {
                    @Override
                    public void onLoginSuccess() {
                        // Runs only after the login check passes; the button is then restyled from
                        // dingyueHao's current state.
                        DingyueManager.setCurrentHao(dingyueHao);
                        updateFollowButton();
                    }
                });
            }
        });
        updateFollowButton();
    }

    private void updateFollowButton() {
        // A subscribed source gets the grey style; otherwise the button gets the clickable colour
        // and border.
        if (dingyueHao.isSubscribed()) {
            btnDingyue.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
            btnDingyue.setBackgroundResource(R.drawable.border_trans_dingyue_grey);
            btnDingyue.setText("已订阅");
        } else {
            btnDingyue.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
            btnDingyue.setBackgroundResource(R.drawable.border_trans_dingyue);
            btnDingyue.setText("订阅");
        }
    }

    /**
     * The first page builds a new adapter; each later page is appended to it.
     */
    protected void loadPage(final int pageNum) {
        loading = true;
        Map<String, Object> papams = new HashMap<String, Object>();
        papams.put("page", pageNum);
        String parseUrl = URLs.buildApiUrl("news/subscribe/category/%s", new String[]{dingyueId + ""});
        DataManage.request(parseUrl, HttpParamsFactory.HttpParamType.WITHTOKEN, KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), papams, 0, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                // Cleared before parsing, so a parse error still lets the next scroll try again.
                // currentPage only advances once parsing succeeds, so the same page is requested
                // again.
                loading = false;
                try {
                    ListEntity entity = Parser.parseEntity(new NewsList(), t);
                    // Page 1, or any page while no adapter exists yet, replaces the adapter.
                    boolean append = pageNum > 1 && adapter != null;
                    if (append)
                        adapter.addItems(entity.getItems());
                    else
                        adapter = new DingyueItemAdapter(listView, entity.getItems(), R.layout.item_news);
                    // The header is read from data.extras.subintro. A missing key throws
                    // JSONException, which is printed and skips the rest of this block.
                    dingyueHao.parseJson(new JSONObject(t).getJSONObject("data").getJSONObject("extras").getJSONObject("subintro"));
                    if (!append)
                        listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // totalPages comes from the response's max page and is the bound that
                    // loadNextPage checks.
                    totalPages = entity.getMaxPage();
                    currentPage = pageNum;
                    bindHeaderData();
                } catch (HttpResponseResultException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                loading = false;
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    /**
     * Requests the page after currentPage while currentPage < totalPages and no request is pending.
     */
    private void loadNextPage() {
        if (!loading && currentPage < totalPages)
            loadPage(currentPage + 1);
    }

    private void addHeaderPlaceholder() {
        View placeholder = getLayoutInflater().inflate(R.layout.view_header_placeholder_small, listView, false);
        // The activity is also the scroll listener, so onScroll drives both paging and the cover.
        listView.addHeaderView(placeholder);
        listView.setOnScrollListener(this);
    }

    private void setHeaderAlpha(float alpha) {
        // 0 leaves the cover opaque and 1 makes it transparent.
        headerCover.setAlpha(1 - alpha);
    }

    public float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.category_dingyue_info;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Any scroll resets the cover to fully opaque.
        setHeaderAlpha(0);
        // Fires once the last visible row reaches the second-to-last item. Example: first 8, 5
        // visible and 14 in total gives 13 >= 13, so the next page is requested.
        if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 1) {
            loadNextPage();
        }
    }

    @Override
    public void onOverScroll(int delta) {
        // Positive deltas are ignored; only a pull past the top (a negative delta) moves the
        // header.
        if (delta > 0) return;
        headerView.setTranslationY(-delta);
        // The translation is divided by the header's travel range. Example: headerOffset -156 and
        // delta -78 give translation 78 and alpha 0.5, leaving the cover half transparent.
        float alpha = clamp(headerView.getTranslationY() / -headerOffset, 0, 1);
        setHeaderAlpha(alpha);
    }
}
