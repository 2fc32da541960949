/*
 * Shows the hotline posts fetched from trail/mytrails in a paged list and handles the row buttons
 * the adapter reports: play a short video, upvote, open the related news link, open the poster's
 * page, and comment, edit or delete. Detail, comment and edit screens are started through
 * LsSimpleBackActivity with request code 9009, and onActivityResult rebuilds the list when a
 * result with that same code comes back. An upvote is applied to the row at once and recorded in
 * the app-wide read-id collection, then undone if the request fails. Deletion picks between a
 * plain confirm dialog and a reason dialog by the post's age, and also switches to the reason
 * dialog when the server answers code 5.
 */
package cn.dordator.news.feature.user.mypublish;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.bean.hotline.HotLineList.HotLineItem;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.user.mypublish.support.MyPublishHotLineListAdapter;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.StringUtils;

public class MyPublishHotLineFragment extends
        LsBaseListRecyclerViewFragment<HotLineList.HotLineItem> implements
        MyPublishHotLineListAdapter.OnHotlineClickListener {

    @Override
    protected ListEntityInterface<HotLineItem> parseList(String res)
            throws HttpResponseResultException {
        return Parser.parseEntity(new HotLineList(), res);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<HotLineItem> createAdapter() {
        // Passing this fragment as OnHotlineClickListener is what routes the adapter's media,
        // like, message, related and avatar taps to the methods below.
        return new MyPublishHotLineListAdapter(refreshRecyclerView.getRecyclerView(),
                new ArrayList<HotLineItem>(), true, this);
    }

    @Override
    protected void loadPage(int page) {
        Map<String, Object> paramsObject = new HashMap<String, Object>();
        paramsObject.put("page", page);
        // The page number chosen by the base class is sent as the page parameter, and a successful
        // body goes to parseJsonAsync.
        this.requestGet("trail/mytrails", paramsObject, true,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String res) {
                        parseJsonAsync(res);
                        super.onSuccess(res);
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                    }
                });
    }


    @Override
    protected void onItemClicked(View itemView, HotLineItem item, int Position) {
        // The detail page gets the post id and a from-user-center flag set to true. It is started
        // for a result with request code 9009 so that onActivityResult can rebuild the list
        // afterwards.
        Map<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("bundle_key_id", item.getId());
        bundle.put("bundle_key_from_user_center", true);
        LsSimpleBackActivity.startFragmentForResult(this, bundle, SimpleBackPage.HOT_LINE_INFO, 9009);
    }

    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent data) {
        // Both codes must be 9009, the request code used by the detail, comment and edit pages
        // opened from this tab. The adapter is cleared first so that no stale rows stay on screen
        // while reloadData fetches again.
        if (9009 == requestcode && 9009 == resultCode) {
            adapter.clear();
            reloadData();
        }
        super.onActivityResult(requestcode, resultCode, data);
    }

    @Override
    public void onMediaClick(HotLineItem item) {
        // The Intent is built on the application context but started from the hosting activity.
        // The player receives only the short video's play URL, under video_url.
        Intent intent = new Intent(AppContext.getInstance(), NormalVideoPalyerActivity.class);
        intent.putExtra("video_url", item.getShortVideo().getPlayUrl());
        activity.startActivity(intent);
    }

    /**
     * 点赞
     */
    @Override
    public void onLikeClick(HotLineItem item, int p) {
        // On a row already replied to, the like button opens the edit screen instead of upvoting.
        if (item.isReplied()) {
            openCommentEdit(item);
        } else {
            // The app-wide read-id collection doubles as the record of upvoted ids, so a second
            // tap on the same post changes nothing and sends no request.
            if (!AppContext.getInstance().getReadIds().contains(item.getId())) {
                AppContext.getInstance().getReadIds().add(item.getId());
                // This is an optimistic update: the count rises and the row redraws before the
                // server answers, so 12 likes show as 13 at once.
                item.setGoodAmount(item.getGoodAmount() + 1);
                adapter.notifyItemChanged(p);
                // The logged-in state is passed as the request flag, and the post id, given as the
                // last argument, goes with the trail/%s/upvote path template.
                requestPost("trail/%s/upvote", null, UserManager.isLoggedIn(), new HttpCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        // The failure handler undoes both local steps, so the id leaves the read
                        // set and a retry is possible, and the count drops back from 13 to 12. The
                        // Object cast picks remove(Object), so if the collection is a List the id
                        // is removed as a value rather than used as an index.
                        AppContext.getInstance().getReadIds().remove((Object) item.getId());
                        item.setGoodAmount(item.getGoodAmount() - 1);
                        adapter.notifyItemChanged(p);
                        super.onFailure(errorNo, strMsg);
                    }
                }, item.getId() + "");
            }
        }
    }


    private void openCommentEdit(HotLineItem item) {
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("bundle_key_object", item);
        // The edit screen type is 1 when the category is exactly trail and 2 for any other
        // category, null included, because the literal is the receiver of equals.
        bundle.put("bundle_key_type", "trail".equals(item.getCategory()) ? 1 : 2);
        // The result goes to the parent fragment, not to this one. When the parent is
        // MyPublishVewPageFragment, it forwards the result to the tab currently showing.
        LsSimpleBackActivity.startFragmentForResult(getParentFragment(), bundle, SimpleBackPage.COMMON_COMMENT_EDIT, 9009);
    }

    /**
     * 评论或删除
     */
    @Override
    public void onMsgClick(HotLineItem item) {

        // An action type of 1 makes the message button open the comment form; any other value
        // leads to deletion.
        if (item.getActionType() == 1) {
            openCommentPublish(item);
        } else {
            confirmDelete(item);
        }
    }

    @Override
    public void onRelatedClick(HotLineItem item) {

        // Opens the URL of the news item attached to the post.
        LinkUtils.openLink(activity, item.getAdoptNews().getUrl());
    }

    /**
     * Hotline：用户头像点击
     */
    @Override
    public void onAvatarClick(HotLineItem item) {
        // Avatar taps on editor-checked posts are ignored. For the rest, the poster's identity
        // fields go to UserHomePageActivity, with isAnonymous as the anonymous extra.
        if (item.isEditorChecked()) {
            return;
        }
        Intent intent = new Intent(activity, UserHomePageActivity.class);
        intent.putExtra("bundle_key_user_id", item.getUid());
        intent.putExtra("bundle_key_user_name", item.getNickname());
        intent.putExtra("bundle_key_avatar", item.getAvatar());
        intent.putExtra("bundle_key_anonymous", item.isAnonymous());
        intent.putExtra("bundle_key_device_id", item.getDeviceId());
        activity.startActivity(intent);
    }

    private void openCommentPublish(HotLineItem data) {
        Map<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("bundle_key_id", data.getId());
        // Type 4 and an image count of 1 are passed to the publish page. Unlike openCommentEdit,
        // the 9009 result comes back to this fragment directly.
        bundle.put("bundle_key_type", 4);
        bundle.put("bundle_key_image_count", 1);
        LsSimpleBackActivity.startFragmentForResult(this,bundle,SimpleBackPage.COMMON_COMMENT_PUB,9009);
    }


    /**
     * 直接删除，或填写删除理由后提交
     */
    private void confirmDelete(final HotLineItem item) {

        // Posts aged 5 or less get the plain confirm dialog and older ones must give a reason; for
        // example, age 5 confirms directly, while age 6 asks for a reason.
        if (item.getAge() <= 5) {
            showDeleteDialog(item);
        } else if (item.getAge() > 5) {
            showDeleteReasonDialog(item);
        }
    }

    /**
     * 删除确认对话框
     */
    private void showDeleteDialog(final HotLineItem item) {
        // NiftyDialogBuilder is used through a shared instance. Clearing its custom view first
        // keeps the reason dialog's EditText from showing up again in this plain confirm dialog.
        NiftyDialogBuilder.getInstance(activity).clearCustomView();
        NiftyDialogBuilder.showTwoButtonDialog(activity, "\u4f60\u786e\u5b9a\u5220\u9664\u6b64\u7206\u6599\u5417\uff1f\u5220\u9664\u540e\u5c06\u4e0d\u53ef\u6062\u590d",
                "\u53d6\u6d88", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, "\u786e\u5b9a", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the confirm button sends the delete request to trail/%s with the
                        // post id; the cancel listener has no body.
                        requestUpload("trail/%s", null, true, new HttpCallBack() {
                            @Override
                            public void onFailure(int errorNo, String strMsg) {
                                showToast("\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
                                super.onFailure(errorNo, strMsg);
                            }

                            @Override
                            public void onSuccess(String res) {
                                try {
                                    CommonHttpPostResponse response = Parser.parseResponse(res);
                                    // Code 0 removes the row from the adapter's list by equality,
                                    // redraws the whole list and then checks whether it is now
                                    // empty. Code 5 moves on to the same reason dialog used for
                                    // posts older than 5. Any other code shows the response data
                                    // as the toast text.
                                    if (response.getCode() == 0) {
                                        showToast("\u5df2\u5220\u9664\u7206\u6599");
                                        adapter.getItems().remove(item);
                                        adapter.notifyDataSetChanged();
                                        cancelParserTask();
                                    } else if (response.getCode() == 5) {
                                        showDeleteReasonDialog(item);
                                    } else {
                                        showToast(response.getData().toString());
                                    }
                                } catch (JSONException e) {
                                    // A body that cannot be parsed gets the same toast as a
                                    // network failure, and super.onSuccess still runs afterwards.
                                    showToast("\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
                                    e.printStackTrace();
                                }

                                super.onSuccess(res);
                            }
                        }, item.getId() + "");
                    }
                }).setParentBackgroundResource(R.drawable.border_grey);

    }


    /**
     * Runs after a local delete. When the adapter holds no rows and the base class also reports
     * the list empty, the empty layout switches to its no-data state; otherwise deleting the last
     * post would leave a blank list.
     */
    private void cancelParserTask() {
        //查看当前列表是否还有数据，如果没有加载空布局
        if (adapter.getItemCount() == 0 && isListEmpty()) {
            emptyLayout.setErrorType(EmptyLayout.NODATA);
        }
    }

    /**
     * 填写删除理由对话框
     */
    private void showDeleteReasonDialog(final HotLineItem item) {

        // The shared builder may still hold a custom view from an earlier dialog, so it is cleared
        // before the new EditText is attached.
        NiftyDialogBuilder.getInstance(activity).clearCustomView();

        final EditText editText = new EditText(activity);
        // The reason box fills the width, is 400 pixels tall with 40-pixel margins on every side,
        // and places its text at the top-left.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 400);
        contentParams.setMargins(40, 40, 40, 40);

        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.nifty_dialog_edit_color));
        editText.setLayoutParams(contentParams);
        editText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.text_color));
        // The EditText is attached to this dialog through setCustomView, and the color_3 filter is
        // applied to the dialog's parent.
        NiftyDialogBuilder.showTwoButtonDialog(activity, "\u5f88\u62b1\u6b49\uff0c\u6682\u65f6\u65e0\u6cd5\u5220\u9664\uff0c\u8bf7\u586b\u5199\u5220\u9664\u7406\u7531\uff0c\u8054\u7cfb\u7ba1\u7406\u5458\u5220\u9664",
                "\u53d6\u6d88", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, "\u786e\u5b9a", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty reason stops here with a toast and sends nothing. Otherwise the
                        // text is posted as the reason parameter to trail/%s/deletereason for this
                        // post id.
                        if (StringUtils.isEmpty(editText.getText())) {
                            showToast("\u8bf7\u586b\u5199\u5220\u9664\u7406\u7531");
                        } else {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("reason", editText.getText().toString());

                            requestUpload("trail/%s/deletereason", params, true, new HttpCallBack() {
                                @Override
                                public void onSuccess(String res) {
                                    try {
                                        CommonHttpPostResponse response = Parser.parseResponse(res);
                                        // Code 0 only confirms that the reason was submitted. The
                                        // row stays in the list, unlike after a direct delete.
                                        if (response.getCode() == 0) {
                                            showToast("\u63d0\u4ea4\u6210\u529f\uff0c\u8bf7\u7b49\u5f85\u7ba1\u7406\u5458\u5ba1\u6838");
                                        } else {
                                            showToast(response.getData().toString());
                                        }
                                    } catch (JSONException e) {
                                        showToast("\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
                                        e.printStackTrace();
                                    }

                                    super.onSuccess(res);
                                }

                                @Override
                                public void onFailure(int errorNo, String strMsg) {
                                    showToast("\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
                                    super.onFailure(errorNo, strMsg);
                                }
                            }, item.getId() + "");
                        }
                    }
                }
        ).setCustomView(editText, activity).setParentColorFilter(AppContext.getInstance().getResources().getColor(R.color.color_3));

    }


}
