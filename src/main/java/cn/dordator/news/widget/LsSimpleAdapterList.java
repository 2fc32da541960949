/*
 * Wraps a pull-to-refresh list in a composite view that creates or receives a ListAdapter, fills
 * API-backed adapters from a local cache before going to the network, and switches the reload and
 * loading screens according to request results. setupView must run after the optional setters: it
 * wires listeners from canRefresh, canLoadMore and canSelect, then posts firstRunTask, which loads
 * cached data or starts a refresh. Callbacks reach an event target by reflection, through methods
 * looked up by name such as onRunRefresh or onHandleItemClicked; the target is a weakly held
 * object, or the Context when none was set. A delayed resetRefreshTask ends a refresh spinner that
 * no response has closed.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.common.Q;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.ui.base.BaseActivity;

import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class LsSimpleAdapterList extends CombinedBaseView {

    PullToRefreshListView pullRefreshListView;
    ListView listView;
    ListAdapter adapter;
    /**
     * Held weakly so this view does not keep the target alive; getEventTarget falls back to the
     * Context only when setEventTarget was never called, and returns null once a set target has
     * been collected.
     */
    WeakReference eventTarget;

    /**
     * Counts finished runs of firstRunTask; setApi re-posts that task only when this is above
     * zero, so the setApi call inside setupView does not start a second initial load.
     */
    int firstRunCount = 0;

    LsAPIPagerAdapter.OnAPIEventListener apiEventListener;

    String api;
    String cacheKey;
    /**
     * Passed to AppContext.putCache with each cached first page; the default is 60*60*24*7 =
     * 604800.
     */
    int cacheTime = 60 * 60 * 24 * 7;
    /**
     * Age in seconds after which cached data triggers a refresh; it is compared in milliseconds,
     * so the default 600 s becomes 600000 ms.
     */
    int cacheExpireSeconds = 60 * 10;
    boolean canRefresh = true;
    boolean canLoadMore = true;
    boolean canSelect = true;
    boolean hasDivider = true;
    boolean useScreenNotice = true;

    /**
     * Timeout task: posted 10 s after a refresh or load-more starts (5 s after attach) and removed
     * before each new start, so a request that never calls back still ends the spinner.
     */
    Runnable resetRefreshTask = new Runnable() {
        @Override
        public void run() {
            resetRefresh();
        }
    };

    /**
     * Installed on an LsAPIPagerAdapter in setupView; it updates the notice screens and the cache
     * first, then forwards each event to apiEventListener when one is set.
     */
    LsAPIPagerAdapter.OnAPIEventListener apiListener = new LsAPIPagerAdapter.OnAPIEventListener() {
        @Override
        public void onRequestStart(String url, int page, Object params) {
            if (apiEventListener != null)
                apiEventListener.onRequestStart(url, page, params);
        }

        @Override
        public void onSuccess(final String url, final Result result) {
            resetRefresh();
            Result.CommonPager pager = (Result.CommonPager) result.makePager();
            // Only an empty first page counts as empty; page 2 with no data gives false, so rows
            // already shown keep the reload screen hidden.
            boolean empty = pager.page == 1 && (pager.data == null || pager.data.size() == 0);
            // 当为一个空的页面时，并且需要显示hint
            if (empty) {
                if (useScreenNotice) {
                    query.id(R.id.screen_reload).visible();
                } else {
                    query.id(R.id.screen_reload).gone();

                }
            } else {
                query.id(R.id.screen_reload).gone();
            }
            query.id(R.id.screen_loading).gone();
            // Only page 1 is cached, under cacheKey plus a hash of the request URL, the same key
            // firstRunTask reads; the write goes through BaseActivity.submitTask, so the Context
            // must be a BaseActivity or the cast fails.
            if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(url) && pager.page == 1) {
                ((BaseActivity) getContext()).submitTask(new Runnable() {
                    @Override
                    public void run() {
                        String keySuffix = LsSimpleAdapter.hashKey(url);
                        AppContext.putCache(cacheKey + keySuffix, result.getData(), cacheTime);
                    }
                });
            }
            if (apiEventListener != null)
                apiEventListener.onSuccess(url, result);
        }

        @Override
        public void onFailure(String url, AjaxStatus ajaxStatus) {
            resetRefresh();
            // Unlike onSuccess, emptiness here is judged by the rows already in the adapter, so a
            // failed page 2 over existing rows keeps the reload screen hidden.
            if (adapter.getCount() == 0) {
                if (useScreenNotice) {
                    query.id(R.id.screen_reload).visible();
                } else {
                    query.id(R.id.screen_reload).gone();

                }
            } else {
                query.id(R.id.screen_reload).gone();
            }
            query.id(R.id.screen_loading).gone();
            if (apiEventListener != null)
                apiEventListener.onFailure(url, ajaxStatus);
        }
    };

    PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Removes the pending timeout so an older timer cannot end this request early; a new
            // one is posted at the end.
            pullRefreshListView.removeCallbacks(resetRefreshTask);
            if (canRefresh) {
                // The mode tells which gesture fired: PULL_FROM_START reloads from the first page,
                // and any other mode, such as PULL_FROM_END set by loadMore, loads the next page.
                if (pullRefreshListView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    if (adapter instanceof LsAPIPagerAdapter) {
                        ((LsAPIPagerAdapter) adapter).setParamsAndLoad(null, null);
                    }
                    // The target is notified after the adapter request is started, and only if it
                    // declares a no-argument onRunRefresh.
                    if (Q.hasMethod(getEventTarget().getClass(), "onRunRefresh", new Class[0]))
                        Q.invokeMethod(null, getEventTarget(), "onRunRefresh", new Class[0],
                                new Object[0]);
                } else {
                    if (adapter instanceof LsAPIPagerAdapter) {
                        ((LsAPIPagerAdapter) adapter).loadNextPage();

                    }
                    if (Q.hasMethod(getEventTarget().getClass(), "onRunLoadMore", new Class[0]))
                        Q.invokeMethod(null, getEventTarget(), "onRunLoadMore", new Class[0],
                                new Object[0]);

                }
                // If no success or failure resets the view within 10000 ms, resetRefreshTask ends
                // the spinner; with canRefresh false neither the request nor this timer happens.
                pullRefreshListView.postDelayed(resetRefreshTask, 10 * 1000);
            }
        }

    };

    PullToRefreshBase.OnLastItemVisibleListener onLastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {

        @Override
        public void onLastItemVisible() {
            if (canLoadMore) {
                if (adapter instanceof LsAPIPagerAdapter) {
                    // Loads more only when a pager has arrived, no request is pending, no refresh
                    // is showing and the current page is below max_page; for example page 3 with
                    // max_page 3 stops here.
                    if (adapter != null && ((LsAPIPagerAdapter) adapter).getPager() != null && !((LsAPIPagerAdapter) adapter).hasPendingRequest() &&
                            !pullRefreshListView.isRefreshing() && ((LsAPIPagerAdapter) adapter).getPage() < ((LsAPIPagerAdapter) adapter).getPager().max_page) {
                        loadMore();
                    }
                } else {
                    // Other adapters have no paging state, so every time the last item shows,
                    // loadMore runs and the target's onRunLoadMore decides what to load.
                    loadMore();
                }
            }
        }
    };

    // 第一次任务
    Runnable firstRunTask = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(api)) {
                if (adapter instanceof LsAPIPagerAdapter) {
                    long lastRefresh = 0;
                    String key, keySuffix;
                    Object uiCacheData = null;
                    // The key is cacheKey plus a hash of the api URL, the form onSuccess writes;
                    // without a cacheKey uiCacheData stays null and the code falls through to a
                    // network refresh.
                    if (!TextUtils.isEmpty(cacheKey)) {
                        keySuffix = LsSimpleAdapter.hashKey(api);
                        key = cacheKey + keySuffix;
                        lastRefresh = AppContext.getCacheTime(key);
                        uiCacheData = AppContext.getCache(key, Object.class);
                    }
                    // No cache: refresh with the spinner, but only when connected; offline, the
                    // check below shows the reload screen while the adapter is empty.
                    if (uiCacheData == null) {
                        if (AppContext.isNetworkConnected())
                            startRefresh(true);
                    } else {
                        ((LsAPIPagerAdapter) adapter).setParamsAndLoad(null, uiCacheData);
                        // Cached rows are shown first, and a refresh without the spinner follows
                        // once they are stale: cached 700 s ago with the 600 s default gives
                        // 700000 ≥ 600000 ms, so it refreshes.
                        if (AppContext.isNetworkConnected() && DateUtils.millisSince(lastRefresh) >= cacheExpireSeconds * 1000L) {
                            startRefresh(false);
                        }
                    }
                    // Counts are read just after the cache load; when a network request is
                    // pending, these screens are left to apiListener.
                    if (adapter.getCount() != 0) {
                        query.id(R.id.screen_reload).gone();
                        query.id(R.id.screen_loading).gone();
                    } else if (!AppContext.isNetworkConnected()) {
                        query.id(R.id.screen_reload).visible();
                        query.id(R.id.screen_loading).gone();
                    }
                }
            } else {
                // 当api为空的时候 隐藏loading界面
                query.id(R.id.screen_reload).gone();
                query.id(R.id.screen_loading).gone();
                // Turning notices off also keeps later empty or failed results from showing the
                // reload screen.
                useScreenNotice = false;

            }
            if (Q.hasMethod(getEventTarget().getClass(), "onRunFirstFix", new Class[0]))
                Q.invokeMethod(null, getEventTarget(), "onRunFirstFix", new Class[0], new Object[0]);
            // Incremented last, so a setApi call from onRunFirstFix does not re-post this task.
            firstRunCount++;
        }
    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The count includes header and footer views added through onRunCreateListHeader or
            // onRunCreateListFooter; a null item at a position is ignored.
            if (canSelect && position >= 0 && position < parent.getCount()) {
                Object item = parent.getItemAtPosition(position);
                if (item != null) {
                    // Map rows go to onHandleItemClicked(Map) and every other item type to
                    // onHandleItemClicked(Object).
                    if (item instanceof Map) {
                        if (Q.hasMethod(getEventTarget().getClass(), "onHandleItemClicked",
                                new Class[]{Map.class}))
                            Q.invokeMethod(null, getEventTarget(), "onHandleItemClicked",
                                    new Class[]{Map.class}, new Object[]{item});
                    } else if (Q.hasMethod(getEventTarget().getClass(), "onHandleItemClicked",
                            new Class[]{Object.class}))
                        Q.invokeMethod(null, getEventTarget(), "onHandleItemClicked",
                                new Class[]{Object.class}, new Object[]{item});
                }
            }
        }
    };

    public LsSimpleAdapterList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LsSimpleAdapterList(Context context) {
        super(context);
    }

    public int getFirstRunCount() {
        return firstRunCount;
    }

    public void setEventTarget(Object eventTarget) {
        this.eventTarget = new WeakReference(eventTarget);
    }

    public void setCacheOptions(String cacheKey, int cacheTime, int cacheExpireSeconds) {
        this.cacheKey = cacheKey;
        this.cacheTime = cacheTime;
        this.cacheExpireSeconds = cacheExpireSeconds;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setHasDivider(boolean hasDivider) {
        this.hasDivider = hasDivider;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    public void setUseScreenNotice(boolean useScreenNotice) {
        this.useScreenNotice = useScreenNotice;
    }

    public void setApiEventListener(LsAPIPagerAdapter.OnAPIEventListener apiEventListener) {
        this.apiEventListener = apiEventListener;
    }

    /**
     * Updates the adapter URL; after the first run it re-posts firstRunTask, so the new API loads
     * from its own cache entry or from the network.
     */
    public void setApi(String api) {
        this.api = api;
        if (this.adapter != null && this.adapter instanceof LsAPIPagerAdapter) {
            ((LsAPIPagerAdapter) adapter).setUrl(api);
        }
        if (firstRunCount > 0) {
            post(firstRunTask);
        }
    }

    public ListView getListView() {
        return listView;
    }

    public PullToRefreshListView getPullRefreshListView() {
        return pullRefreshListView;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAdapterAs(Class<T> returnType) {
        // The cast is unchecked, so a wrong returnType fails only where the result is used as T.
        return (T) this.adapter;
    }

    public String getApi() {
        return api;
    }

    /**
     * Flags are read once here to choose listeners and modes, so the setters and setEventTarget
     * must be called before this method.
     */
    public void setupView() {
        Object eventTarget = getEventTarget();
        pullRefreshListView = (PullToRefreshListView) this.query.id(R.id.adapter_list_inner).getView();
        listView = pullRefreshListView.getRefreshableView();
        listView.setVerticalFadingEdgeEnabled(false);
        this.query.id(R.id.screen_reload).clicked(this, "onHandleReloadClicked");
        // Order of choice: an adapter given through setAdapter, then the target's
        // onRunCreateAdapter() with no arguments, then onRunCreateAdapter(LsSimpleAdapterList),
        // then a plain LsSimpleAdapter.
        if (adapter == null) {
            if (Q.hasMethod(eventTarget.getClass(), "onRunCreateAdapter", new Class[0]))
                adapter = (ListAdapter) Q.invokeMethod(null, eventTarget,
                        "onRunCreateAdapter", new Class[0], new Object[0]);
            else if (Q.hasMethod(eventTarget.getClass(), "onRunCreateAdapter",
                    new Class[]{LsSimpleAdapterList.class}))
                adapter = (ListAdapter) Q.invokeMethod(null, eventTarget,
                        "onRunCreateAdapter", new Class[]{LsSimpleAdapterList.class}, new Object[]{this});
            else
                adapter = new LsSimpleAdapter(this.getContext());

        }
        if (adapter == null) {
            throw new RuntimeException(
                    "You should return an ListAdapter in eventTarget's onRunCreateAdapter");
        }

        if (adapter instanceof LsAPIPagerAdapter) {
            ((LsAPIPagerAdapter) adapter).setOnAPIEventListener(apiListener);
            // Pushes api into the adapter URL; firstRunCount is still 0, so this does not post
            // firstRunTask.
            setApi(api);
        }

        if (Q.hasMethod(eventTarget.getClass(), "onRunCreateListHeader",
                new Class[]{ListView.class}))
            Q.invokeMethod(null, eventTarget, "onRunCreateListHeader",
                    new Class[]{ListView.class}, new Object[]{listView});

        if (Q.hasMethod(eventTarget.getClass(), "onRunCreateListFooter",
                new Class[]{ListView.class}))
            Q.invokeMethod(null, eventTarget, "onRunCreateListFooter",
                    new Class[]{ListView.class}, new Object[]{listView});
        pullRefreshListView.setShowIndicator(false);

        // The last-item listener is wired only when refresh is enabled, since loadMore works by
        // switching the pull-to-refresh mode.
        if (canRefresh) {
            pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            pullRefreshListView.setOnRefreshListener(onRefreshListener);
            if (canLoadMore)
                pullRefreshListView.setOnLastItemVisibleListener(onLastItemVisibleListener);
        } else {
            pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        if (canSelect)
            pullRefreshListView.setOnItemClickListener(itemClickListener);
        else
            listView.setSelector(android.R.color.transparent);
        if (!hasDivider)
            listView.setDivider(getResources()
                    .getDrawable(android.R.color.transparent));
        pullRefreshListView.setAdapter(adapter);
        // Posted rather than run inline, so the initial load happens after setupView has returned.
        pullRefreshListView.post(firstRunTask);
    }

    public void refreshIfExpired() {
        if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(api)) {

            String keySuffix = LsSimpleAdapter.hashKey(api);
            // 如果超过本地缓存过期设定则自动更新缓存
            long lastRefresh = AppContext.getCacheTime(cacheKey + keySuffix);
            // With the 600 s default, 599000 ms since the last write does nothing and 600000 ms
            // refreshes with the spinner; unlike firstRunTask, connectivity is not checked here.
            if (DateUtils.millisSince(lastRefresh) >= cacheExpireSeconds * 1000L) {
                startRefresh(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // A spinner still running at attach time is closed after 5000 ms; onDetachedFromWindow
        // removes this pending task.
        pullRefreshListView.postDelayed(resetRefreshTask, 5 * 1000);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        pullRefreshListView.removeCallbacks(resetRefreshTask);
        super.onDetachedFromWindow();
    }

    public void loadMore() {
        pullRefreshListView.removeCallbacks(resetRefreshTask);
        // PULL_FROM_END is set before setRefreshing so that onRefreshListener takes the next-page
        // branch for this refresh.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullRefreshListView.setRefreshing(true);
        pullRefreshListView.postDelayed(resetRefreshTask, 10 * 1000);
    }

    public void startRefresh(boolean auto) {
        pullRefreshListView.removeCallbacks(resetRefreshTask);
        pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // true shows the spinner through setRefreshing, which drives onRefreshListener; false
        // calls the listener directly, with no spinner shown, as firstRunTask does over cached
        // rows.
        if (auto) {
            pullRefreshListView.setRefreshing(true);
            pullRefreshListView.postDelayed(resetRefreshTask, 10 * 1000);
        } else {
            onRefreshListener.onRefresh(pullRefreshListView);
        }
    }

    public Object getEventTarget() {
        // Without setEventTarget, the Context receives the reflected callbacks.
        return eventTarget == null ? getContext() : eventTarget
                .get();
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ui_simple_adapter_list;
    }

    /**
     * Runs after 100 ms, then returns the mode to PULL_FROM_START so the next pull is a refresh
     * again, or to DISABLED when refresh is off.
     */
    public void resetRefresh() {
        // The timeout is removed because this reset takes its place.
        pullRefreshListView.removeCallbacks(resetRefreshTask);
        pullRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullRefreshListView.onRefreshComplete();
                pullRefreshListView.setMode(canRefresh ? PullToRefreshBase.Mode.PULL_FROM_START
                        : PullToRefreshBase.Mode.DISABLED);
            }
        }, 100);
    }

    /**
     * Bound by name to the reload screen in setupView; the reset at 200 ms finishes its own 100 ms
     * step by 300 ms, before the refresh with the spinner starts at 400 ms.
     */
    public void onHandleReloadClicked(View v) {
        query.id(R.id.screen_reload).gone();
        query.id(R.id.screen_loading).visible();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                resetRefresh();
            }
        }, 200);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefresh(true);
            }
        }, 400);
    }
}
