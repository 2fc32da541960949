/*
 * Username and password login form used inside the third-party login flow; a successful login is
 * followed at once by binding the third-party account described by JSON handed in through
 * parseUserInfo. The owning ThreeLoginFragment must call setLoginFragment and parseUserInfo before
 * the user acts, because the back button and a successful bind call into it and the bind sends
 * userJson. Promise callbacks only post messages, and the Handler drives the chain: login success
 * starts bindAccount, bind success calls loginFragment.onBindSuccess, and a bind error, depending
 * on its code, shows a toast, opens the bind-phone page, or opens the BINDERROR page with
 * userJson. EventBus registration is tied to onPageStart and onPageStop.
 */
package cn.dordator.news.feature.user.ThreeLogin.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.feature.user.ThreeLogin.ThreeLoginFragment;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.BtnTextWatcher;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;

import mehdi.sakout.fancybuttons.FancyButton;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;
import org.simple.eventbus.EventBus;

public class ThreeLoginContentFragment extends LsBaseFragment {

    @BindView(id = R.id.edt_username)
    private EditText mEdtUserName;
    @BindView(id = R.id.edt_password)
    private EditText mEdtPassword;
    @BindView(id = R.id.fb_login, click = true)
    private FancyButton mFbLogin;
    @BindView(id = R.id.tv_forget_pwd, click = true)
    private TextView mTvForgetPwd;
    @BindView(id = R.id.tv_quick_login, click = true)
    private TextView mTvQuickLogin;
    @BindView(id = R.id.fb_back, click = true)
    private FancyButton mFbBack;

    @BindView(id = R.id.iv_qq_login, click = true)
    ImageView mFbQQLogin;

    @BindView(id = R.id.iv_weixin_login, click = true)
    ImageView mFbWeiXinLogin;

    @BindView(id = R.id.iv_weibo_login, click = true)
    ImageView mFbWeiBoLogin;


    /**
     * Owner fragment; it stays null until setLoginFragment is called, and both the back click and
     * the bind-success message dereference it.
     */
    private ThreeLoginFragment loginFragment;

    /**
     * Values for msg.what on this fragment's own Handler; 2 and 3 match BIndErrorFragment's
     * constants, but each fragment has a separate Handler, so they never mix.
     */
    public static final int MSG_LOGIN_ERROR = -1;
    public static final int MSG_IDLE = 0;
    public static final int MSG_LOGIN_SUCCESS = 1;
    public static final int MSG_BIND_ERROR = 2;
    public static final int MSG_BIND_SUCCESS = 3;
    /**
     * Third-party profile set by parseUserInfo; it is sent to the bind call and serialized into
     * the BINDERROR page arguments.
     */
    private JSONObject userJson;
    private String type;
    private String avatar;
    private String nickname;
    private String openId;

    public void setLoginFragment(ThreeLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    /**
     * If the string is malformed, the exception is only logged and userJson keeps whatever value
     * it held before, because the assignment never runs.
     */
    public void parseUserInfo(String json) {
        try {
            userJson = new JSONObject(json);
            type = userJson.optString("type");
            if ("2".equals(type)) {
                this.avatar = userJson.optString("avatar");
                this.nickname = userJson.optString("nickname");
                this.openId = userJson.optString("openid");
            } else if ("3".equals(type)) {
                this.avatar = userJson.optString("avatar");
                this.nickname = userJson.optString("nickname");
                this.openId = userJson.optString("openid");
            } else if ("7".equals(type)) {
                this.avatar = userJson.optString("avatar");
                this.nickname = userJson.optString("nickname");
                this.openId = userJson.optString("openid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.fb_login:// 登录
                login();
                break;
            case R.id.fb_back:// 返回
                loginFragment.showButtonBox();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing before super keeps a dialog left by a still-pending request from outliving
        // the fragment.
        dismissWaitDialog();
        super.onDestroy();
    }

    /**
     * 登录
     */
    private void login() {
        // Checks run in order: an empty username is reported first and the password is checked
        // only after that; the trimmed values are what get sent.
        if (StringUtils.isEmpty(mEdtUserName.getText())) {
            showToast("请输入昵称/手机号");
        } else if (StringUtils.isEmpty(mEdtPassword.getText())) {
            showToast("请输入密码");
        } else {
            showWaitDialog("正在登录");
            UserToken.loginByUsernameV3(mEdtUserName.getText().toString().trim(), mEdtPassword.getText().toString().trim())
                    .done(new DoneCallback<UserToken>() {

                        @Override
                        public void onDone(final UserToken userToken) {
                            dismissWaitDialog();
                            handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                        }
                    })
                    .fail(new FailCallback<String>() {
                        @Override
                        public void onFail(final String reject) {
                            // The reject text is parsed as a server response; if it cannot be
                            // parsed, nothing is posted and the user sees no message, while the
                            // always callback still closes the dialog.
                            CommonHttpPostResponse response;
                            try {
                                response = Parser.parseResponse(reject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            // The response's data object becomes msg.obj, and the handler shows
                            // its toString() as the toast.
                            Message msg = handler.obtainMessage(MSG_LOGIN_ERROR,
                                    response.getData());
                            handler.sendMessage(msg);
                        }
                    }).always(new AlwaysCallback<UserToken, String>() {
                @Override
                public void onAlways(final Promise.State resolved, final UserToken result,
                              final String reject) {
                    dismissWaitDialog();
                }
            });
        }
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
                Message msg = new Message();
                msg.what = MSG_BIND_ERROR;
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

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_LOGIN_ERROR:
                    showToast(msg.obj.toString());
                    break;
                case MSG_LOGIN_SUCCESS:
                    // Login alone never finishes the flow; it always continues with the bind,
                    // using the third-party JSON.
                    bindAccount(userJson, true);
                    break;
                case MSG_BIND_ERROR:
                    try {
                        JSONObject error = new JSONObject(msg.getData().getString("data"));
                        // Only code 99 shows the server message here, and any code other than 99
                        // or 8888 falls through to the BINDERROR page, which lets the user retry.
                        if (error.optInt("code") == 99) {
                            showToast(error.optString("msg"));
                        } else if (error.optInt("code") == 8888) {
                            // 跳转到绑定手机
                            LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.BIND_PHONE);

                        } else {
                            // The profile is passed as a string under the same "JSON" key that
                            // BIndErrorFragment reads from its activity intent, and 10001 is the
                            // request code for that page.
                            HashMap<String, Object> argus = createParams();
                            argus.put("JSON", userJson.toString());
                            LsSimpleBackActivity.startActivityForResult(activity, argus, SimpleBackPage.BINDERROR, 10001);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_BIND_SUCCESS:
                    loginFragment.onBindSuccess();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        /**
         * 绑定输入监听
         */
        new BtnTextWatcher(new ArrayList<EditText>() {
            {
                add(mEdtPassword);
                add(mEdtUserName);
            }
        }, mFbLogin);

        ProgressDialog pd = new ProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setMessage(getResources().getString(R.string.loading));

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_three_content_login;
    }

    @Override
    public void onPageStart() {
        // Registers this fragment itself before the base class does its own registration, and
        // onPageStop mirrors this.
        EventBus.getDefault().register(this);
        super.onPageStart();
    }

    @Override
    public void onPageStop() {
        EventBus.getDefault().unregister(this);
        super.onPageStop();
    }

}
