/*
 * Shows one category of hotline posts, chosen by a trail type, as a scrollable list plus a slide
 * set parsed from the same response. Each load of "trail/v3/homepage" is parsed twice in
 * parseList: the slides are kept in a field and the items go to the base class. After parsing,
 * resolveParamType publishes the slides on the EventBus so a header elsewhere can show them or
 * show an error. Clicks on an item's media, like, comment, related news and avatar arrive through
 * the adapter's listener, and a like is applied to the list at once and undone if the server call
 * fails. The fragment listens for a refresh event only between onPageStart and onPageStop.
 */
package cn.dordator.news.home;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.CommonEventBusData;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.bean.hotline.SlideList;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.home.support.HotLineListAdapter;
import cn.dordator.news.home.support.HotLineSlideViewPageAdapter;
import cn.dordator.news.ui.base.LsBaseScrollableRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class NewHotLineFragment extends LsBaseScrollableRecyclerViewFragment<HotLineList.HotLineItem> implements HotLineListAdapter.OnHotlineClickListener {
    /**
     * Sent as the "trailtype" query parameter on each page request; set from the arguments or by
     * setTrailType.
     */
    private int trailType;
    /**
     * Replaced on each parse that yields a slide list and posted to the EventBus in
     * resolveParamType.
     */
    private List<SlideList.Slide> slides = new ArrayList<>();
    private HotLineSlideViewPageAdapter slideAdapter;

    @Override
    protected void initArguments() {
        // Falls back to TAB_NEW (997) when the argument is missing.
        trailType = getArguments().getInt("type", HotLineHomeFragment.TAB_NEW);
        // The type is read before super.initArguments.
        super.initArguments();
    }

    @Override
    protected ListEntityInterface<HotLineList.HotLineItem> parseList(String content) throws HttpResponseResultException {
        // The same response text is parsed twice, once for slides and once for list items; a null
        // slide result keeps the previous slides.
        SlideList wrapSlideList = Parser.parseEntity(new SlideList(), content);
        if (wrapSlideList != null)
            slides = wrapSlideList.getItems();
        return Parser.parseEntity(new HotLineList(), content);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<HotLineList.HotLineItem> createAdapter() {
        return new HotLineListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<HotLineList.HotLineItem>(), this);
    }

    /**
     * Switching the type shows the loading state and reloads from page 1, keeping the list's
     * current contents until the new data arrives.
     */
    public void setTrailType(int trailType) {
        this.trailType = trailType;
        emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        loadPage(1);
    }

    @Override
    protected void loadPage(int page) {
        final Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("trailtype", trailType);
        requestGet("trail/v3/homepage", params, false, new HttpCallBack() {
            @Override
            public void onPreStart() {
                // Scrolling is turned off while the empty layout's error state is 4 and on in any
                // other state; the same check runs again after parsing.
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
        }, "");
    }

    @Override
    protected void resolveParamType(boolean isInfoCacheValid) {
        if (scrollableHelper != null)
            scrollableHelper.setScrollEnabled(getEmptyLayout().getErrorState() != 4);
        // A valid result publishes the slides for the header; a failed one publishes them under
        // the error tag only when no page has been loaded yet, that is when currentPage is 0.
        if (isInfoCacheValid) {
            EventBus.getDefault().post(slides, "refresh_hotline_header");
        } else if (currentPage == 0) {
            EventBus.getDefault().post(slides, "load_data_error");
        }

        super.resolveParamType(isInfoCacheValid);
    }

    @Override
    protected void onItemClicked(View view, HotLineList.HotLineItem item, int position) {
        openDetail(item);
    }

    private void openDetail(HotLineList.HotLineItem item) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("bundle_key_id", item.getId());
        LsSimpleBackActivity.startActivity(activity, args, SimpleBackPage.HOT_LINE_INFO);
    }

    private void openCommentPublish(HotLineList.HotLineItem item) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("bundle_key_id", item.getId());
        args.put("bundle_key_type", 4);
        args.put("bundle_key_image_count", 1);
        // Request code 9009 marks the return from the comment page for this fragment's result
        // handling.
        LsSimpleBackActivity.startFragmentForResult(this, args, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
    }

    @Override
    public View getRecyclerView() {
        return refreshRecyclerView.getRecyclerView();
    }

    @Override
    public void onMediaClick(HotLineList.HotLineItem info) {
        Intent intent = new Intent(AppContext.getInstance(), NormalVideoPalyerActivity.class);
        intent.putExtra("video_url",info.getShortVideo().getPlayUrl());
        activity.startActivity(intent);
    }

    @Override
    public void onLikeClick(final HotLineList.HotLineItem info, final int position) {
        // The shared read-id set works as a guard here: an id already in it ignores further taps.
        // The count and row update before the request, so the like shows at once.
        if (!AppContext.getInstance().getReadIds().contains(info.getId())) {
            AppContext.getInstance().getReadIds().add(info.getId());
            info.setGoodAmount(info.getGoodAmount() + 1);
            adapter.notifyItemChanged(position);
            requestPost("trail/%s/upvote", null, UserManager.isLoggedIn(), new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    // On failure the id, the count and the row are rolled back. The (Object) cast
                    // makes the call remove the id by value rather than by index when the id is a
                    // primitive int.
                    AppContext.getInstance().getReadIds().remove((Object) info.getId());
                    info.setGoodAmount(info.getGoodAmount() - 1);
                    adapter.notifyItemChanged(position);
                    super.onFailure(errorNo, strMsg);
                }

            }, info.getId() + "");
        }
    }

    @Override
    public void onMsgClick(HotLineList.HotLineItem info) {
        // A post with no comments opens the comment editor directly; otherwise its detail page
        // opens.
        if (info.getCommentAmount() == 0) {
            openCommentPublish(info);
        } else {
            openDetail(info);
        }
    }

    @Override
    public void onRelatedClick(HotLineList.HotLineItem info) {
        LinkUtils.openLink(activity, info.getAdoptNews().getUrl());
    }

    @Override
    public void onAvatarClick(HotLineList.HotLineItem info) {
        // Anonymous posters have no home page to open, so the tap does nothing.
        if (!info.isAnonymous()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", info.getUid());
            intent.putExtra("bundle_key_user_name", info.getNickname());
            intent.putExtra("bundle_key_avatar", info.getAvatar());
            intent.putExtra("bundle_key_anonymous", info.isAnonymous());
            intent.putExtra("bundle_key_device_id", info.getDeviceId());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onPageStart() {
        // Registration is paired with the unregister in onPageStop, so the "refresh_hotline"
        // subscriber below only fires between the two calls.
        EventBus.getDefault().register(this);
        super.onPageStart();
    }

    @Override
    public void onPageStop() {
        EventBus.getDefault().unregister(this);
        super.onPageStop();
    }


    @Subscriber(tag = "refresh_hotline")
    private void updateUserWithTag(CommonEventBusData data) {
        if (refreshRecyclerView != null && refreshRecyclerView.getRecyclerView() != null) {
            refreshRecyclerView.getRecyclerView().scrollToPosition(0);
            loadPage(1);
        }
    }
}
