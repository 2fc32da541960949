/*
 * Activity version of the account page, built on a plain ListView with its own paging. initWidget
 * binds the views, reads the account id and starting subscribe state from the Intent, adds the
 * placeholder header and scroll listener, and requests page 1. Each successful page appends rows,
 * records paging bounds, parses the account intro, and rebinds the header. The scroll listener
 * moves and fades the floating header from an estimated scroll offset. It also asks for the next
 * page near the end, and the loading flag keeps requests one at a time. The subscribe label is
 * refreshed on resume, after login, and on each header bind.
 */
package cn.dordator.news.feature.dingyue;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.bean.news.NewsList;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.feature.dingyue.adapter.DingyueItemAdapter;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.utils.ImageUtils;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;

public class AuthorDingyueInfoActivity extends LsBaseActivity {

    int dingyueId;
    private ListView listView;
    private View headerView;
    private DingyueItemAdapter adapter;
    private View placeholderView;
    private ImageView logoView;
    private ImageView bannerView;
    TextView nameView;
    TextView titleView;
    Button subscribeButton;
    /**
     * currentPage and pageCount come from each parsed page and drive loadNextPage.
     */
    int currentPage;
    int pageCount;
    /**
     * Set true before a page request and false when it succeeds or fails. While it is true,
     * loadNextPage issues nothing.
     */
    boolean loading;
    /**
     * Starts from the "is_sub" extra, 0 if absent. It is written onto dingyueHao after every page
     * parse and is updated after a login-confirmed click.
     */
    int isSubscribed;
    private int minTranslation;
    DingyueHao dingyueHao = new DingyueHao();

    @Override
    protected void onResume() {
        // The label is refreshed whenever the activity returns to the front, for example after a
        // login screen closes.
        super.onResume();
        updateSubscribeButton();
    }

    /**
     * Copies the parsed account into the header views and sets the subscribe click handler. It
     * runs after every successful page.
     */
    private void bindHeader() {
        //设置各种属性
        nameView.setText(dingyueHao.getTitle());
        titleView.setText(dingyueHao.getTitle());
        //设置头部背景
        ImageLoaderUtil.displayWithListener(dingyueHao.getBanner(), bannerView, 0, 0, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The blur is applied only after the bitmap has loaded.
                ImageUtils.blurView(bannerView, AuthorDingyueInfoActivity.this);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        //设置头部icon
        ImageLoaderUtil.displayUrl(dingyueHao.getIcon(), logoView);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.checkLogin(AuthorDingyueInfoActivity.this, new JumpLoginResultListener() {
                    @Override
                    public void onLoginSuccess() {

                        DingyueManager.setCurrentHao(dingyueHao);
                        // The state is captured after setCurrentHao so that later page loads put
                        // it back through setSubscribeState.
                        isSubscribed = dingyueHao.getSubscribeState();
                        updateSubscribeButton();
                    }
                });

            }
        });
        updateSubscribeButton();
    }

    private void updateSubscribeButton() {
        // The account is synced with DingyueManager before the label is read. Both states use the
        // same grey color and border; only the text differs.
        DingyueManager.syncCurrentHao(dingyueHao);
        subscribeButton.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
        subscribeButton.setBackgroundResource(R.drawable.border_trans_dingyue_grey);
        if (dingyueHao.isSubscribed()) {
            subscribeButton.setText("已订阅");
        } else {
            subscribeButton.setText("+ 订阅");
        }
    }

    protected void loadPage(int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        // The account id fills the %s in the path, and the request is sent with the token
        // parameter type.
        DataManage.request(URLs.buildApiUrl("news/subscribe/author/%s", dingyueId + ""), HttpParamsFactory.HttpParamType.WITHTOKEN,
                KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE),
                params,
                0,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        // Cleared first, so a parse failure below does not block later page
                        // requests.
                        loading = false;
                        try {
                            ListEntity<NewsItem> listEntity = Parser.parseEntity(new NewsList(), response);
                            // Rows are appended, not replaced, so page 2 follows page 1 in the
                            // list. If the list parse throws, the rest of this block is skipped,
                            // including the header bind.
                            adapter.addItems(listEntity.getItems());
                            pageCount = listEntity.getMaxPage();
                            currentPage = listEntity.getCurrentPage();
                            dingyueHao.parse(new JSONObject(response).getJSONObject("data").getJSONObject("extras").getJSONObject("subintro"));
                            // The intro is parsed first, then the stored state is written back
                            // onto it.
                            dingyueHao.setSubscribeState(isSubscribed);
                            bindHeader();
                        } catch (HttpResponseResultException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        loading = false;
                        super.onFailure(errorNo, strMsg);
                    }
                });

    }

    private void loadNextPage() {
        // With currentPage 2 and pageCount 3, page 3 loads. With 3 and 3, nothing loads. Only one
        // page request is in flight at a time.
        if (!loading && currentPage < pageCount) {
            loading = true;
            loadPage(currentPage + 1);
        }
    }

    @Override
    public void initWidget() {
        minTranslation = -AppContext.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.dingyue_header_height) + DensityUtils.dip2px(this, 48f);
        subscribeButton = (Button) findViewById(R.id.tv_dingyuehao);
        listView = (ListView) findViewById(R.id.listview);
        titleView = (TextView) findViewById(R.id.titlebar_tv);
        nameView = (TextView) findViewById(R.id.tv_dingyuehao_name);
        logoView = (ImageView) findViewById(R.id.header_logo);
        bannerView = (ImageView) findViewById(R.id.header_picture);
        headerView = findViewById(R.id.header);
        // -1 marks a missing id, and the activity then finishes. Setup below still runs, because
        // finish does not return from this method.
        dingyueId = getIntent().getIntExtra("dingyue_id", -1);
        isSubscribed = getIntent().getIntExtra("is_sub", 0);
        if (dingyueId == -1) {
            finish();
        }
        findViewById(R.id.titlebar_tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The placeholder header is added before setAdapter, which older ListView versions
        // require.
        setupHeaderList();
        loadPage(1);
        // The adapter starts empty; rows arrive through loadPage's callback.
        adapter = new DingyueItemAdapter(listView, new ArrayList<NewsItem>(), R.layout.item_news);
        adapter.setClickListener(new DingyueItemAdapter.OnDingyueClickListener() {
            @Override
            public void onItemClick(NewsItem newsItem) {
                LinkUtils.openLink(AuthorDingyueInfoActivity.this, newsItem.getLink());
                Utils.markNewsRead(newsItem.getId());
                // Rows are redrawn after the item is marked read.
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);
        // A click on the title goes to widgetClick, which scrolls the list back to the top.
        titleView.setOnClickListener(this);
        super.initWidget();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_author_dingyue_info;
    }

    @Override
    public void widgetClick(View v) {
        if (v.getId() == titleView.getId()) {
            listView.smoothScrollToPosition(0);
        }
        super.widgetClick(v);
    }

    /**
     * Adds the placeholder that reserves space under the floating header, then sets the listener
     * that moves the header and triggers paging on every scroll.
     */
    private void setupHeaderList() {
        LayoutInflater inflater = getLayoutInflater();
        placeholderView = inflater.inflate(R.layout.view_header_placeholder, listView, false);
        listView.addHeaderView(placeholderView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int offset = getHeaderScrollOffset();
                // The offset is positive as the list scrolls down, so it is negated and floored.
                // For example, with minTranslation -204, an offset of 60 gives -60, while 500
                // gives -204.
                headerView.setTranslationY(Math.max(-offset, minTranslation));
                float percent = clampAlpha(headerView.getTranslationY() / minTranslation);
                float tempAlpha = 2 * percent;
                float alpha = 1.0F - tempAlpha;
                applyHeaderAlpha(alpha);
                // totalItemCount includes the placeholder. For example, first 10 plus 8 visible
                // against a total of 19 gives 18 >= 18, so the next page is requested.
                if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
                    loadNextPage();
                }
            }
        });
    }

    private void applyHeaderAlpha(float alpha) {
        logoView.setAlpha(alpha);
        nameView.setAlpha(alpha);
        titleView.setAlpha(1.0F - alpha);
    }

    public float clampAlpha(float alpha) {
        return Math.max(0F, Math.min(alpha, 1.0F));
    }

    /**
     * Estimates how far the list has scrolled: the first visible row's hidden part plus whole rows
     * above it, all taken at that row's height. Past the placeholder, the placeholder's own height
     * is added as well. For example, index 2, top -30, row height 100 and placeholder 300 give 300
     * + 30 + 200 = 530.
     */
    public int getHeaderScrollOffset() {
        View firstChild = listView.getChildAt(0);
        // With no children laid out yet, the offset is 0, so the header stays at rest.
        if (firstChild == null)
            return 0;
        int index = listView.getFirstVisiblePosition();
        int firstTop = firstChild.getTop();
        int headerHeight = 0;
        int headerTop = 0;
        headerHeight = index >= 1 ? placeholderView.getHeight() : 0;
        headerTop = -firstTop;
        return headerHeight + headerTop + firstChild.getHeight() * index;
    }

}
