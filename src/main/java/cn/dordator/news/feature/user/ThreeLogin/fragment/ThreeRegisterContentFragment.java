/*
 * Phone registration form used inside the third-party login flow: it requests an SMS code with a
 * 60-second button countdown, validates the fields, registers, and then binds the third-party
 * account held in userJson. The owning ThreeLoginFragment must call setLoginFragment and
 * parseUserInfo first, because toasts, the back button and bind success all go through it. Network
 * callbacks post messages to one Handler, which handles the code result, the register result and
 * the bind result in turn. The countdown timer is created in initArguments, started when a code is
 * requested, stopped early on a failing code response, and cancelled in onDestroy.
 */
package cn.dordator.news.feature.user.ThreeLogin.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.common.URLs;
import cn.dordator.news.feature.user.ThreeLogin.ThreeLoginFragment;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.BtnTextWatcher;
import cn.dordator.news.utils.SecurityUtils;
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

public class ThreeRegisterContentFragment extends LsBaseFragment {
    @BindView(id = R.id.edt_cell_phone)
    private EditText mEdtCellPhone;
    @BindView(id = R.id.fb_get_id_code, click = true)
    FancyButton mFbGetIdCode;
    @BindView(id = R.id.edt_nick_name)
    private EditText mEdtNickName;
    @BindView(id = R.id.edt_password)
    private EditText mEdtPwd;
    @BindView(id = R.id.edt_id_code)
    private EditText mEdtIdCode;
    @BindView(id = R.id.fb_register, click = true)
    FancyButton mFbRegister;
    @BindView(id = R.id.fb_back, click = true)
    FancyButton fback;
    /**
     * Owner fragment; the handler's toasts and the back and bind-success paths all dereference it,
     * so it must be set before any request is made.
     */
    private ThreeLoginFragment loginFragment;

    private String type;

    private String avatar;
    private String nickname;
    private String openId;
    public final static int MSG_BIND_ERROR = 2;
    public final static int MSG_BIND_SUCCESS = 3;
    /**
     * Third-party profile from parseUserInfo, sent to the bind call after registration and
     * forwarded to the BINDERROR page.
     */
    private JSONObject userJson;

    public void setLoginFragment(ThreeLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    /**
     * A malformed string is only logged, and userJson keeps its earlier value because the
     * assignment never runs.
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

    /**
     * Built in initArguments, started by requestIdCode, stopped early by a failing code response,
     * and cancelled and nulled in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * Hex values keep these separate from the bind message values 2 and 3 handled by the same
     * Handler.
     */
    private static final int MSG_CODE_RESULT = 0x1001;
    private static final int MSG_REGISTER_SUCCESS = 0x1002;
    private static final int MSG_REGISTER_ERROR = 0x1003;
    /**
     * With 1000 ms ticks the button counts down in whole seconds; for example, 42500 ms left shows
     * "42s" because of integer division.
     */
    private static final int COUNT_DOWN_MILLIS = 60 * 1000;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_three_content_register;
    }

    @Override
    protected void initArguments() {
        // Creating the timer here means it already exists before any click can reach
        // countDownTimer.start().
        countDownTimer = new GetIdCodeCountDownTimer(COUNT_DOWN_MILLIS, 1000);
        super.initArguments();
    }

    @Override
    protected void initWidget(View root) {
        /**
         * 绑定输入监听
         */
        new BtnTextWatcher(new ArrayList<EditText>() {
            {
                add(mEdtCellPhone);
                add(mEdtNickName);
                add(mEdtPwd);
                add(mEdtIdCode);
            }
        }, mFbRegister);
        // Colours the title bar with color_1, sets the back icon and turns the title and
        // right-hand text white; this is done before the base initWidget runs.
        getTitleBuilder()
                .getTitleBarView().setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
        getTitleBuilder().setLeftIcon(R.mipmap.action_bar_back);
        getTitleBuilder().getTitleView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        getTitleBuilder().getRightTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        super.initWidget(root);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.fb_get_id_code:// 获取验证码
                requestIdCode();
                break;
            case R.id.fb_register:// 注册
                register();
                break;
            case R.id.fb_back://返回
                loginFragment.showButtonBox();
                break;
            default:
                break;
        }
    }


    /**
     * 请求验证码
     */
    private void requestIdCode() {
        if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
            showToast("请输入正确的手机号");
        } else {
            // The countdown starts before the request, so the button is disabled at once; the
            // handler stops it again if the server returns a non-zero code.
            countDownTimer.start();
            try {
                JSONObject params = new JSONObject();
                params.put("mobile",
                        mEdtCellPhone.getText().toString());
                params.put("type", "register");
                // The mobile number and purpose "register" are posted as a JSON body to
                // service/sendcode, and the raw response body is handed to the handler as
                // MSG_CODE_RESULT.
                SecurityUtils.securityPass("POST",
                        URLs.buildApiUrl("service/sendcode", new String[0]),
                        params.toString(),
                        false)
                        .done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
                            @Override
                            public void onDone(final SecurityUtils.SecurityPassResult result) {
                                Message msg = handler.obtainMessage(
                                        MSG_CODE_RESULT, result.body);
                                handler.sendMessage(msg);
                            }
                        }).fail(new FailCallback<String>() {
                    @Override
                    public void onFail(final String reject) {
                        showToast(reject);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("请输入正确的手机号");
            }
        }
    }

    private void register() {
        // Validation stops at the first failure: empty phone, bad phone format, empty code, then a
        // password that is empty or too short; for example, "abc12" has length 5 and is rejected.
        // The nickname is not checked.
        if (StringUtils.isEmpty(mEdtCellPhone.getText())) {
            showToast("请输入手机号");
        } else if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
            showToast("请输入正确的手机号");
        } else if (StringUtils.isEmpty(mEdtIdCode.getText())) {
            showToast("请输入验证码");
        } else if (StringUtils.isEmpty(mEdtPwd.getText())
                || mEdtPwd.getText().length() < 6) {
            showToast("为了您的账号安全,请设置至少6位字符密码");
        } else {
            doRegister();
        }
    }

    private void doRegister() {
        showLoadingDialog();
        // Arguments are nickname, password, phone and code, in that order, sent untrimmed.
        UserToken.register(mEdtNickName.getText().toString(),
                mEdtPwd.getText().toString(),
                mEdtCellPhone.getText().toString(),
                mEdtIdCode.getText().toString())
                .done(new DoneCallback<UserToken>() {

                    @Override
                    public void onDone(UserToken userToken) {
                        // The token's toString() rides in msg.obj, but the success branch only
                        // uses userJson.
                        Message msg = handler.obtainMessage(MSG_REGISTER_SUCCESS,
                                userToken.toString());
                        handler.sendMessage(msg);
                    }
                }).fail(new FailCallback<String>() {

            @Override
            public void onFail(String error) {
                Message msg = handler.obtainMessage(MSG_REGISTER_ERROR,
                        error);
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

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_CODE_RESULT:
                    try {
                        CommonHttpPostResponse response;
                        response = Parser.parseResponse(msg.obj.toString());
                        // CountDownTimer.cancel() does not call onFinish, so it is called by hand
                        // to re-enable the button and restore its label right away.
                        if (response.getCode() != 0 && countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                        }
                        // The server's data text is shown whether or not the code was zero, so
                        // both success and refusal messages reach the user.
                        loginFragment.showToast(response.getData().toString());
                    } catch (JSONException e) {
                        loginFragment.showToast("获取验证码失败！请稍候重试");
                        e.printStackTrace();
                    }
                    break;
                case MSG_REGISTER_ERROR:
                    loginFragment.showToast(msg.obj.toString());
                    break;
                case MSG_REGISTER_SUCCESS:
                    // Registration is followed at once by binding the third-party profile.
                    bindAccount(userJson, true);

                    break;
                case MSG_BIND_ERROR:
                    try {

                        JSONObject error = new JSONObject(msg.getData().getString("data"));
                        // Unlike the login fragment, there is no branch for the bind-phone page
                        // here: every code except 99 opens the BINDERROR page with request code
                        // 10001.
                        if (error.optInt("code") == 99) {
                            showToast(error.optString("msg"));
                        } else {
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
            super.handleMessage(msg);
        }
    };

    /**
     * onTick greys out and disables the button while showing the seconds left on each tick, and
     * onFinish restores the normal colours, label and enabled state.
     */
    private class GetIdCodeCountDownTimer extends CountDownTimer {
        public GetIdCodeCountDownTimer(long millisInFuture,
                                       long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mFbGetIdCode.setText(millisUntilFinished / 1000 + "s");
            mFbGetIdCode.setEnabled(false);
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance()
                    .getResources().getColor(R.color.btn_unable_bg));

            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance()
                    .getResources().getColor(R.color.btn_unable_bg));

        }

        @Override
        public void onFinish() {
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance()
                    .getResources().getColor(R.color.btn_bg));

            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance()
                    .getResources().getColor(R.color.btn_click_bg));
            mFbGetIdCode.setText(AppContext.getInstance().getResources()
                    .getString(R.string.register_get_id_code));
            mFbGetIdCode.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops pending ticks from touching the button after the fragment is gone, and
        // the null check covers a fragment whose initArguments never ran.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * 绑定第三方账号
     */
    private void bindAccount(JSONObject jsonObject, boolean retry) {
        // Same bind sequence as the login fragment: success posts MSG_BIND_SUCCESS, and failure
        // puts the error text in a Bundle under "data" for the MSG_BIND_ERROR branch to parse.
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
}
