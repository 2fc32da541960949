/*
 * Shows the signed-in user's own posts in three tabs that all share one paged API list view. The
 * tabs are in the scroll navigation, ordered as built in onCreate. Choosing a tab calls loadTab,
 * which points the list at that tab's endpoint and adapter. The refresh then starts shortly
 * afterwards. Each item click is first reported to TrackUIEvent and then opens a detail screen
 * chosen by the selected tab. The API listener only reacts to a successful load, showing a toast
 * when the first page is empty.
 */
package cn.dordator.news.features.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.support.LsCommentListAdapter;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.features.trail.support.LsTrailListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsScrollNavigation;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPublishedActivity extends BaseActivity {
    /**
     * Built once in the static initializer and reused on every onHandleItemClicked call, which
     * pairs it with a per-call join point for TrackUIEvent.
     */
    private static JoinPoint.StaticPart itemClickJoinPoint;

    private LsScrollNavigation navigation;
    private List<Map<String, Object>> navItems;

    private LsTrailListAdapter trailAdapter;
    private LsCommentListAdapter commentAdapter;
    private LsSimpleAdapterList adapterList;

    /**
     * These are final fields with constant initialisers, so they can serve as switch case labels.
     * Their values must match the order of the titles added to navItems in onCreate; index 2 and
     * anything else fall to the default branch.
     */
    private final int trailTabIndex = 0;
    private final int askTabIndex = 1;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("MyPublishedActivity.java",
                MyPublishedActivity.class);
        // Describes the public void method onHandleItemClicked(Map item), so the tracking aspect
        // can identify which handler fired.
        itemClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                        "onHandleItemClicked",
                        "cn.dordator.news.features.profile.MyPublishedActivity", "java.util.Map",
                        "item", "", "void"), 137);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_nav_list);

        setTitle("我的发布");

        // The order of adds fixes the tab indices: 0 and 1 match the two index constants, and 2
        // falls to the default case in loadTab and onHandleItemClicked.
        navItems = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("title", "我的爆料");
        navItems.add(map);
        map = new HashMap<String, Object>();
        map.put("title", "我的提问");
        navItems.add(map);
        map = new HashMap<String, Object>();
        map.put("title", "我的评论");
        navItems.add(map);

        navigation = (LsScrollNavigation) aq.id(R.id.ls_nav).getView();
        navigation.setListener(tapListener);
        navigation.setData(navItems);

        trailAdapter = new LsTrailListAdapter(getContext());
        trailAdapter
                .setOnItemEventListener(new LsTrailListAdapter.SimpleOnItemEventListener(
                        getContext(), trailAdapter));
        commentAdapter = new LsCommentListAdapter(getContext());

        adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
        adapterList.setCacheOptions("other_",
                172800, 10);
        // Results of each load arrive in apiEventListener; setUseScreenNotice(false) leaves
        // empty-result notice to onSuccess's toast.
        adapterList.setApiEventListener(apiEventListener);
        adapterList.setUseScreenNotice(false);
        // 加载并刷新
        loadTab(0);

        // A transparent divider with zero height removes row separators for every tab; the comment
        // tab draws its own through setShowDivider.
        adapterList.getListView().setDivider(
                getResources().getDrawable(android.R.color.transparent));
        adapterList.getListView().setDividerHeight(0);
    }

    LsScrollNavigation.OnTappedListener tapListener = new LsScrollNavigation.OnTappedListener() {

        @Override
        public void onTapped(Map<String, Object> data) {
            // Runs on every tab tap: show loading, reset refresh state, swap endpoint and adapter,
            // and cancel any pending request of the list's current adapter. Only then does the
            // real refresh start.
            UIHelper.showLoading(getContext());
            adapterList.resetRefresh();

            loadTab(navigation.getSelectedIndex());
            adapterList.getAdapterAs(LsAPIPagerAdapter.class).cancelRequest();

            // 延迟开始刷新
            navigation.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Runs 125 ms after the tap on the navigation view's thread; true is passed
                    // through to the list's refresh.
                    adapterList.startRefresh(true);
                }
            }, 125);
        }
    };

    /**
     * 切换内容
     */
    private void loadTab(int tab) {
        // Index 0 and 1 both reuse trailAdapter with different endpoints. Any other index,
        // including 2, loads the user's comments into commentAdapter with dividers enabled.
        switch (tab) {
            case trailTabIndex:
                adapterList.setApi(URLs.getApiUrl("trail/my_trail"));
                adapterList.setAdapter(trailAdapter);
                break;
            case askTabIndex:
                adapterList.setApi(URLs.getApiUrl("ask/my"));
                adapterList.setAdapter(trailAdapter);
                break;
            default:
                adapterList.setApi(URLs.getApiUrl("comment/my_comments"));
                commentAdapter.setShowDivider(true);
                adapterList.setAdapter(commentAdapter);
                break;
        }
        // Called after both setApi and setAdapter so the list is built with the new pair.
        adapterList.setupView();

        // Post tabs get a transparent press selector, while the comment tab keeps the platform
        // list selector as row feedback.
        switch (tab) {
            case trailTabIndex:
            case askTabIndex:
                adapterList.getListView().setSelector(
                        android.R.color.transparent);
                break;
            default:
                adapterList.getListView().setSelector(
                        android.R.drawable.list_selector_background);
        }
    }

    @Override
    protected View getScrollableView() {
        return adapterList.getListView();
    }

    public void onRunRefresh() {
        UIHelper.showLoading(this);
    }

    LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {

        @Override
        public void onSuccess(String url, Result res) {
            // A toast appears only when page 1 reports zero total. Later empty pages, or a first
            // page with items, show nothing.
            Result.CommonPager result = (Result.CommonPager) res.makePager();
            if (result.page == 1 && result.total == 0) {
                UIHelper.showToast(getContext(), "暂无数据");
            }
        }

        @Override
        public void onRequestStart(String url, int type, Object data) {
        }

        @Override
        public void onFailure(String url, AjaxStatus status) {
        }
    };

    /**
     * The order of clicks handled here depends on which tab is selected at click time, not on
     * which adapter produced the item.
     */
    public void onHandleItemClicked(Map<String, Object> item) {
        // 统计点击事件
        JoinPoint joinPoint = Factory.makeJP(itemClickJoinPoint, this, this, item);
        TrackUIEvent.aspectOf().onHandle(itemClickJoinPoint, joinPoint);
        switch (navigation.getSelectedIndex()) {
            case trailTabIndex:
                // The item's "id" must be a Number; the int form goes into the URI query, e.g. id
                // 42 gives "id=42". The whole item also travels serialised as "data".
                int trailId = ((Number) item.get("id")).intValue();
                Bundle trailBundle = new Bundle();
                trailBundle.putSerializable("data",
                        Q.toSerializable(item));
                // Both post tabs use request code 1287, so a result from either detail screen
                // returns with the same code.
                startActivityForResult(new Intent(Intent.ACTION_VIEW,
                        Q.buildUri("trail", "id=" + trailId)).putExtras(trailBundle), 1287);
                break;
            case askTabIndex:
                int askId = ((Number) item.get("id")).intValue();
                Bundle askBundle = new Bundle();
                askBundle.putSerializable("data",
                        Q.toSerializable(item));
                startActivityForResult(new Intent(Intent.ACTION_VIEW,
                        Q.buildUri("ask", "id=" + askId)).putExtras(askBundle), 1287);
                break;
            default:
                // For comments, the clicked item plus the full current item list of the adapter
                // are handed to the news opener.
                LsNewsListAdapter.openNewsItem(this, item,
                        ((LsSimpleAdapter) adapterList.getAdapter()).getItems());
                break;
        }
    }
}
