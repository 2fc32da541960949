/*
 * Lists the tips the viewed user has submitted, fetched page by page from user/trail and parsed as
 * HotLineList. The fragment is also the adapter's hotline click listener. Media taps play the
 * item's short video, related taps open the adopted news link, and row taps open the tip detail
 * page for a result. Like, message and avatar taps are accepted but do nothing here.
 */
package cn.dordator.news.feature.user.userhomepage;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.feature.user.support.HomepageTrailAdapter;
import cn.dordator.news.home.support.HotLineListAdapter;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

public class HomepageTrailFragment extends HomepageListFragment<HotLineList.HotLineItem> implements HotLineListAdapter.OnHotlineClickListener {
    @Override
    protected void initExtraViews() {
        super.initExtraViews();
        emptyLayout.setNoDataContent("暂无爆料内容");
    }

    @Override
    protected ListEntityInterface<HotLineList.HotLineItem> parseList(String response) throws HttpResponseResultException {
        return Parser.parseEntity(new HotLineList(), response);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<HotLineList.HotLineItem> createAdapter() {
        // Passing this as the listener routes the adapter's media, related, like, message and
        // avatar taps to the callbacks below.
        return new HomepageTrailAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<HotLineList.HotLineItem>(), this);
    }

    @Override
    protected void loadPage(final int page) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        // As in the other homepage lists, userId <= 0 means no user was given, so the device id is
        // sent instead.
        if (userId <= 0)
            params.put("deviceid", deviceId);
        else
            params.put("id", userId);
        requestGet("user/trail", params, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                // The body goes to the base parsing path, which calls parseList above.
                parseJsonAsync(t);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    @Override
    protected void onItemClicked(View view, HotLineList.HotLineItem item, int position) {
        Map<String, Object> params = new HashMap<>();
        params.put("bundle_key_id", item.getId());
        // The detail page is told it wasn't opened from the user center.
        params.put("bundle_key_from_user_center", false);
        // The detail page is started for a result from this fragment with request code 9009.
        LsSimpleBackActivity.startFragmentForResult(this, params, SimpleBackPage.HOT_LINE_INFO,
                9009);
    }

    @Override
    public void onMediaClick(HotLineList.HotLineItem item) {
        // The intent is built with the application context but started from the host activity. The
        // player reads the URL under "video_url".
        Intent intent = new Intent(AppContext.getInstance(), NormalVideoPalyerActivity.class);
        intent.putExtra("video_url", item.getShortVideo().getPlayUrl());
        activity.startActivity(intent);
    }

    /**
     * Like, message and avatar taps are deliberately left empty, so those controls have no effect
     * in this list.
     */
    @Override
    public void onLikeClick(HotLineList.HotLineItem item, int position) {

    }

    @Override
    public void onMsgClick(HotLineList.HotLineItem item) {

    }

    @Override
    public void onRelatedClick(HotLineList.HotLineItem item) {
        // The related button opens the URL of the news item the tip was adopted into.
        LinkUtils.openLink(activity, item.getAdoptNews().getUrl());
    }

    @Override
    public void onAvatarClick(HotLineList.HotLineItem item) {

    }
}
