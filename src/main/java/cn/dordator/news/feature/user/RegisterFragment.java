/*
 * Registers a new account by phone number, SMS code, nickname and password. Requesting a code
 * starts a 60-second countdown on the button and sends the request through
 * SecurityUtils.securityPass. Registering validates the fields, then calls UserToken.register.
 * Both flows hand their results to mHandler, which closes the dialog and shows text. On successful
 * registration it also notifies the LoginUtils callback, sets UserCenterFragment.loginResultCode
 * and goes back. countDownTimer is created in initData and cancelled and cleared in onDestroy.
 */
package cn.dordator.news.feature.user;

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
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.utils.BtnTextWatcher;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.SecurityUtils;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

public class RegisterFragment extends LsBaseFragment {
    /**
     * These message codes are read only by mHandler.
     */
    private static final int MSG_ID_CODE_RESULT = 4097;
    private static final int MSG_REGISTER_SUCCESS = 4098;
    private static final int MSG_REGISTER_FAILED = 4099;
    /**
     * 1000 * 60 = 60,000 ms. With the 1000 ms tick used in initData, the button counts down in
     * seconds.
     */
    private static final int ID_CODE_COUNTDOWN_MS = 1000 * 60;
    @BindView(id = R.id.edt_cell_phone)
    private EditText mEdtCellPhone;
    @BindView(id = R.id.edt_nick_name)
    private EditText mEdtNickName;
    @BindView(id = R.id.edt_password)
    private EditText mEdtPwd;
    @BindView(id = R.id.edt_id_code)
    private EditText mEdtIdCode;
    @BindView(id = R.id.fb_get_id_code, click = true)
    FancyButton mFbGetIdCode;
    @BindView(id = R.id.fb_register, click = true)
    FancyButton mFbRegister;

    private CountDownTimer countDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void initData() {
        // The timer is created here so it exists before any click, because sendIdCode starts it
        // without a null check.
        countDownTimer = new GetIdCodeCountDownTimer(ID_CODE_COUNTDOWN_MS, 1000);
        super.initData();
    }

    @Override
    protected void initWidget(View contentView) {
        // Links mFbRegister to the contents of all four input fields.
        new BtnTextWatcher(new ArrayList<EditText>() {{
            add(mEdtCellPhone);
            add(mEdtNickName);
            add(mEdtPwd);
            add(mEdtIdCode);
        }}, mFbRegister);

        getTitleBuilder().getTitleBarView().setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
        getTitleBuilder().setLeftIcon(R.mipmap.action_bar_back);
        getTitleBuilder().getLeftTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        getTitleBuilder().getTitleView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        super.initWidget(contentView);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.fb_get_id_code:
                sendIdCode();
                break;
            case R.id.fb_register:
                attemptRegister();
                break;
            default:
                break;
        }
    }

    /**
     * 发送验证码处理
     */
    private void sendIdCode() {

        if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
            showToast("请输入正确的手机号");
        } else {

            // Starting the countdown before the request disables the button at once, so repeated
            // taps cannot send again within the window. Only a nonzero server code in mHandler
            // resets it early.
            countDownTimer.start();

            try {
                JSONObject posdata = new JSONObject();
                posdata.put("mobile", mEdtCellPhone.getText().toString());
                posdata.put("type", "register");
                // The JSON body carries the mobile number and type "register". On success the raw
                // body goes to mHandler for parsing. On failure the reason is shown and the
                // countdown keeps running.
                SecurityUtils.securityPass("POST", URLs.buildApiUrl("service/sendcode"), posdata.toString(), false).done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
                    @Override
                    public void onDone(SecurityUtils.SecurityPassResult result) {
                        Message msg = mHandler.obtainMessage(MSG_ID_CODE_RESULT, result.body);
                        mHandler.sendMessage(msg);
                    }
                }).fail(new FailCallback<String>() {
                    @Override
                    public void onFail(String result) {
                        showToast(result);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("请输入正确的手机号");
            }
        }
    }

    /**
     * 注册操作
     */
    private void attemptRegister() {
        // Checks run in this order and stop at the first failure: phone present, phone valid, code
        // present, password of at least 6 characters. The nickname is not checked here.
        if (StringUtils.isEmpty(mEdtCellPhone.getText())) {
            showToast("请输入手机号");
        } else if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
            showToast("请输入正确的手机号");
        } else if (StringUtils.isEmpty(mEdtIdCode.getText())) {
            showToast("请输入验证码");
        } else if (StringUtils.isEmpty(mEdtPwd.getText()) || mEdtPwd.getText().length() < 6
                ) {
            showToast("为了您的账号安全,请设置至少6位字符密码");

        } else {

            registerAccount();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the wait dialog first, including the code-request result, which
            // never showed one.
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_ID_CODE_RESULT:
                    CommonHttpPostResponse response = null;
                    try {
                        response = Parser.parseResponse(msg.obj.toString());
                        // A nonzero code counts as failure. cancel on a CountDownTimer does not
                        // call onFinish, so it is called by hand to restore the button for another
                        // request. In both cases the response data is shown.
                        if (response.getCode() != 0 && countDownTimer != null) {

                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                        }
                        showToast(response.getData().toString());
                    } catch (JSONException e) {
                        showToast("获取验证码失败！请稍候重试");
                        e.printStackTrace();
                    }
                    break;
                case MSG_REGISTER_SUCCESS:
                    if (LoginUtils.getLoginCallback() != null) {
                        LoginUtils.getLoginCallback().onLoginSuccess();
                    }
                    // Setting loginResultCode lets the page that opened registration treat it as a
                    // finished login.
                    activity.setResult(UserCenterFragment.loginResultCode);
                    goBack();
                    break;
                case MSG_REGISTER_FAILED:
                    showToast(msg.obj.toString());
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void registerAccount() {
        showLoadingDialog();
        // The values are sent untrimmed. The token's string goes into msg.obj, but the success
        // branch never reads it.
        UserToken.register(mEdtNickName.getText().toString(), mEdtPwd.getText().toString(), mEdtCellPhone.getText().toString(), mEdtIdCode.getText().toString()).done(new DoneCallback<UserToken>() {
            @Override
            public void onDone(UserToken token) {
                Message msg = mHandler.obtainMessage(MSG_REGISTER_SUCCESS, token.toString());
                mHandler.sendMessage(msg);
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                Message msg = mHandler.obtainMessage(MSG_REGISTER_FAILED, result);
                mHandler.sendMessage(msg);
            }
        }).always(new AlwaysCallback<UserToken, String>() {
            @Override
            public void onAlways(Promise.State resolved, UserToken resolveResult, String rejectResult) {
                dismissWaitDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks from changing the button after the fragment is gone.
        // Clearing the field also makes mHandler's null check skip the reset.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private class GetIdCodeCountDownTimer extends CountDownTimer {
        public GetIdCodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick shows the remaining whole seconds, for example 59,999 ms / 1000 gives
            // "59s". The button stays disabled in the unavailable colors.
            mFbGetIdCode.setText(millisUntilFinished / 1000 + "s");
            mFbGetIdCode.setEnabled(false);
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
        }

        @Override
        public void onFinish() {
            // Restores the normal colors, label and enabled state. mHandler also calls this
            // directly to reset the button early.
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_bg));
            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
            mFbGetIdCode.setText(AppContext.getInstance().getResources().getString(R.string.register_get_id_code));
            mFbGetIdCode.setEnabled(true);
        }
    }
}
