/*
 * Resets a forgotten password by phone number. One button requests a verification code through
 * SecurityUtils.securityPass to "service/sendcode" with type "reset". Another button validates the
 * form, then calls UserToken.resetPassword. The done and fail callbacks only post messages to
 * mHandler, which dismisses the wait dialog and shows toasts. On reset success, mHandler logs out
 * any current token, sets the activity result and goes back. A 60-second CountDownTimer disables
 * the code button once a code is requested and is cut short whenever the request fails, so the
 * button comes back.
 */
package cn.dordator.news.feature.user;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.utils.BtnTextWatcher;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.SecurityUtils;

import java.io.UnsupportedEncodingException;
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

public class ForgetPwdFragment extends LsBaseFragment {
    @BindView(id = R.id.edt_cell_phone)
    private EditText mEdtCellPhone;
    @BindView(click = true, id = R.id.fb_get_id_code)
    FancyButton mFbGetIdCode;
    @BindView(id = R.id.edt_password)
    private EditText mEdtPwd;
    @BindView(id = R.id.edt_confirm_password)
    private EditText mEdtConfirmPwd;
    @BindView(id = R.id.edt_id_code)
    private EditText mEdtIdCode;
    @BindView(click = true, id = R.id.fb_reset_password)
    private FancyButton mFbResetPassword;
    /**
     * Length of the code-button lockout in milliseconds, 60 seconds, ticking every 1000 ms.
     */
    private static final int TIMEOUT_MS = 60000;
    /**
     * Message "what" codes passed from the promise callbacks to mHandler.
     */
    private static final int MSG_CODE_SENT = 0x1001;
    private static final int MSG_CODE_FAILED = 0x1002;
    private static final int MSG_RESET_SUCCESS = 0x1003;
    private static final int MSG_RESET_FAILED = 0x1004;
    private CountDownTimer countDownTimer;
    /**
     * Read from the "ORIGIN" intent extra; -1 when the extra is absent.
     */
    public int origin = -1;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment. handleMessage therefore runs there, whatever thread the promise callbacks fire on.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs for every message, including the code-request messages.
            ForgetPwdFragment.this.dismissWaitDialog();
            switch (msg.what) {
                case MSG_CODE_SENT:
                    try {
                        CommonHttpPostResponse result = Parser.parseResponse(msg.obj.toString());
                        // A non-zero code means the server refused the request, and its data text
                        // is shown. cancel alone does not call onFinish, so onFinish is called
                        // explicitly to restore the button at once.
                        if (result.getCode() != 0) {
                            showToast(result.getData().toString());
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer.onFinish();
                            }
                        } else {
                            showToast(result.getData().toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                        }
                        showToast("获取验证码失败！请稍候重试");
                    }
                    break;
                case MSG_CODE_FAILED:
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                    }
                    showToast("获取验证码失败！请稍候重试");
                    break;
                case MSG_RESET_SUCCESS:
                    // Any current session is logged out before the screen returns with
                    // loginResultCode.
                    if (UserToken.getCurrentToken() != null) {
                        UserToken.getCurrentToken().logout(null);
                    }
                    activity.setResult(UserCenterFragment.loginResultCode);
                    goBack();
                    break;
                case MSG_RESET_FAILED:
                    // Shows the failure text that the reset promise delivered.
                    ForgetPwdFragment.this.showToast(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.fb_get_id_code:
                this.sendIdCode();
                break;
            case R.id.fb_reset_password:
                // The reset request is sent only after every field passes checkInput.
                if (checkInput()) {
                    resetPassword();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initData() {
        this.origin = this.activity.getIntent().getIntExtra("ORIGIN", -1);
        // Built once per initData and reused by each sendIdCode call; onDestroy cancels it and
        // sets it to null.
        this.countDownTimer = new GetIdCodeCountDownTimer(TIMEOUT_MS, 1000);
        super.initData();
    }

    @Override
    protected void initWidget(View fragmentRootView) {
        BtnTextWatcher btnTextWatcher = new BtnTextWatcher(new ArrayList<EditText>() {{
            add(mEdtCellPhone);
            add(mEdtConfirmPwd);
            add(mEdtPwd);
            add(mEdtIdCode);
        }}, mFbResetPassword);
        super.initWidget(fragmentRootView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_forget_password;
    }

    private void sendIdCode() {
        // The timer starts before the request is sent, which disables the button immediately. The
        // handler rolls it back if the request fails.
        this.countDownTimer.start();
        try {
            JSONObject paramsObj = new JSONObject();
            paramsObj.put("mobile", this.mEdtCellPhone.getText().toString());
            paramsObj.put("type","reset");
            // The raw response body becomes msg.obj, which the MSG_CODE_SENT case parses with
            // Parser.parseResponse.
            SecurityUtils.securityPass("POST", "service/sendcode", paramsObj.toString(), false).done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
                @Override
                public void onDone(SecurityUtils.SecurityPassResult result) {
                    Message msg = mHandler.obtainMessage(MSG_CODE_SENT, result.body);
                    mHandler.sendMessage(msg);
                }
            }).fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    Message msg = mHandler.obtainMessage(MSG_CODE_FAILED);
                    mHandler.sendMessage(msg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("获取验证码失败");
        }

    }

    private void resetPassword() {
        showLoadingDialog();
        showLoadingDialog();
        UserToken.resetPassword(mEdtCellPhone.getText().toString(),mEdtIdCode.getText().toString(),mEdtPwd.getText().toString())
                .done(new DoneCallback<UserToken>() {
                    @Override
                    public void onDone(UserToken result) {
                        Message msg = mHandler.obtainMessage(MSG_RESET_SUCCESS, result);
                        mHandler.sendMessage(msg);
                    }
                }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                Message msg = mHandler.obtainMessage(MSG_RESET_FAILED, result);
                mHandler.sendMessage(msg);
            }
        }).always(new AlwaysCallback<UserToken, String>() {
            @Override
            public void onAlways(Promise.State state, UserToken resolved1, String rejected2) {
                // Dismisses the dialog whether the reset succeeded or failed. The handler also
                // dismisses it when its message arrives.
                ForgetPwdFragment.this.dismissWaitDialog();
            }
        });
    }

    /**
     * Acts only when the response code is 0. It Base64-decodes data.token, AES-decrypts the bytes
     * with the key carried in the result, reads them as UTF-8 JSON and stores access_token and
     * refresh_token. Parse and encoding errors are only printed.
     */
    private void saveTokenFromResult(SecurityUtils.SecurityPassResult result) {
        try {
            JSONObject resultObj = new JSONObject(result.body);
            int code = resultObj.getInt("code");
            if (code == 0) {
                String dataBase64Enc = resultObj.getJSONObject("data").getString("token");
                byte[] dataEnc = Base64.decode(dataBase64Enc, Base64.DEFAULT);
                byte[] tokenBytes = SecurityUtils.aesDecrypt(dataEnc, result.key);
                String tokenStr = new String(tokenBytes, "utf-8");
                JSONObject tokenJsonObj = new JSONObject(tokenStr);
                UserToken.saveTokens(tokenJsonObj.getString("access_token"), tokenJsonObj.getString("refresh_token"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: phone present, phone format, code present, password of at least 6
     * characters, then matching confirmation. The first failure shows its toast and clears both
     * password boxes; for example, a 5-character password fails the length check even when the
     * confirmation matches.
     */
    private boolean checkInput() {
        boolean result = false;
        if (StringUtils.isEmpty(mEdtCellPhone.getText())) {
            showToast("请输入手机号");
            clearPasswordFields();

        } else if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
            showToast("请输入正确的手机号");
            clearPasswordFields();
        } else if (StringUtils.isEmpty(this.mEdtIdCode.getText())) {
            showToast("请输入验证码");
            clearPasswordFields();
        } else if (StringUtils.isEmpty(this.mEdtPwd.getText()) || this.mEdtPwd.getText().length() < 6) {
            showToast("密码不能小于6个字符");
            clearPasswordFields();
        } else if (!this.mEdtPwd.getText().toString().equals(this.mEdtConfirmPwd.getText().toString())) {
            showToast("密码信息输入不一致！");
            clearPasswordFields();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 清除所有密码框
     */
    private void clearPasswordFields() {
        this.mEdtPwd.setText("");
        this.mEdtConfirmPwd.setText("");
    }

    /**
     * Cancels the timer so no further ticks touch the button after destruction. Setting it to null
     * makes the handler's timer branches skip cancel and onFinish.
     */
    public void onDestroy() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Each tick shows the whole seconds left, using integer division so 45,300 ms shows "45s", and
     * keeps the code button disabled and grey. onFinish restores its colors, label and enabled
     * state; the handler also calls onFinish directly when a code request fails.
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

}
