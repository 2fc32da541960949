/*
 * Shows the questions posted by the viewed user, or by a device when no user id was given, as a
 * paged list on the user's homepage. HomepageListFragment drives paging and pull modes. This class
 * supplies the page request to user/ask, parsing into LifeList, an adapter built on the recycler
 * view, and the row click that opens the life detail page.
 */
package cn.dordator.news.feature.user.userhomepage;

import android.view.View;

import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.bean.life.LifeList;
import cn.dordator.news.feature.user.support.HomepageLifeAdapter;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

public class HomepageLifeFragment extends HomepageListFragment<LifeItem> {
    @Override
    protected ListEntityInterface<LifeItem> parseList(String response) throws HttpResponseResultException {
        return Parser.parseEntity(new LifeList(), response);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<LifeItem> createAdapter() {
        // The adapter starts with an empty list and no click listener, and the base list fills it
        // from parseList results.
        return new HomepageLifeAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<LifeItem>(), null);
    }

    @Override
    protected void initExtraViews() {
        super.initExtraViews();
        emptyLayout.setNoDataContent("暂无提问内容");
    }

    @Override
    protected void loadPage(final int page) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        // A userId of 0 or less means no user id came in the arguments (0 is the default), so the
        // query falls back to the device id.
        if (userId <= 0)
            params.put("deviceid", deviceId);
        else
            params.put("id", userId);
        requestGet("user/ask", params, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                // parseJsonAsync hands the body to the base parsing path, which calls parseList
                // above.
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
    protected void onItemClicked(View view, LifeItem item, int position) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The detail page reads the question id under "life_id_key".
        params.put("life_id_key", item.getId());
        LsSimpleBackActivity.startActivity(activity, params,
                SimpleBackPage.LIFE_DETAIL);
    }
}
