/*
 * Runs the login screen: password login, three third-party sign-ins through the UMeng share SDK,
 * and links to the forgot-password, quick-login, register and phone-binding pages. Results from
 * the UserToken promises become messages on mHandler. The handler closes the wait dialog and
 * reports success or failure. On success it also notifies the optional LoginUtils callback, posts
 * an EventBus event and finishes the activity with UserCenterFragment.loginResultCode. Third-party
 * sign-in runs in two stages: OAuth verification through mOauthListener, then a profile fetch
 * through mPlatformInfoListener, whose data loginThirdParty sends to the server. shareApi is set
 * in initData and must exist before any click reaches widgetClick.
 */
package cn.dordator.news.feature.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.BtnTextWatcher;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.widget.SimpleBackPage;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;
import org.simple.eventbus.EventBus;

public class LoginFragment extends LsBaseFragment {
    /**
     * These are the msg.what codes read by mHandler; only MSG_SUCCESS and MSG_FAILED have their
     * own branch, so MSG_IDLE falls to default.
     */
    public static final int MSG_FAILED = -1;
    public static final int MSG_IDLE = 0;
    public static final int MSG_SUCCESS = 1;
    @BindView(id = R.id.edt_username)
    private EditText mEdtUserName;

    @BindView(id = R.id.edt_password)
    private EditText mEdtPassword;


    @BindView(id = R.id.fb_login,click = true)
    private FancyButton mFbLogin;

    @BindView(id=R.id.tv_quick_login,click = true)
    private TextView mTvQuickLogin;

    @BindView(id=R.id.tv_forget_pwd,click = true)
    private TextView mTvForgetPwd;

    @BindView(id = R.id.iv_weixin_login, click = true)
    ImageView mFbWeiXinLogin;

    @BindView(id = R.id.iv_weibo_login, click = true)
    ImageView mFbWeiBoLogin;

    @BindView(id = R.id.iv_qq_login, click = true)
    ImageView mFbQQLogin;

    private UMShareAPI shareApi;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the fragment. Promise callbacks post here, and the handler then does the dialog, toast and
     * activity work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The wait dialog is closed for every message, so each path that shows the dialog can
            // finish by sending any message.
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_SUCCESS:
                    showToast("登录成功");
                    // Subscribers registered for the "refresh_dingyue" tag receive this event. The
                    // result code then tells the caller that login happened before the activity
                    // finishes.
                    EventBus.getDefault().post("LoginFragment","refresh_dingyue");
                    if (LoginUtils.getLoginCallback() != null) {
                        LoginUtils.getLoginCallback().onLoginSuccess();
                    }
                    activity.setResult(UserCenterFragment.loginResultCode);
                    activity.finish();

                    break;
                case MSG_FAILED:
                    // Only loginWithPassword puts the server code into arg1. Every other failure
                    // message is obtained with arg1 at 0 and therefore shows msg.obj as a toast.
                    // With code 8888, the typed username and password are passed to the bind-phone
                    // page.
                    if(msg.arg1 == 8888)
                    {
                        HashMap hashMap = createParams();
                        hashMap.put("USERNAME",mEdtUserName.getText().toString().trim());
                        hashMap.put("USERPWD",mEdtPassword.getText().toString().trim());
                        LsSimpleBackActivity.startActivityForResult(activity, hashMap, SimpleBackPage.BIND_PHONE, UserCenterFragment.loginResultCode);
                    }else {
                        // msg.obj is either the parsed response data or a fixed error text, and
                        // toString is called on it directly.
                        showToast(msg.obj.toString());
                        break;
                    }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * This is the second stage of third-party login. It receives the platform's profile map and
     * builds the JSON body for the server.
     */
    private UMAuthListener mPlatformInfoListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {

        }

        @Override
        public void onComplete(SHARE_MEDIA shareMedia, int i, Map<String, String> map) {
            final JSONObject sendjson = new JSONObject();
            try {
                // Each platform maps its own keys onto the same fields. QQ and WeChat read openid
                // from "openid", while Weibo reads it from "uid". Only WeChat adds unionid, and
                // "type" holds a per-platform code ("2", "3" or "7"). A platform outside these
                // three leaves sendjson empty, and it is still sent.
                if (SHARE_MEDIA.QQ == shareMedia) {
                    sendjson.put("type", "2");
                    sendjson.put("nickname", map.get("screen_name"));
                    sendjson.put("openid", map.get("openid"));
                    sendjson.put("avatar", map.get("profile_image_url"));
                } else if (SHARE_MEDIA.SINA == shareMedia) {
                    sendjson.put("type", "3");
                    sendjson.put("nickname", map.get("screen_name"));
                    sendjson.put("openid", map.get("uid"));
                    sendjson.put("avatar", map.get("profile_image_url"));
                } else if (SHARE_MEDIA.WEIXIN == shareMedia) {
                    sendjson.put("type", "7");
                    sendjson.put("nickname", map.get("screen_name"));
                    sendjson.put("openid", map.get("openid"));
                    sendjson.put("unionid", map.get("unionid"));
                    sendjson.put("avatar", map.get("profile_image_url"));
                }
                loginThirdParty(sendjson);
            } catch (JSONException e) {
                showToast("登陆异常,请稍后重试");
                KJLoger.debug("news error" + e.toString());
            }
        }

        @Override
        public void onError(SHARE_MEDIA shareMedia, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA shareMedia, int i) {

        }
    };
    /**
     * Asks the server about the third-party identity. Success is routed through mHandler like any
     * other login. On failure the rejection string decides the next step: "99" opens the
     * third-party login page with the JSON under key "JSON". "8888" opens the bind-phone page. Any
     * other value only closes the dialog.
     */
    private void loginThirdParty(final JSONObject sendjson)
    {
        final HashMap  hashMap = createParams();
        hashMap.put("JSON",sendjson.toString());

        UserToken.checkThirdParty(sendjson).done(new DoneCallback<UserToken>() {
            @Override
            public void onDone(UserToken token) {
                mHandler.sendEmptyMessage(MSG_SUCCESS);
            }

        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String e) {
                if("99".equals(e))
                {
                    LsSimpleBackActivity.startActivityForResult(activity, hashMap, SimpleBackPage.THREE_LOGIN, UserCenterFragment.loginRequestCode);

                }else if("8888".equals(e))
                {
                    // This fresh map shadows the outer one. The bind-phone page gets the typed
                    // username and password plus the JSON under "USERJSON" instead of "JSON".
                    HashMap  hashMap = createParams();
                    hashMap.put("USERNAME",mEdtUserName.getText().toString().trim());
                    hashMap.put("USERPWD",mEdtPassword.getText().toString().trim());
                    hashMap.put("USERJSON",sendjson.toString());
                    LsSimpleBackActivity.startActivityForResult(activity, hashMap, SimpleBackPage.BIND_PHONE, UserCenterFragment.loginResultCode);
                }
            }
        }).always(new AlwaysCallback<UserToken, String>() {
            @Override
            public void onAlways(Promise.State resolved, UserToken resolveResult, String rejectResult) {
                dismissWaitDialog();
            }
        });

    }
    /**
     * This is the first stage of third-party login. Once OAuth verification completes, the
     * platform profile is requested, and the result arrives in mPlatformInfoListener. Errors and
     * cancellation get no reaction here.
     */
    private UMAuthListener mOauthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {

        }

        @Override
        public void onComplete(SHARE_MEDIA shareMedia, int i, Map<String, String> map) {
            shareApi.getPlatformInfo(activity, shareMedia, mPlatformInfoListener);
        }

        @Override
        public void onError(SHARE_MEDIA shareMedia, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA shareMedia, int i) {

        }
    };

    /**
     * Dispatches clicks for the views bound with click = true.
     */
    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.fb_login:
                loginWithPassword();
                break;
            case R.id.tv_forget_pwd:
                // Sub-pages are started for result with loginRequestCode. onActivityResult closes
                // this page if they return loginResultCode.
                LsSimpleBackActivity.startFragmentForResult(this, null,SimpleBackPage.USER_FORGET_PWASSWORD, UserCenterFragment.loginRequestCode);
                break;
            case R.id.tv_quick_login:
                LsSimpleBackActivity.startFragmentForResult(this, null,SimpleBackPage.USER_FAST_LOGIN, UserCenterFragment.loginRequestCode);
                break;
            case R.id.iv_weixin_login:    //微信登陆
                // WeChat login starts only when the client is installed. Unlike QQ and Weibo, no
                // toast is shown when it is missing.
                if (shareApi.isInstall(activity, SHARE_MEDIA.WEIXIN)) {
                    oauthLogin(SHARE_MEDIA.WEIXIN);
                }
                break;
            case R.id.iv_qq_login:      //qq登陆
                if(shareApi.isInstall(activity,SHARE_MEDIA.QQ))
                {
                    oauthLogin(SHARE_MEDIA.QQ);
                }else
                {
                    showToast("请安装QQ客户端");
                    break;
                }

                break;
            case R.id.iv_weibo_login:   ///微博登陆
                if(shareApi.isInstall(activity,SHARE_MEDIA.SINA))
                {
                    oauthLogin(SHARE_MEDIA.SINA);
                }else
                {
                    showToast("请安装新浪微博客户端");
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Both widgetClick and mOauthListener use shareApi, so it has to be set here before any
        // click.
        shareApi = UMShareAPI.get(activity);
    }

    private void oauthLogin(SHARE_MEDIA platform) {
        shareApi.doOauthVerify(activity, platform, mOauthListener);
    }

    /**
     * Sends already-built third-party JSON to UserToken.loginThirdParty. On failure it parses the
     * response and sends its data with arg1 left at 0, so mHandler always shows a toast rather
     * than opening the bind-phone page.
     */
    private void loginWithJson(JSONObject sendjson)
    {
        showWaitDialog("正在登录");
        UserToken.loginThirdParty(sendjson).done(new DoneCallback<UserToken>() {
            @Override
            public void onDone(UserToken token) {
                mHandler.sendEmptyMessage(MSG_SUCCESS);
            }

        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                CommonHttpPostResponse response = null;
                try {
                    // If the body is not parseable JSON, a fixed message is sent and the method
                    // returns, so response is non-null after this block.
                    response = Parser.parseResponse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FAILED, "登陆异常,请稍后重试"));
                    return;
                }
                Message msg = mHandler.obtainMessage(MSG_FAILED, response.getData());

                mHandler.sendMessage(msg);

            }
        }).always(new AlwaysCallback<UserToken, String>() {
            @Override
            public void onAlways(Promise.State resolved, UserToken resolveResult, String rejectResult) {
                dismissWaitDialog();
            }
        });

    }
    /**
     * Registration follows page visibility, so each unregister in onPageStop pairs with one
     * register.
     */
    @Override
    public void onPageStart() {
        EventBus.getDefault().register(this);
        super.onPageStart();
    }

    @Override
    public void onPageStop() {
        EventBus.getDefault().unregister(this);
        super.onPageStop();
    }

    @Override
    public void onDestroy() {
        // Closing the dialog here keeps it from outliving the fragment while a request is still
        // pending.
        dismissWaitDialog();
        super.onDestroy();
    }

    /**
     * Checks the fields in order and stops at the first empty one: username first, then password.
     * Both values are trimmed before being sent.
     */
    private void loginWithPassword() {
        if (StringUtils.isEmpty(mEdtUserName.getText())) {
            showToast("请输入昵称/手机号");
        } else if (StringUtils.isEmpty(mEdtPassword.getText())) {
            showToast("请输入密码");
        } else {
            showWaitDialog("正在登录");
            UserToken.loginByUsername(mEdtUserName.getText().toString().trim(), mEdtPassword.getText().toString().trim()).done(new DoneCallback<UserToken>() {
                @Override
                public void onDone(UserToken token) {
                    dismissWaitDialog();
                    mHandler.sendEmptyMessage(MSG_SUCCESS);
                }
            }).fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    CommonHttpPostResponse response = null;
                    try {
                        response = Parser.parseResponse(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_FAILED, "登陆异常,请稍后重试"));
                        return;
                    }
                    Message msg = mHandler.obtainMessage(MSG_FAILED, response.getData());
                    // The server code goes into arg1 so that mHandler can send code 8888 to phone
                    // binding instead of showing a toast.
                    msg.arg1 = response.getCode();
                    mHandler.sendMessage(msg);
                }
            }).always(new AlwaysCallback<UserToken, String>() {
                @Override
                public void onAlways(Promise.State resolved, UserToken resolveResult, String rejectResult) {
                    dismissWaitDialog();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any sub-page that returns loginResultCode means login finished there, whatever the
        // requestCode. The result is passed on to this page's caller and the page closes.
        if (resultCode == UserCenterFragment.loginResultCode) {
            activity.setResult(UserCenterFragment.loginResultCode);
            goBack();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initWidget(View contentView) {
        super.initWidget(contentView);
        // BtnTextWatcher links mFbLogin to the contents of both input fields.
        new BtnTextWatcher(new ArrayList<EditText>() {{
            add(mEdtPassword);
            add(mEdtUserName);
        }}, mFbLogin);

        getTitleBuilder().getTitleBarView().setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
        getTitleBuilder().setLeftIcon(R.mipmap.action_bar_back);
        getTitleBuilder().getLeftTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        getTitleBuilder().getTitleView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        getTitleBuilder().getRightTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        getTitleBuilder().setRightText("注册");
        // Registration is opened for result, so a registration that returns loginResultCode also
        // closes this page through onActivityResult.
        getTitleBuilder().setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LsSimpleBackActivity.startFragmentForResult(LoginFragment.this, null,SimpleBackPage.USER_REGISTER, UserCenterFragment.loginRequestCode);
            }
        });
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));
    }

    @Override
    protected boolean isTitleVisible() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }
}
