/*
 * Shows a paged list of hotline posts of one kind (topic discussion, tip reporting or live video),
 * chosen by an extra in the launching intent. initArguments stores that kind in type, and
 * initWidget and loadPage both branch on it, so it has to be set before they run. Each successful
 * response goes to the base class's parseJsonAsync, and parseList turns a response into
 * HotLineList items for a HotLineListAdapter that hides category labels. Row taps and the
 * adapter's media, like, message, related-news and avatar callbacks open detail, video, comment,
 * link or user-homepage screens, and likes change the row before the server answers.
 */
package cn.dordator.news.feature.hotline;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.home.support.HotLineListAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

public class HotLineListFragment extends LsBaseListRecyclerViewFragment<HotLineList.HotLineItem>
        implements HotLineListAdapter.OnHotlineClickListener {
    /**
     * Intent extra key whose value should be one of the three type constants below.
     */
    public static final String BUNDLE_KEY_TYPE = "bundle_key_type"; //现场视频还是话题讨论

    public static final String SUBJECT_TYPE = "subject";  //话题讨论
    public static final String TRAIL_TYPE = "trail";     //线索爆料
    public static final String LIFE_TYPE = "life";        //现场视频

    /**
     * Read from the intent in initArguments. If the extra is missing it stays null, and every
     * type.equals call in initWidget and loadPage then throws a NullPointerException.
     */
    private String type;

    @Override
    protected void initWidget(View v) {
        super.initWidget(v);
        // Only subject and trail get their own titles. Every other value, life included, falls
        // through to the live-video title.
        if (type.equals(SUBJECT_TYPE)) {
            this.getTitleBuilder().setTitle("话题讨论");
        } else if (type.equals(TRAIL_TYPE)) {
            this.getTitleBuilder().setTitle("线索爆料");
        } else
            this.getTitleBuilder().setTitle("现场视频");
    }

    @Override
    protected void initArguments() {
        super.initArguments();
        type = getActivityIntent().getStringExtra(BUNDLE_KEY_TYPE);
    }


    @Override
    protected ListEntityInterface<HotLineList.HotLineItem> parseList(String response) throws HttpResponseResultException {
        return Parser.parseEntity(new HotLineList(), response);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<HotLineList.HotLineItem> createAdapter() {
        HotLineListAdapter adapter = new HotLineListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<HotLineList.HotLineItem>(), this);
        adapter.setShowCategory(false);
        return adapter;
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Example: type "subject", page 2 sends a GET to trail/category/%s with {page=2} and
        // "subject" as the path value. Type "life", page 2 sends a GET to trail/v3/homepage with
        // {page=2, trailtype=998}.
        Map<String, Object> params = new HashMap<>();
        params.put("page", pageIndex);
        if (type.equals(LIFE_TYPE)) {
            params.put("trailtype", "998");
        }
        // The trailing argument is the value for the %s in the path. The life path has no
        // placeholder, so an empty string is passed there.
        requestGet((type.equals(LIFE_TYPE)) ? "trail/v3/homepage" : "trail/category/%s", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                // The raw result is handed to the base class's async parse before the callback's
                // own success handling runs.
                HotLineListFragment.this.parseJsonAsync(result);
                super.onSuccess(result);
            }

            @Override
            public void onFailure(int i, String strMsg) {
                super.onFailure(i, strMsg);
            }
        }, (type.equals(LIFE_TYPE)) ? "" : type);
    }

    @Override
    protected void onItemClicked(View view, HotLineList.HotLineItem item, int position) {
        openHotLineDetail(item);
    }

    private void openHotLineDetail(HotLineList.HotLineItem item) {
        Map<String, Object> args = new HashMap<>();
        // The detail page takes only the item id and loads its own data.
        args.put("bundle_key_id", item.getId());
        LsSimpleBackActivity.startActivity(activity, args, SimpleBackPage.HOT_LINE_INFO);
    }


    @Override
    public void onMediaClick(HotLineList.HotLineItem item) {
        // The intent is built with the application context but launched from the hosting activity,
        // so no new-task flag is needed.
        Intent data = new Intent(AppContext.getInstance(),
                NormalVideoPalyerActivity.class);
        data.putExtra("video_url", item.getShortVideo().getPlayUrl());
        activity.startActivity(data);
    }

    @Override
    public void onLikeClick(HotLineList.HotLineItem item, int position) {
        // The ids in AppContext's read set allow one upvote per item for as long as that set
        // lives. The count and the row change at once, before the request returns, and are
        // undone when the request fails.
        if (!AppContext.getInstance().getReadIds().contains(item.getId())) {
            AppContext.getInstance().getReadIds().add(item.getId());
            item.setGoodAmount(item.getGoodAmount() + 1);
            adapter.notifyItemChanged(position);
            requestPost("trail/%s/upvote", null, UserManager.isLoggedIn(), new HttpCallBack() {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                }

                @Override
                public void onFailure(int i, String strMsg) {
                    // The cast makes remove take the id as an element to remove by value. If the
                    // collection were a List and the id an int, remove(int) would treat the id as
                    // an index instead.
                    AppContext.getInstance().getReadIds().remove((Object) item.getId());
                    item.setGoodAmount(item.getGoodAmount() - 1);
                    adapter.notifyItemChanged(position);
                    super.onFailure(i, strMsg);
                }
            }, item.getId() + "");
        }
    }

    @Override
    public void onMsgClick(HotLineList.HotLineItem item) {
        // A post with no comments goes straight to the comment composer. Any other count opens the
        // detail page, where the existing comments are shown.
        if (item.getCommentAmount() == 0) {
            openCommentPublish(item);
        } else {
            openHotLineDetail(item);
        }
    }

    private void openCommentPublish(HotLineList.HotLineItem item) {
        Map<String, Object> args = new HashMap<>();
        args.put("bundle_key_id", item.getId());
        // Type 4 and image count 1 are passed as given to the shared comment-publish page, which
        // is started for a result with request code 9009.
        args.put("bundle_key_type", 4);
        args.put("bundle_key_image_count", 1);
        LsSimpleBackActivity.startFragmentForResult(this, args, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
    }

    @Override
    public void onRelatedClick(HotLineList.HotLineItem item) {
        LinkUtils.openLink(activity, item.getAdoptNews().getUrl());
    }

    @Override
    public void onAvatarClick(HotLineList.HotLineItem item) {
        // Editor-checked posts do nothing on an avatar tap. Other posts open the poster's homepage
        // with the id, name, avatar, device id and anonymous flag.
        if (!item.isEditorChecked()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", item.getUid());
            intent.putExtra("bundle_key_user_name", item.getNickname());
            intent.putExtra("bundle_key_avatar", item.getAvatar());
            intent.putExtra("bundle_key_device_id", item.getDeviceId());
            intent.putExtra("bundle_key_anonymous", item.isAnonymous());
            activity.startActivity(intent);
        }
    }
}
