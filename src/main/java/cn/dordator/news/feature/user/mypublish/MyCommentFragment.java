/*
 * Lists comments page by page from the comment/mycomments endpoint, on top of the shared paging
 * list fragment. The base class calls loadPage, receives the body through parseJsonAsync and shows
 * rows from createAdapter. Tapping a row opens the item's link. The adapter's separate click
 * callback opens the commenter's home page, except for editor items.
 */
package cn.dordator.news.feature.user.mypublish;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.myrelatives.MyCommentList;
import cn.dordator.news.feature.user.support.MyCommentAdapter;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

/**
 * 我的评论
 */

public class MyCommentFragment extends LsBaseListRecyclerViewFragment<MyCommentList.MyCommentItem> implements MyCommentAdapter.ClickListener {

    @Override
    protected ListEntityInterface<MyCommentList.MyCommentItem> parseList(String res) throws HttpResponseResultException {
        return Parser.parseEntity(new MyCommentList(), res);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<MyCommentList.MyCommentItem> createAdapter() {
        // The adapter gets this fragment as its ClickListener, which is how its user taps reach
        // onItemClick below; it starts with an empty list.
        return new MyCommentAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<MyCommentList.MyCommentItem>(), this);
    }

    @Override
    protected void loadPage(int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        // The page number chosen by the base class is sent as the page parameter, and a successful
        // body is handed to parseJsonAsync before the library's own handler runs.
        requestGet("comment/mycomments", params, true, new HttpCallBack() {
            @Override
            public void onSuccess(String res) {
                parseJsonAsync(res);
                super.onSuccess(res);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // onLoadFailed runs before the superclass callback, so the list is told about the
                // failed page first.
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    @Override
    protected void onItemClicked(View itemView, MyCommentList.MyCommentItem item, int Position) {
        LinkUtils.openLink(activity, item.getLink());
    }

    @Override
    public void onItemClick(MyCommentList.MyCommentItem item) {
        // Items flagged as editor items are skipped. For all others, the commenter's id, nickname,
        // avatar, hidden-nickname flag and device id go to UserHomePageActivity under the
        // bundle_key_* extras.
        if (!item.isEditor()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", item.getUid());
            intent.putExtra("bundle_key_user_name", item.getNickname());
            intent.putExtra("bundle_key_avatar", item.getAvatar());
            intent.putExtra("bundle_key_anonymous", item.getHideNickName());
            intent.putExtra("bundle_key_device_id", item.getDeviceId());
            activity.startActivity(intent);
        }
    }
}
