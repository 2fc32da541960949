/*
 * Lists question posts from ask/myask page by page and handles the LifeListAdapter callbacks for
 * them. A row tap, or the answered button on an unreplied item, opens the question detail page. On
 * replied items the answered button opens the edit screen and the answer button offers deletion;
 * on unreplied items the answer button opens a reply form. Screens started for a result use
 * request code 9009, and a matching result code requests page 1 again.
 */
package cn.dordator.news.feature.user.mypublish;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.bean.life.LifeList;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.home.support.LifeListAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;

/**
 * 我的提问
 */

public class MyPublishLifeFragment extends LsBaseListRecyclerViewFragment<LifeItem> implements LifeListAdapter.ClickListener {

    @Override
    protected ListEntityInterface<LifeItem> parseList(String res) throws HttpResponseResultException {
        return Parser.parseEntity(new LifeList(), res);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<LifeItem> createAdapter() {
        // This fragment is the ClickListener that receives the answered, answer and user-tap
        // callbacks below.
        return new LifeListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<LifeItem>(), this,true);
    }

    @Override
    protected void loadPage(int page) {
        Map<String, Object> paramObject = new HashMap<>();
        paramObject.put("page", page);
        requestGet("ask/myask", paramObject, true, new HttpCallBack() {
            @Override
            public void onSuccess(String res) {
                parseJsonAsync(res);
                super.onSuccess(res);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // onLoadFailed tells the base list that this page failed, before the library's own
                // handler runs.
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    @Override
    protected void onItemClicked(View itemView, LifeItem item, int Position) {
        Map<String, Object> bundle = new HashMap<String, Object>();
        bundle.put("life_id_key",item.getId());
        // The question id travels under life_id_key. This is a plain start, so no result comes
        // back from the detail page.
        LsSimpleBackActivity.startActivity(activity, bundle,SimpleBackPage.LIFE_DETAIL);
    }

    @Override
    public void onAnsweredClicked(LifeItem item) {
        // For a replied item this button opens the edit screen; otherwise it shows the detail
        // page, just as a row tap does.
        if (item.isReplied()) {
            openCommentEdit(item);
        } else {
            Map<String, Object> bundle = new HashMap<String, Object>();
            bundle.put("life_id_key",item.getId());
            LsSimpleBackActivity.startActivity(activity, bundle,SimpleBackPage.LIFE_DETAIL);
        }
    }

    /**
     * This one-argument overload is the adapter's user tap, separate from the base class's
     * three-argument row tap. Editor items are ignored, and for the rest the isHidden flag is sent
     * as the anonymous extra.
     */
    @Override
    public void onItemClicked(LifeItem item) {
        if (item.isEditor()) {
            return;
        }
        Intent intent = new Intent(activity, UserHomePageActivity.class);
        intent.putExtra("bundle_key_user_id", item.getUserId());
        intent.putExtra("bundle_key_user_name", item.getNickname());
        intent.putExtra("bundle_key_avatar", item.getAvatar());
        intent.putExtra("bundle_key_anonymous", item.isHidden());
        intent.putExtra("bundle_key_device_id", item.getDeviceId());
        activity.startActivity(intent);
    }

    private void openCommentEdit(LifeItem item) {
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("bundle_key_object", item);
        // Type 3 is this tab's value for the shared edit screen, where the hotline tab uses 1 or
        // 2. The result goes to the parent fragment, which forwards it to the current tab when it
        // is MyPublishVewPageFragment.
        bundle.put("bundle_key_type", 3);
        LsSimpleBackActivity.startFragmentForResult(getParentFragment(), bundle, SimpleBackPage.COMMON_COMMENT_EDIT,9009);
    }

    @Override
    public void onAnswerClicked(LifeItem item) {
        // Replied items offer deletion from this button; unreplied ones open the reply form.
        if (item.isReplied()) {
            showDeleteDialog(item);
        } else {
            openCommentPublish(item);
        }
    }

    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent data) {
        if (9009 == requestcode && 9009 == resultCode) {
            // Only page 1 is requested again, and the adapter is not cleared first.
            loadPage(1);
        }
        super.onActivityResult(requestcode, resultCode, data);
    }

    private void showDeleteDialog(final LifeItem item) {
        // Clears the shared builder's custom view so that no leftover EditText appears in this
        // confirm dialog.
        NiftyDialogBuilder.getInstance(activity).clearCustomView();
        NiftyDialogBuilder.showTwoButtonDialog(activity, "\u60a8\u786e\u8ba4\u5220\u9664\u6b64\u63d0\u95ee\u5417\uff1f\u5220\u9664\u540e\u5c06\u4e0d\u53ef\u6062\u590d",
                "\u53d6\u6d88", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, "\u786e\u5b9a", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestUpload("ask/%s", null, true, new HttpCallBack() {
                            @Override
                            public void onFailure(int errorNo, String strMsg) {
                                showToast("\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
                                super.onFailure(errorNo, strMsg);
                            }

                            @Override
                            public void onSuccess(String res) {
                                try {
                                    CommonHttpPostResponse response = Parser.parseResponse(res);
                                    // Code 0 removes the row locally and checks for an empty list.
                                    // Any other code shows the server's data as the toast, and a
                                    // parse error shows the failure toast.
                                    if (response.getCode() == 0) {
                                        showToast("\u5df2\u5220\u9664\u63d0\u95ee");
                                        adapter.getItems().remove(item);
                                        adapter.notifyDataSetChanged();
                                        cancelParserTask();
                                    } else {
                                        showToast(response.getData().toString());
                                    }
                                } catch (JSONException e) {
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
     * Shows the no-data layout when the adapter has no rows and the base class agrees the list is
     * empty, for example after the last question is deleted.
     */
    private void cancelParserTask() {
        //查看当前列表是否还有数据，如果没有加载空布局
        if (adapter.getItemCount() == 0 && isListEmpty()) {
            emptyLayout.setErrorType(EmptyLayout.NODATA);
        }
    }

    private void openCommentPublish(LifeItem data) {
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("bundle_key_id", data.getId());
        // The reply form uses the no-image publish page and the TYPE_LIFE_REPLY submit type, and
        // its result returns to this fragment with code 9009.
        bundle.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_LIFE_REPLY);
        LsSimpleBackActivity.startFragmentForResult(this,bundle,SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE,9009);
    }
}
