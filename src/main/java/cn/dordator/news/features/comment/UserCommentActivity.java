/*
 * Shows the user's comment activity as two tabs over one paged list: the first tab loads replies
 * to the user ("comment/my_replys") and the second loads the user's own comments
 * ("comment/my_comments"). onCreate builds the tab entries for LsScrollNavigation and starts the
 * list on the replies API to match the first tab. tabListener swaps the API and restarts loading
 * on each tap. apiEventListener toasts when a first page is empty, and item clicks are reported to
 * TrackUIEvent before the news item opens.
 */
package cn.dordator.news.features.comment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.support.LsCommentListAdapter;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsScrollNavigation;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCommentActivity extends BaseActivity {
    private static JoinPoint.StaticPart itemClickJoinPoint = null;
    /**
     * Tab entries, each a map holding only "title"; their order fixes the index that tabListener
     * checks.
     */
    private List<Map<String, Object>> categories;
    private LsScrollNavigation navigation;
    private LsSimpleAdapterList adapterList;

    LsScrollNavigation.OnTappedListener tabListener = new LsScrollNavigation.OnTappedListener() {
        @Override
        public void onTapped(Map<String, Object> item) {
            UIHelper.hideSoftInput(getContext());
            // The order matters: reset the refresh state, point at the new API, stop the request
            // still running for the old API, then load, so pages from two endpoints don't mix in
            // one list.
            adapterList.resetRefresh();
            String api;
            // Index 1 is the second categories entry; any other index, including 0, falls back to
            // replies.
            if (navigation.getSelectedIndex() == 1) {
                api = "comment/my_comments";
            } else {
                api = "comment/my_replys";
            }
            adapterList.setApi(URLs.getApiUrl(api));
            adapterList.getAdapterAs(LsAPIPagerAdapter.class).cancelRequest();
            adapterList.startRefresh(true);
        }
    };
    LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {
        @Override
        public void onRequestStart(String tag, int event, Object msg) {
        }

        @Override
        public void onSuccess(String tag, Result ret) {
            Result.CommonPager pager = (Result.CommonPager) ret.makePager();
            // Only an empty first page toasts. For example page=1 and total=0 shows it on either
            // tab, while an empty later page stays silent.
            if (pager.page == 1 && pager.total == 0) {
                UIHelper.showToast(getContext(), "暂无数据");
            }
        }

        @Override
        public void onFailure(String tag, AjaxStatus status) {
        }
    };

    static {
        initJoinPoints();
    }

    // Join point reported to TrackUIEvent when an item is clicked
    private static void initJoinPoints() {
        Factory factory = new Factory("UserCommentActivity.java", UserCommentActivity.class);
        itemClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleItemClicked", "cn.dordator.news.features.comment.UserCommentActivity",
                        "java.util.Map", "item", "", "void"), 101);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_user_comment);
        setTitle("我的评论");

        categories = new ArrayList<>();
        Map<String, Object> item1 = new HashMap<>();
        item1.put("title", "回复我的");
        categories.add(item1);
        Map<String, Object> item2 = new HashMap<>();
        item2.put("title", "我的评论");
        categories.add(item2);
        navigation = (LsScrollNavigation) aq.id(R.id.ls_nav).getView();
        // The listener is attached before setData, so it is already in place if setting the data
        // triggers a tap.
        navigation.setListener(tabListener);
        navigation.setData(categories);

        adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
        // Starts on the replies API because the first tab entry is the replies one; the two must
        // stay in step.
        adapterList.setApi(URLs.getApiUrl("comment/my_replys"));
        adapterList.setCacheOptions("comments_", 172800, 10);
        adapterList.setApiEventListener(apiEventListener);
        adapterList.setUseScreenNotice(false);
        adapterList.setupView();
    }

    @Override
    protected View getScrollableView() {
        return adapterList.getListView();
    }

    public void onRunRefresh() {
        UIHelper.hideSoftInput(this);
    }

    public ListAdapter onRunCreateAdapter() {
        return new LsCommentListAdapter(this);
    }

    public void onHandleItemClicked(final Map<String, Object> item) {
        JoinPoint joinPointExecution = Factory.makeJP(itemClickJoinPoint, this, this, item);
        TrackUIEvent.aspectOf().onHandle(itemClickJoinPoint, joinPointExecution);
        // The cast assumes the list's adapter is an LsSimpleAdapter; the full item list goes along
        // with the clicked item.
        LsNewsListAdapter.openNewsItem(this, item, ((LsSimpleAdapter) adapterList.getAdapter()).getItems());
    }
}
