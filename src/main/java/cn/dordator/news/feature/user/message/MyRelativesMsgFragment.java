/*
 * Lists entries from the my/relatives endpoint and lets each row be liked, replied to or used to
 * open the author's home page. MyRelativesMsgAdapter reports those button taps back through
 * OnButtonClickListener. The handlers branch on the item's target type: news items go to the news
 * comment endpoint or the news reply editor, while trail and subject items go to the trail
 * endpoint or the hotline reply editor. Loading a page also signals UserCenterFragment through
 * EventBus and a static flag. Likes are tracked in id sets held by AppContext.
 */
package cn.dordator.news.feature.user.message;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.myrelatives.MyRelativesList;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.feature.user.support.MyRelativesMsgAdapter;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.simple.eventbus.EventBus;

public class MyRelativesMsgFragment extends
        LsBaseListRecyclerViewFragment<MyRelativesList.MyRelativesItem> implements
        MyRelativesMsgAdapter.OnButtonClickListener {

    @Override
    protected void initExtraViews() {
        emptyLayout.setNoDataContent("暂无内容");
        super.initExtraViews();
    }

    @Override
    protected ListEntityInterface<MyRelativesList.MyRelativesItem> parseList(String res)
            throws HttpResponseResultException {
        MyRelativesList myRelativesList = new MyRelativesList();
        return Parser.parseEntity(
                myRelativesList, res);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<MyRelativesList.MyRelativesItem> createAdapter() {
        MyRelativesMsgAdapter adapter = new MyRelativesMsgAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<MyRelativesList.MyRelativesItem>());
        // The fragment itself receives the adapter's like, reply and user taps.
        adapter.setOnButtonClickListener(this);
        return adapter;
    }

    @Override
    protected void showData(List<MyRelativesList.MyRelativesItem> dataList) {
        super.showData(dataList);
        // Raises UserCenterFragment's static flag once data has been shown, in addition to the
        // event posted in loadPage.
        UserCenterFragment.refreshRelatedCount = true;
    }

    @Override
    protected void loadPage(int page) {
        // Posted with the tag "refresh_RelatedCount" on every page load, before the request is
        // sent and whatever its outcome.
        EventBus.getDefault().post("UserCenterFragment", "refresh_RelatedCount");
        HashMap<String, Object> params = new HashMap<>();
        params.put("page", page);
        requestGet("my/relatives", params, true, new HttpCallBack() {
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
    protected void onItemClicked(View view, MyRelativesList.MyRelativesItem item,
                               int position) {
        // Each row opens the link carried by its item.
        LinkUtils.openLink(activity, item.getLink());
    }

    @Override
    public void onLikeClick(MyRelativesList.MyRelativesItem item) {
        // Target types are compared case-insensitively; types other than news, trail and subject
        // do nothing.
        if ("news".equalsIgnoreCase(item.getTargetType())) {
            praiseNews(item);
        } else if ("trail".equalsIgnoreCase(item.getTargetType())
                || "subject".equalsIgnoreCase(item.getTargetType())) {
            praiseTrail(item);
        }
    }

    @Override
    public void onReplyClick(MyRelativesList.MyRelativesItem item) {
        if ("news".equalsIgnoreCase(item.getTargetType())) {
            replyNews(item);
        } else if ("trail".equalsIgnoreCase(item.getTargetType())
                || "subject".equalsIgnoreCase(item.getTargetType())) {
            replyHotline(item);
        }
    }

    @Override
    public void onUserClick(MyRelativesList.MyRelativesItem item) {
        // Tapping an editor's row does nothing. For other users, the user id, nickname, avatar,
        // anonymity flag and device id are passed as intent extras.
        if (!item.isEditor()) {
            Intent in = new Intent(activity, UserHomePageActivity.class);
            in.putExtra("bundle_key_user_id", item.getUid());
            in.putExtra("bundle_key_user_name", item.getNickname());
            in.putExtra("bundle_key_avatar", item.getAvatar());
            in.putExtra("bundle_key_anonymous", item.isAnonym());
            in.putExtra("bundle_key_device_id", item.getDeviceId());
            activity.startActivity(in);
        }
    }

    private void praiseNews(final MyRelativesList.MyRelativesItem item) {
        // The id set in AppContext blocks a second like on the same comment. The id is added and
        // the list redrawn before the request, so the row shows as liked at once.
        if (!AppContext.getInstance().getIgnoredIds().contains(item.getTargetId())) {
            AppContext.getInstance().getIgnoredIds().add(item.getTargetId());
            adapter.notifyDataSetChanged();
            // Both callbacks only call super, so the id stays in the set whatever the response.
            HttpCallBack callBack = new HttpCallBack() {

                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                }
            };
            // Source 5 and target 9 give "news/5/comment/9/event/d"; the login state from
            // UserManager is passed along.
            requestPost("news/%s/comment/%s/event/%s", null,
                    UserManager.isLoggedIn(), callBack,
                    item.getTargetSourceId() + "", item.getTargetId() + "", "d");
        }
    }

    private void replyNews(final MyRelativesList.MyRelativesItem item) {
        Map<String, Object> map = new HashMap<>();
        map.put("bundle_key_id", item.getTargetSourceId());// 资讯id
        map.put("bundle_key_second_id", item.getTargetId());// 被回复评论id
        map.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_REPLY_TO_COMMENT);// 发送的type
        // Opens the editor without an image option; 9009 is the same request code
        // MedalDetailFragment uses for its comment editor.
        LsSimpleBackActivity.startFragmentForResult(this, map, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);

    }

    private void praiseTrail(final MyRelativesList.MyRelativesItem item) {
        // Uses the liked-id set, not the ignored-id set used for news, so the two kinds of target
        // are tracked separately.
        if (!AppContext.getInstance().getLikedIds()
                .contains(item.getTargetId())) {
            AppContext.getInstance().getLikedIds().add(item.getTargetId());
            adapter.notifyDataSetChanged();
            HttpCallBack callBack = new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                }
            };
            // This path uses the plural "comments", while the news path uses "comment".
            requestPost("trail/%s/comments/%s/event/%s", null,
                    UserManager.isLoggedIn(), callBack,
                    item.getTargetSourceId() + "", item.getTargetId() + "", "d");
        }
    }

    private void replyHotline(final MyRelativesList.MyRelativesItem item) {
        Map<String, Object> map = new HashMap<>();
        map.put("bundle_key_id", item.getTargetSourceId());// 热点Id
        map.put("bundle_key_second_id", item.getTargetId());// 被回复回复Id
        map.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_HOTLINE_REPLY_TO_REPLY);// 发送的type
        // Same editor page and request code as replyNews; only the submit type differs.
        LsSimpleBackActivity.startFragmentForResult(this, map,
                SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);

    }

}
