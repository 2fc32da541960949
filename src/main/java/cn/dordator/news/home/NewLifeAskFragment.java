/*
 * Lists life questions for one category id, as a scrollable list plus a slide set parsed from the
 * same "ask/homepage" response. parseList keeps the slides in a field and passes the items to the
 * base class, and resolveParamType then publishes the slides on the EventBus for a header
 * elsewhere, or publishes an error when the first page fails. Clicks from the adapter open the
 * question detail, the reply editor or the asker's home page. The fragment handles a refresh event
 * only between onPageStart and onPageStop.
 */
package cn.dordator.news.home;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.bean.CommonEventBusData;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.bean.life.LifeList;
import cn.dordator.news.bean.life.SlideList;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.home.support.LifeAskSlideViewPageAdapter;
import cn.dordator.news.home.support.LifeListAdapter;
import cn.dordator.news.ui.base.LsBaseScrollableRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class NewLifeAskFragment extends LsBaseScrollableRecyclerViewFragment<LifeItem> implements LifeListAdapter.ClickListener {
    /**
     * Sent as the "categoryid" query parameter; an empty string when the arguments give none.
     */
    private String categoryId;

    public void setCategoryId(String categoryId) {
        // Changing the category shows the loading state and reloads from page 1.
        this.categoryId = categoryId;
        emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        loadPage(1);
    }

    private List<SlideList.Slide> slides = new ArrayList<>();
    private LifeAskSlideViewPageAdapter slideAdapter;

    @Override
    protected void initArguments() {
        categoryId = getArguments().getString("type", "");
        super.initArguments();
    }

    @Override
    protected ListEntityInterface<LifeItem> parseList(String content) throws HttpResponseResultException {
        // Two parses of the same text: a null slide result keeps the previous slides, and the list
        // result goes to the base class.
        SlideList wrapSlideList = Parser.parseEntity(new SlideList(), content);
        if (wrapSlideList != null)
            slides = wrapSlideList.getItems();
        return Parser.parseEntity(new LifeList(), content);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<LifeItem> createAdapter() {
        return new LifeListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<LifeItem>(), this);
    }

    @Override
    protected void showData(List<LifeItem> items) {
        super.showData(items);
    }

    @Override
    protected void loadPage(int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("categoryid", categoryId);
        requestGet("ask/homepage", params, false, new HttpCallBack() {
            @Override
            public void onPreStart() {
                // Scrolling is off while the empty layout's error state is 4, checked both before
                // the request and after parsing.
                if (scrollableHelper != null)
                    scrollableHelper.setScrollEnabled(getEmptyLayout().getErrorState() != 4);
                super.onPreStart();
            }

            @Override
            public void onSuccess(String t) {
                parseJsonAsync(t);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    @Override
    protected void resolveParamType(boolean isInfoCacheValid) {
        if (scrollableHelper != null)
            scrollableHelper.setScrollEnabled(getEmptyLayout().getErrorState() != 4);
        // Valid data publishes the slides under "refresh_life_header"; an error is published only
        // when no page has loaded yet, with currentPage still 0.
        if (isInfoCacheValid){
            EventBus.getDefault().post(slides, "refresh_life_header");}
        else if (currentPage == 0){
            EventBus.getDefault().post(slides, "load_data_error");
        }

        super.resolveParamType(isInfoCacheValid);
    }


    @Override
    protected void onItemClicked(View view, LifeItem item, int position) {
        openDetail(item);
    }

    private void openDetail(LifeItem resInfo) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("life_id_key", resInfo.getId());
        LsSimpleBackActivity.startActivity(activity, args, SimpleBackPage.LIFE_DETAIL);
    }

    @Override
    public View getRecyclerView() {
        return refreshRecyclerView.getRecyclerView();
    }

    @Override
    public void onAnsweredClicked(LifeItem item) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("life_id_key", item.getId());
        LsSimpleBackActivity.startActivity(activity,args, SimpleBackPage.LIFE_DETAIL);
    }

    @Override
    public void onItemClicked(LifeItem item) {
        // This adapter callback opens the asker's home page, unless the item is hidden, with the
        // same extras as openUserHome.
        if (!item.isHidden()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", item.getUserId());
            intent.putExtra("bundle_key_user_name", item.getNickname());
            intent.putExtra("bundle_key_avatar", item.getAvatar());
            intent.putExtra("bundle_key_anonymous", item.isHidden());
            intent.putExtra("bundle_key_device_id", item.getDeviceId());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onAnswerClicked(LifeItem item) {
        openCommentPublish(item);
    }
    private void openCommentPublish(LifeItem item) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("bundle_key_id", item.getId());
        // Replies go to the editor page without image support, tagged as a life reply, and request
        // code 9009 marks their return.
        args.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_LIFE_REPLY);
        LsSimpleBackActivity.startFragmentForResult(this, args, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    public void openUserHome(LifeItem item) {
        if (!item.isHidden()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", item.getUserId());
            intent.putExtra("bundle_key_user_name", item.getNickname());
            intent.putExtra("bundle_key_avatar", item.getAvatar());
            intent.putExtra("bundle_key_anonymous", item.isHidden());
            intent.putExtra("bundle_key_device_id", item.getDeviceId());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onPageStart() {
        // Registration pairs with the unregister in onPageStop, so the "refresh_life" subscriber
        // only fires between the two.
        EventBus.getDefault().register(this);
        super.onPageStart();
    }

    @Override
    public void onPageStop() {
        EventBus.getDefault().unregister(this);
        super.onPageStop();
    }


    @Subscriber(tag = "refresh_life")
    private void updateUserWithTag(CommonEventBusData data) {
        if (refreshRecyclerView != null && refreshRecyclerView.getRecyclerView() != null) {
            refreshRecyclerView.getRecyclerView().scrollToPosition(0);
            loadPage(1);
        }
    }
}
