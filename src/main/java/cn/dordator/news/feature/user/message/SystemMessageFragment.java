/*
 * Shows the user's system messages, with per-item delete, a "清空" title action that clears them
 * all, and link handling on tap. Each successful page load parses the list and then marks messages
 * read on the server. Deletes update the list on screen at once and send the request without
 * waiting for it. The empty state appears once nothing is left.
 */
package cn.dordator.news.feature.user.message;

import android.view.View;

import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.user.SysMessageList;
import cn.dordator.news.feature.user.support.SysMsgAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.LinkObj;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;

public class SystemMessageFragment extends
        LsBaseListRecyclerViewFragment<SysMessageList.SysMsgItem> implements
        SysMsgAdapter.OnDeletedListener {

    @Override
    protected void initExtraViews() {
        // The fragment listens to its own title action; widgetClick picks it out by id.
        getTitleBuilder().setRightText("清空").setRightClickListener(this);
        emptyLayout.setNoDataContent("暂无内容");
        super.initExtraViews();
    }

    @Override
    protected ListEntityInterface<SysMessageList.SysMsgItem> parseList(String res)
            throws HttpResponseResultException {
        return Parser
                .parseEntity(new SysMessageList(),
                        res);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<SysMessageList.SysMsgItem> createAdapter() {
        SysMsgAdapter adapter = new SysMsgAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<SysMessageList.SysMsgItem>());
        adapter.setOnDeletedListener(this);
        return adapter;
    }

    @Override
    protected void loadPage(int page) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("page", page);
        requestGet("my/messages", params, true, new HttpCallBack() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }

            @Override
            public void onSuccess(String t) {
                parseJsonAsync(t);
                // Runs after every successful load of any page, not only the first.
                markAsRead();
                super.onSuccess(t);
            }
        });
    }

    @Override
    protected void onItemClicked(View view, SysMessageList.SysMsgItem item, int position) {
        LinkObj linkObj = LinkUtils.parseLink(item.getLink());
        // Trail links get an is_from_user=true query: an empty query becomes "is_from_user=true",
        // and "a=1" becomes "a=1&is_from_user=true". Links that fail to parse or have another type
        // open as given.
        if (linkObj != null && linkObj.getLinkType() == LinkUtils.LinkType.TRAIL) {
            //如果是trail：要从用户界面进入
            if (StringUtils.isEmpty(linkObj.getQuery()))
                linkObj.setQuery("is_from_user=true");
            else
                linkObj.setQuery(linkObj.getQuery() + "&is_from_user=true");
            LinkUtils.handleLinkObj(activity, linkObj);
        } else {
            LinkUtils.openLink(activity, item.getLink());
        }
    }

    @Override
    protected void widgetClick(View v) {
        // With no network, the tap does nothing beyond the base class handling.
        if (v.getId() == getTitleBuilder().getRightTextId()
                && SystemTool.checkNet(activity)) { // 清空
            showClearDialog();
        }
        super.widgetClick(v);
    }

    private void showClearDialog() {
        NiftyDialogBuilder.showTwoButtonDialog(activity, "你确定要清空消息吗?",
                "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Id 0 sends no id parameter, which is the clear-all form of
                        // deleteMessage. The list and empty state change at once, without waiting
                        // for the response.
                        deleteMessage(0);// 清空消息
                        adapter.clear();
                        emptyLayout.setErrorType(EmptyLayout.NODATA);
                    }

                });

    }

    @Override
    public void onDelete(SysMessageList.SysMsgItem item, int pos) {
        deleteMessage(item.getId());
        // Removes by the item object rather than by pos, which this method does not use.
        adapter.getItems().remove(item);
        adapter.notifyDataSetChanged();
        if (adapter.getItems().isEmpty())
            emptyLayout.setErrorType(EmptyLayout.NODATA);
    }

    /**
     * Id 42 sends {id=42}; 0 or less sends no parameters. Both go to the same my/messages path
     * through requestUpload. The callbacks do nothing beyond super, so a failure leaves the list
     * on screen as already changed.
     */
    private void deleteMessage(int id) {
        HashMap<String, Object> params = null;
        if (id > 0) {
            params = new HashMap<String, Object>();
            params.put("id", id);
        }
        requestUpload("my/messages", params, true, new HttpCallBack() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
            }
        });
    }

    private void markAsRead() {
        // Sends no parameters, and its callbacks do nothing beyond super.
        requestPost("my/readmsg", null, true, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }
        });
    }
}
