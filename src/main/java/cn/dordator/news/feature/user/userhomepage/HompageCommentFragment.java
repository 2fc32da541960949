/*
 * Lists the comments made by the viewed user, or by a device when no user id was given, fetched
 * page by page from user/comment and parsed as MyCommentList. Tapping a row opens the link stored
 * on the comment. The adapter's own click callback is implemented but empty, so row taps are
 * handled only through onItemClicked.
 */
package cn.dordator.news.feature.user.userhomepage;

import android.view.View;

import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.myrelatives.MyCommentList;
import cn.dordator.news.feature.user.support.MyCommentAdapter;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

public class HompageCommentFragment extends HomepageListFragment<MyCommentList.MyCommentItem> implements MyCommentAdapter.ClickListener {
    @Override
    protected void initExtraViews() {
        super.initExtraViews();
        emptyLayout.setNoDataContent("暂无评论内容");
    }

    @Override
    protected ListEntityInterface<MyCommentList.MyCommentItem> parseList(String response) throws HttpResponseResultException {
        return Parser.parseEntity(new MyCommentList(), response);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<MyCommentList.MyCommentItem> createAdapter() {
        // The fragment is passed as the adapter's ClickListener, so the adapter's click callback
        // is onItemClick below.
        return new MyCommentAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<MyCommentList.MyCommentItem>(),this);
    }

    @Override
    protected void loadPage(final int page) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        // A userId of 0 or less selects the device id, matching the other homepage lists.
        if (userId <= 0)
            params.put("deviceid", deviceId);
        else
            params.put("id", userId);
        // The third argument is false here, whereas the question and tip lists pass true.
        requestGet("user/comment", params, false, new HttpCallBack() {

            @Override
            public void onPreStart() {
                super.onPreStart();
            }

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
    protected void onItemClicked(View view, MyCommentList.MyCommentItem item, int position) {
        // A row tap opens the link attached to the comment.
        LinkUtils.openLink(activity, item.getLink());
    }

    /**
     * The adapter's callback does nothing, so only onItemClicked reacts to taps.
     */
    @Override
    public void onItemClick(MyCommentList.MyCommentItem item) {

    }
}
