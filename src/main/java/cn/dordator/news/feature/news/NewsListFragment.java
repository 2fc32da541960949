/*
 * Shows one news channel as a refreshable list, with a header that holds an auto-scrolling slide
 * pager, a row of icons and a location switch. The channel alias comes from the int "alias"
 * argument through ChannelManager. It picks the request URL and the row adapter, and it turns on
 * headline-only behaviour. Each response is parsed twice: into a SlideList, whose items and tabs
 * feed the header, and into a NewsList for the rows. On page 1, onListUpdated rebuilds the header
 * from those fields. For the headline channel, the page-1 text is cached in preferences and parsed
 * before the next request. On refresh, ads from common/ads are spliced into the rows, and one
 * extra slide is fetched from an ad link that AppContext resolves.
 */
package cn.dordator.news.feature.news;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.bean.news.NewsList;
import cn.dordator.news.bean.news.SlideList;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.ChannelManager;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.feature.news.support.NewsImageListAdapter;
import cn.dordator.news.feature.news.support.NewsListAdapter;
import cn.dordator.news.feature.news.support.NewsSlideViewPageAdapter;
import cn.dordator.news.feature.news.support.NewsVideoListAdapter;
import cn.dordator.news.home.support.LocationAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.ToastUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;
import cn.dordator.news.widget.viewpageindicator.CirclePageIndicator;
import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

public class NewsListFragment extends LsBaseListRecyclerViewFragment<NewsItem> {
    protected RelativeLayout headView;
    LinearLayout locationLayout;
    private AutoScrollViewPager slideViewPager;
    private CirclePageIndicator slideIndicator;
    private NewsSlideViewPageAdapter slideAdapter;
    private String alias;
    private LinearLayout titleBarBox;
    /**
     * Width and height handed to URLs.getThumbUrl for the icon thumbnails; the subclass reuses it
     * for recommendation pictures.
     */
    protected float[] imageSize = new float[]{100f, 75f};
    /**
     * Both lists start empty, so a page-1 update before any parse hides the pager and the icon
     * row; parseList replaces them with the lists taken from the response.
     */
    private List<SlideList.SlideItem> slideItems = new ArrayList<>();
    private List<SlideList.SlideItem> iconItems = new ArrayList<>();
    private SlideList slideList;
    /**
     * Stays true until showData has shown the bind tip once, so that tip appears at most once per
     * fragment instance.
     */
    private boolean toastShown = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_list_recyclerview_with_empty_dingyue_layout;
    }

    @Override
    protected void initData() {
        super.initData();
        // createAdapter and the request callbacks call alias.equals without a check, so alias must
        // be non-null whenever they run.
        alias = ChannelManager.getChannelName(getArguments().getInt("alias"));
    }

    @Override
    protected void configureAdapterManager(RefreshRecyclerAdapterManager adapterManager) {

        // The header is inflated only once and kept, so repeated calls reuse the same view tree;
        // the subclass also looks up its own views in it.
        if (headView == null)
            headView = (RelativeLayout) View.inflate(activity, R.layout.v_news_head, null);

        locationLayout = (LinearLayout) headView
                .findViewById(R.id.ll_change_location);
        titleBarBox = (LinearLayout) headView.findViewById(R.id.title_bar_box);
        slideViewPager = (AutoScrollViewPager) headView.findViewById(R.id.hvp_news);
        slideIndicator = (CirclePageIndicator) headView.findViewById(R.id.cpi_indicator);
        // The slide adapter is built once with an empty list, and onListUpdated supplies its data.
        // A click passes the negation of the item's selected flag, so the ad slide that
        // loadHeadlineAd marks selected passes false.
        if (slideAdapter == null) {
            slideAdapter = new NewsSlideViewPageAdapter(slideViewPager,
                    new ArrayList<>(), R.layout.item_news_slide);
            slideAdapter.setOnItemClickListener(new NewsSlideViewPageAdapter.OnItemClickedListener() {

                @Override
                public void onItemClicked(SlideList.SlideItem mslideItem) {
                    LinkUtils.openLink(activity, mslideItem.getLink(), !mslideItem.isSelected());
                }
            });
        }
        // The pager keeps a 400:750 height-to-width ratio. On a 1080 px screen, 400 * 1080 =
        // 432000, and 432000 / 750 = 576 px. Multiplying first keeps integer division from
        // truncating the ratio to 0.
        int screenWidth = DensityUtils.getScreenW(AppContext.getInstance());
        int screenHeight =400* screenWidth/750 ;
        RelativeLayout.LayoutParams mAdvLayoutParams = (RelativeLayout.LayoutParams) slideViewPager.getLayoutParams();
        // The pager is resized only when the inflated layout has already given it RelativeLayout
        // params.
        if (null != mAdvLayoutParams) {
            mAdvLayoutParams.width = screenWidth;
            mAdvLayoutParams.height = screenHeight;
            slideViewPager.setLayoutParams(mAdvLayoutParams);
        }


        slideViewPager.setAdapter(slideAdapter);
        // 设置图片自动轮播
        slideViewPager.setInterval(5000);
        // 设置slidePager
        slideIndicator.setViewPager(slideViewPager);
        // Registering the header here puts it in place before the first load; onListUpdated adds
        // it again when slides or icons are shown.
        adapterManager.addHeaderView(headView);

    }

    private boolean isTouchInView(View v, MotionEvent event) {
        int location[] = new int[2];
        v.getLocationOnScreen(location);// 获取View左上角的位置
        // 在该View的内部
        int x = location[0]; // 获取View左上角的x坐标
        int y = location[1]; // 获取View左上角的y坐标
        if (event.getX() < x || event.getX() > (x + v.getWidth()) || event.getY() > y
                || event.getY() > (y + v.getHeight())) {
            return false;
        }
        return true;
    }

    @Override
    protected void onListUpdated() {
        // Pages after the first leave the header alone; only a page-1 update rebuilds it from the
        // latest parse.
        if (currentPage != 1) {
            super.onListUpdated();
        } else {
            // Every header part is hidden first and shown again only if it has data, so slides or
            // a location switch that vanish from a response also vanish from the screen.
            hideHeaderViews();
            if (!slideItems.isEmpty()) {
                slideViewPager.setVisibility(View.VISIBLE);
                slideIndicator.setVisibility(View.VISIBLE);
                adapterManager.addHeaderView(headView);
                slideViewPager.startAutoScroll();
                headView.setVisibility(View.VISIBLE);
                slideAdapter.setData(slideItems);
                // The headline pager gets one extra slide, which is fetched asynchronously and
                // appended after the data set here.
                if ("headline".equals(alias)) {// 插入一个广告
                    loadHeadlineAd();
                }
            } else {
                slideViewPager.setVisibility(View.GONE);
                slideIndicator.setVisibility(View.GONE);
                slideViewPager.stopAutoScroll();
            }
            // The icon row is emptied and rebuilt on each page-1 update, so rows do not stack. The
            // layout has four fixed slots, and the loop stops at the smaller of the tab count and
            // 4. Tabs past the fourth are dropped, and with fewer tabs the spare slots keep their
            // layout defaults and the fragment as click listener.
            if (!iconItems.isEmpty()) {
               titleBarBox.setVisibility(View.VISIBLE);
                adapterManager.addHeaderView(headView);
				headView.setVisibility(View.VISIBLE);
                titleBarBox.removeAllViews();
                View iconContent = View.inflate(activity, R.layout.v_home_icons, null);
                iconContent.findViewById(R.id.iv_icon1).setOnClickListener(this);
                iconContent.findViewById(R.id.iv_icon2).setOnClickListener(this);
                iconContent.findViewById(R.id.iv_icon3).setOnClickListener(this);
                iconContent.findViewById(R.id.iv_icon4).setOnClickListener(this);
                TextView[] iconTextArray = new TextView[]{(TextView) iconContent.findViewById(R.id.tv_1), (TextView) iconContent.findViewById(R.id.tv_2), (TextView) iconContent.findViewById(R.id.tv_3), (TextView) iconContent.findViewById(R.id.tv_4)};
                ImageView[] iconView = new ImageView[]{(ImageView) iconContent.findViewById(R.id.iv_icon1), (ImageView) iconContent.findViewById(R.id.iv_icon2), (ImageView) iconContent.findViewById(R.id.iv_icon3), (ImageView) iconContent.findViewById(R.id.iv_icon4)};

                for (int i = 0; i < iconItems.size() && i < iconView.length; i++) {
                    final SlideList.SlideItem slideItem = iconItems.get(i);
                    iconTextArray[i].setText(slideItem.getTitle());
                    ImageLoaderUtil.displayImage(URLs.getThumbUrl(slideItem.getPic(), imageSize, 3), iconView[i]);
                    iconView[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click posts the item id to common/housestats with an empty
                            // callback, then opens the link without waiting for the reply.
                            HashMap<String, Object> params = createParams();
                            params.put("id", slideItem.getId());
                            requestPost("common/housestats", params, true, new HttpCallBack() {

                            });
                            LinkUtils.openLink(activity, slideItem.getLink(), !slideItem.isSelected());
                        }
                    });
                }

                titleBarBox.addView(iconContent, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // A 5 dp strip in divider_color is added under the icons.
                View divider = new View(activity);
                divider.setBackgroundResource(R.color.divider_color);
                titleBarBox.addView(
                        divider,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                DensityUtils.dip2px(activity, 5.0F)));

            } else {
                titleBarBox.setVisibility(View.GONE);
            }

            // The location switch appears only when alias is one of the values in
            // LocationAdapter.cityPinyinMap. Its click opens the location page with "news_related"
            // set to true, and the result, with request code 8008, goes to the parent fragment.
            if (LocationAdapter.cityPinyinMap.containsValue(alias)) {
                locationLayout.setVisibility(View.VISIBLE);
                locationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, Object> args = new HashMap<>();
                        args.put("news_related", true);
                        LsSimpleBackActivity.startFragmentForResult(getParentFragment(), args, SimpleBackPage.LOCATION,
                                8008);
                    }
                });
            }

            if (slideItems.isEmpty() && iconItems.isEmpty() && !LocationAdapter.cityPinyinMap.containsValue(alias)
                    && currentPage != 1) {
                adapterManager.removeHeaderView(headView);
                headView.setVisibility(View.GONE);
            }
            // The base update runs only after the header is ready.
            super.onListUpdated();
        }
    }

    /**
     * This also hides the subscription block that exists in v_news_head; the subclass extends this
     * method to hide its own header views.
     */
    protected void hideHeaderViews() {
        headView.findViewById(R.id.ll_dingyue_header).setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);
        slideViewPager.setVisibility(View.GONE);
        slideIndicator.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!slideItems.isEmpty()) {
                slideViewPager.startAutoScroll();
            }
        } else {
            if (slideViewPager != null) {
                slideViewPager.stopAutoScroll();
            }
        }
    }

    @Override
    protected void showData(List<NewsItem> newsList) {
        super.showData(newsList);
        // For city channels, the empty layout is hidden even when there are no rows, so the header
        // with the location switch stays the visible content.
        if (LocationAdapter.cityPinyinMap.containsValue(alias)) {
            emptyLayout.setVisibility(View.GONE);
        }
        // The bind tip from the last SlideList shows as a throttled toast at most once, because
        // toastShown is cleared first.
        if (slideList != null && !StringUtils.isEmpty(slideList.getBindTips()) && toastShown) {
            toastShown = false;
            ToastUtils.showToastThrottled(activity, slideList.getBindTips());
        }
    }

    @Override
    protected ListEntityInterface<NewsItem> parseList(String responseString) throws HttpResponseResultException {
        slideList = Parser.parseEntity(new SlideList(), responseString);
        if (slideList != null) {
            slideItems = slideList.getItems();
            iconItems = slideList.getTabs();
        }
        NewsList newsList = Parser.parseEntity(new NewsList(), responseString);
        return newsList;
    }

    @Override
    protected LsBaseRecyclerViewAdapter<NewsItem> createAdapter() {
        LsBaseRecyclerViewAdapter<NewsItem> adapter;
        // "videos" and "imagenews" get their own row adapters; every other alias uses the plain
        // news list adapter.
        if (alias.equals("videos")) {
            adapter = new NewsVideoListAdapter(activity, refreshRecyclerView.getRecyclerView(), new ArrayList<>());
        } else if (alias.equals("imagenews")) {
            adapter = new NewsImageListAdapter(activity, refreshRecyclerView.getRecyclerView(), new ArrayList<>());
        } else {
            adapter = new NewsListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<>());
        }
        return adapter;
    }

    @Override
    protected void loadPage(final int page) {
        // The page number goes out as "page". An empty alias shows a toast and returns before any
        // request, so none of the callbacks below run.
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        if (TextUtils.isEmpty(alias)) {
            showToast(("mAlias为空"));
            return;
        }
        String url;
        // Headline and subscribe use news/%s, and all other aliases use news/categories/%s; alias
        // is the trailing argument of requestGet for the placeholder. For example, "videos" gives
        // news/categories/videos.
        if (!alias.equals("headline") && !alias.equals("subscribe")) {// 非头条和非订阅
            url = "news/categories/%s";
        } else {
            url = "news/%s";
        }
        requestGet(url, params, alias.equals("subscribe"), new HttpCallBack() {
            @Override
            public void onPreStart() {
                // The cached headline text is parsed only into the headline list, for page 1 or
                // whenever its adapter has no items.
                if (alias.equals("headline") && (page == 1 || adapter.getItems() == null || adapter.getItems().size() <= 0)) {
                    // The cache lives in preference file "headline" under key "headline", and ""
                    // means nothing is cached.
                    String cacheStr = PreferenceHelper.readString(activity, "headline", "headline", "");
                    if (!TextUtils.isEmpty(cacheStr)) {
                        NewsListFragment.this.parseJsonAsync(cacheStr);
                    }
                }
                super.onPreStart();
            }

            @Override
            public void onSuccess(String t) {
                // Only page 1 of the headline channel is stored, so the cache always holds the
                // first page that onPreStart renders on the next load.
                NewsListFragment.this.parseJsonAsync(t);
                if (alias.equals("headline") && page == 1) {
                    PreferenceHelper.write(activity, "headline", "headline", t);
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // The fragment's own failure handling, including the headline toast, runs before
                // the callback's default handling.
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        }, alias);
    }

    @Override
    protected void resolveParamType(boolean isRefresh) {
        // On refresh of the headline channel at page 1, ads are requested before the base class
        // resolves the request parameters.
        if (isRefresh) {
            if (alias.equals("headline") && currentPage == 1)
                cancelParserTask();
        }
        super.resolveParamType(isRefresh);
    }

    /**
     * Fetches common/ads and merges the ads into the adapter's items in place. It first removes
     * every row with a position above 0, which are ads from an earlier merge, so refreshes do not
     * pile up ads. It then inserts each ad that is in its time window, in response order, marked
     * selected so clicks pass false to openLink. Both window bounds are strict and in seconds:
     * with start 900 and end 1100, the ad is inserted at time 1000 but not at 1100.
     */
    private synchronized void cancelParserTask() {
        requestGet("common/ads", null, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                try {
                    JSONObject ads = new JSONObject(t);
                    List<NewsItem> data = NewsList.parseNewsItems(ads.getJSONArray("data"));
                    Iterator<NewsItem> iter = adapter.getItems().iterator();
                    while (iter.hasNext()) {
                        if (iter.next().getPosition() > 0) {
                            iter.remove();
                        }
                    }
                    for (NewsItem news : data) {
                        news.setSelected(true);
                        if (news.getEndTime() > System.currentTimeMillis() / 1000
                                && System.currentTimeMillis() / 1000 > news.getStartTime()) {
                            // Position is 1-based: an ad with position 3 becomes the third row,
                            // index 2. An index past the list size throws. The catch still calls
                            // notifyDataSetChanged, so earlier removals and inserts are rendered.
                            adapter.getItems().add(news.getPosition() - 1, news);
                        }
                    }
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Asks AppContext for the link of a fixed ad id and does nothing if the link is empty. The
     * reply is cut from the first "{" to the last "}" before JSON parsing, which strips any text
     * wrapped around the object. Fields come from pdb_deliv.deliv_des._html, and height and width
     * are only logged. Every slide whose innerNews is not 1 is removed, then the ad is appended as
     * the last slide and the pager jumps to the first slide. Any exception is swallowed. Removal
     * happens only after all fields are read, so a parse failure leaves slideItems unchanged.
     */
    private synchronized void loadHeadlineAd() {
        String adLink;
        String bzAdId = "2863602";
        adLink = AppContext.getInstance().resolveAdLink(bzAdId);
        if (!StringUtils.isEmpty(adLink)) {

            DataManage.request(adLink, HttpParamsFactory.HttpParamType.SIMPLE,
                    KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), null, 0,
                    new HttpCallBack() {

                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            try {
                                String json = t.substring(t.indexOf("{"), t.lastIndexOf("}") + 1);
                                JSONObject jsonObject = new JSONObject(json);
                                JSONObject _html = jsonObject.getJSONObject("pdb_deliv")
                                        .getJSONObject("deliv_des").getJSONObject("_html");
                                int height = _html.getInt("height");
                                int width = _html.getInt("width");
                                String clickUrl = _html.getString("clickUrl");
                                String src = _html.getString("src");
                                String title = _html.getString("title");

                                KJLoger.debug("title =" + title);
                                KJLoger.debug("height =" + height);
                                KJLoger.debug("width =" + width);
                                KJLoger.debug("clickUrl =" + clickUrl);
                                KJLoger.debug("src =" + src);

                                Iterator<SlideList.SlideItem> iter = slideItems.iterator();

                                while (iter.hasNext()) {
                                    if (iter.next().getInnerNews() != 1) {
                                        iter.remove();
                                    }
                                }

                                SlideList.SlideItem slideItem = new SlideList.SlideItem();

                                slideItem.setPic(src);
                                slideItem.setSelected(true);
                                slideItem.setTitle(title);
                                slideItem.setLink(clickUrl);
                                if (null != slideItems) {
                                    slideItems.add(slideItem);
                                    slideAdapter.setData(slideItems);
                                    slideViewPager.setCurrentItem(0, false);

                                }
                        } catch (Exception e) {
                        }
                    }
                    });
        }

    }


    @Override
    protected void onLoadFailed() {
        super.onLoadFailed();
        if (alias.equals("headline"))
            showToast(("加载数据失败"));
    }

    @Override
    protected void onItemClicked(View v, NewsItem newsItem, int position) {
        LinkUtils.openLink(activity, newsItem.getLink(), !newsItem.isSelected());
        Utils.markNewsRead(newsItem.getId());
        adapter.notifyItemChanged(position);
    }

    /**
     * Jumps the list to the first row and starts a refresh; it does nothing if the list views do
     * not exist yet.
     */
    public void scrollToTop() {
        if (refreshRecyclerView != null && refreshRecyclerView.getRecyclerView() != null) {
            refreshRecyclerView.getRecyclerView().scrollToPosition(0);
            refreshRecyclerView.refresh();
        }
    }
}
