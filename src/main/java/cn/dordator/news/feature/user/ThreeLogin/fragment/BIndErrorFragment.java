/*
 * Shown after binding a third-party account has failed: a button resends the stored login JSON to
 * the bind service, and a successful bind closes the host activity with result 10001.
 * initArguments parses that JSON from the activity intent and bindAccount passes it to
 * UserToken.bindThirdPartyDetailed. The promise callbacks post messages to a Handler, which
 * dismisses the dialog and either finishes the activity or shows the server's "msg" text as a
 * toast. If the page is destroyed before any bind has succeeded while a token exists, that token
 * is logged out and the caller is sent back with loginResultCode.
 */
package cn.dordator.news.feature.user.ThreeLogin.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.ui.base.LsBaseFragment;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.simple.eventbus.EventBus;

public class BIndErrorFragment extends LsBaseFragment {
    @BindView(id = R.id.bind_error_but, click = true)
    private TextView bindErrorBut;
    private String type;

    private String avatar;
    private String nickname;
    private String openId;
    public final static int MSG_BIND_SUCCESS = 3;
    public final static int MSG_SHOW_ERROR = 2;
    /**
     * Parsed form of the "JSON" intent extra, passed unchanged to every bind attempt; it stays
     * null if parsing throws.
     */
    private JSONObject loginJson;
    /**
     * Set only by the success message and read by onDestroy to decide whether the session created
     * for this bind must be logged out.
     */
    private boolean bound = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_error;
    }

    @Override
    protected void initArguments() {
        super.initArguments();
        Intent intent = getActivityIntent();
        try {
            loginJson = new JSONObject(intent.getStringExtra("JSON"));
            type = loginJson.optString("type");
            // All three type branches read the same three keys, so any other type leaves avatar,
            // nickname and openId null.
            if ("2".equals(type)) {
                this.avatar = loginJson.optString("avatar");
                this.nickname = loginJson.optString("nickname");
                this.openId = loginJson.optString("openid");
            } else if ("3".equals(type)) {
                this.avatar = loginJson.optString("avatar");
                this.nickname = loginJson.optString("nickname");
                this.openId = loginJson.optString("openid");
            } else if ("7".equals(type)) {
                this.avatar = loginJson.optString("avatar");
                this.nickname = loginJson.optString("nickname");
                this.openId = loginJson.optString("openid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.bind_error_but:
                // A tap retries the bind with the unchanged login JSON and needs no new input from
                // the user.
                bindAccount(loginJson, true);
                break;

            default:
                break;
        }
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        // Presetting the result means leaving with back, before any bind succeeds, still reports
        // loginResultCode to the opener.
        if (UserToken.getCurrentToken() != null)
            activity.setResult(UserCenterFragment.loginResultCode);
    }

    /**
     * 绑定第三方账号
     */
    private void bindAccount(JSONObject jsonObject, boolean retry) {
        showLoadingDialog();
        UserToken.bindThirdPartyDetailed(jsonObject)
                .done(new DoneCallback<String>() {

                    @Override
                    public void onDone(String data) {
                        dismissWaitDialog();
                        handler.sendEmptyMessage(MSG_BIND_SUCCESS);
                    }
                }).fail(new FailCallback<String>() {
            @Override
            public void onFail(final String error) {
                // The error string travels in a Bundle under "data" rather than in msg.obj, and
                // the handler reads it back from that key and parses it as JSON.
                Message msg = new Message();
                msg.what = MSG_SHOW_ERROR;
                Bundle data = new Bundle();
                data.putString("data", error);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).always(new AlwaysCallback<String, String>() {
            @Override
            public void onAlways(final Promise.State resolved, final String result,
                          final String reject) {
                dismissWaitDialog();
            }
        });
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment, so the
     * toast, dialog and activity calls run there and not on the promise's callback thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_BIND_SUCCESS:
                    bound = true;
                    // 10001 is the same number the login and register fragments pass as request
                    // code when they open the BINDERROR page.
                    activity.setResult(10001);
                    activity.finish();
                    break;
                case MSG_SHOW_ERROR:
                    try {
                        // If the error text is not valid JSON, the exception is only logged and no
                        // toast appears.
                        JSONObject error = new JSONObject(msg.getData().getString("data"));
                        showToast(error.optString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    public void onDestroy() {
        super.onDestroy();
        // Logging out only when no bind succeeded undoes the half-finished sign-in; after a
        // successful bind the session is kept.
        if (!bound && UserToken.getCurrentToken() != null)
            UserToken.getCurrentToken().logout(new UserToken.excuteLoginOut() {

                @Override
                public void onLoggedOut() {
                    // Once logout completes, the push alias and cached JSON are reset, a
                    // "refresh_dingyue" event asks the settings page to reload subscriptions, and
                    // the page closes with loginResultCode.
                    AppContext.getInstance().updatePushAlias();
                    AppContext.getInstance().setJsonObject(null);
                    EventBus.getDefault().post("SoftSetFragment", "refresh_dingyue");// 刷新订阅栏目
                    activity.setResult(UserCenterFragment.loginResultCode);
                    goBack();

                }
            });
    }
}
