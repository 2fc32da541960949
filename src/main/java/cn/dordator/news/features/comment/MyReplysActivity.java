/*
 * Shows a paged list of replies to the user's comments, loaded from the "comment/my_replys" API by
 * an LsSimpleAdapterList that onCreate configures. Rows come from the LsCommentListAdapter built
 * in onRunCreateAdapter. apiEventListener only reacts to a successful first page that holds
 * nothing. Each item click is first reported to the TrackUIEvent aspect through a join point built
 * once in the class initializer, then opens the news item.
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
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import java.util.Map;

public class MyReplysActivity extends BaseActivity {
    /**
     * Set once by initJoinPoints from the static block, before any instance exists, so
     * onHandleItemClicked can use it without a null check.
     */
    private static JoinPoint.StaticPart itemClickJoinPoint = null;
    LsSimpleAdapterList adapterList;
    LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {
        @Override
        public void onRequestStart(String tag, int event, Object msg) {
        }

        @Override
        public void onSuccess(String tag, Result ret) {
            Result.CommonPager pager = (Result.CommonPager) ret.makePager();
            // Only an empty first page shows the toast, so a user with no replies sees a message
            // instead of a blank list. For example page=1 and total=0 shows it, while page=2 and
            // total=0 (running past the end) stays silent.
            if (pager.page == 1 && pager.total == 0) {
                UIHelper.showToast(getContext(), "暂无评论被回复");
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
        Factory factory = new Factory("MyReplysActivity.java", MyReplysActivity.class);
        itemClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleItemClicked", "cn.dordator.news.features.comment.MyReplysActivity",
                        "java.util.Map", "item", "", "void"), 54);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_commentlist_clean);
        setTitle("回复我的");
        // The list widget lives in the content layout, so this must run after
        // setActionBarContentView, and every setting must be applied before setupView.
        adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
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

    public void onHandleItemClicked(final Map item) {
        // Tracking is reported before navigation, so the aspect sees the click even though the
        // activity then opens another screen.
        JoinPoint joinPointExecution = Factory.makeJP(itemClickJoinPoint, this, this, item);
        TrackUIEvent.aspectOf().onHandle(itemClickJoinPoint, joinPointExecution);
        // Passes the adapter's whole item list along with the clicked item; the cast assumes the
        // list's adapter is an LsSimpleAdapter.
        LsNewsListAdapter.openNewsItem(this, item, ((LsSimpleAdapter) adapterList.getAdapter()).getItems());
    }
}
