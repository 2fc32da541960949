/*
 * Binds a phone number to the account given by the intent data. The get-code button starts a
 * countdown and posts a sendcode request, and the submit button checks the input before calling
 * UserToken.bindPhoneLogin with the stored user name, password and JSON plus the entered phone and
 * code. The network callbacks never touch the views themselves; they post a message to
 * messageHandler, which parses the reply, shows toasts, resets the countdown on failure and
 * finishes with a result code on success. idCodeTimer is created in initData and is used by
 * clicks, the handler and onDestroyView, so initData must run before any of them.
 */
package cn.dordator.news.feature.user.userhomepage;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.task.UpdateUserProfileTask;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.support.IntentDataDescribe;
import cn.dordator.news.ui.base.support.ParamType;
import cn.dordator.news.utils.SecurityUtils;

import mehdi.sakout.fancybuttons.FancyButton;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

public class BindPhoneFragment extends LsBaseFragment {
    /**
     * The countdown lasts 60000 ms and ticks once a second, so the button label counts down in
     * whole seconds.
     */
    private static final int COUNTDOWN_MILLIS = 60 * 1000;
    public static final String USERNAME_KEY = "USERNAME";
    public static final String USERPWD_KEY = "USERPWD";
    public static final String USERJSON_KEY = "USERJSON";
    /**
     * These three values are filled from the launching intent under the keys above and are passed
     * unchanged to bindPhoneLogin.
     */
    @IntentDataDescribe(paramName = USERNAME_KEY, paramType = ParamType.STRING)
    private String userName;
    @IntentDataDescribe(paramName = USERPWD_KEY, paramType = ParamType.STRING)
    private String userPwd;
    @IntentDataDescribe(paramName = USERJSON_KEY, paramType = ParamType.STRING)
    private String userJson;
    /**
     * The message codes only need to differ from one another; messageHandler switches on them, and
     * a message with any other code just dismisses the wait dialog.
     */
    private static final int MSG_GET_CODE_OK = 0x1001;
    private static final int MSG_GET_CODE_FAILED = 0x1002;
    private static final int MSG_BIND_OK = 0x1003;
    private static final int MSG_BIND_FAILED = 0x1004;

    @BindView(id = R.id.ll_id_code)
    LinearLayout llIdCode;

    @BindView(id = R.id.edt_cell_phone)
    private EditText mEdtCellPhone;

    @BindView(id = R.id.edt_id_code)
    private EditText mEdtIdCode;

    @BindView(id = R.id.fb_get_id_code, click = true)
    FancyButton mFbGetIdCode;

    @BindView(id = R.id.fb_submit, click = true)
    FancyButton mFbSubmit;

    private CountDownTimer idCodeTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_phone;
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.fb_get_id_code:
                requestIdCode();
                break;
            case R.id.fb_submit:
                // A bind request is sent only when validateInput passes, so an incomplete form
                // never reaches the server.
                if (validateInput())
                    submitBind();
                break;
        }
    }

    @Override
    protected void initData() {
        // The timer must exist before super.initData and before any click, because requestIdCode,
        // messageHandler and onDestroyView all use it without a null check.
        idCodeTimer = new GetIdCodeCountDownTimer(COUNTDOWN_MILLIS, 1000);
        super.initData();
    }

    @Override
    public void onDestroyView() {
        idCodeTimer.cancel();
        super.onDestroyView();
    }

    /**
     * The checks run in order (empty phone, phone format, empty code), and the first failure shows
     * its toast and returns false. The code is only checked for being non-empty, not for its
     * format.
     */
    private boolean validateInput() {
        boolean ret = false;
        if (StringUtils.isEmpty(mEdtCellPhone.getText())) {
            showToast("请输入手机号");
        } else if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
            showToast("请输入正确的手机号");
        } else if (StringUtils.isEmpty(mEdtIdCode.getText())) {
            showToast("请输入验证码");
        } else {
            ret = true;
        }
        return ret;
    }

    private class GetIdCodeCountDownTimer extends CountDownTimer {

        public GetIdCodeCountDownTimer(long millisInFuture,
                                       long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The label is millisUntilFinished divided by 1000, so 45300 ms remaining shows "45s".
            // Each tick also disables the button and greys it out, so a second request can't start
            // during the countdown.
            mFbGetIdCode.setText(millisUntilFinished / 1000 + "s");
            mFbGetIdCode.setEnabled(false);
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
        }

        @Override
        public void onFinish() {
            // onFinish puts back the normal colours, the original label and the enabled state.
            // messageHandler also calls it directly after cancel() to reset the button early when
            // a request fails.
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_bg));
            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
            mFbGetIdCode.setText(AppContext.getInstance().getResources().getString(R.string.register_get_id_code));
            mFbGetIdCode.setEnabled(true);
        }
    }

    private void requestIdCode() {
        // The countdown starts before the request is built, so the button is locked even if the
        // request fails. Each failure path in messageHandler cancels the timer and resets the
        // button.
        idCodeTimer.start();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mobile", mEdtCellPhone.getText().toString());
            // The request sends the entered mobile number with type "register".
            jsonObject.put("type", "register");
            SecurityUtils
                    .securityPass("POST", "service/sendcode", jsonObject.toString(), false).done(
                    new DoneCallback<SecurityUtils.SecurityPassResult>() {
                        @Override
                        public void onDone(
                                SecurityUtils.SecurityPassResult result) {
                            // The raw response body travels as msg.obj, and parsing happens in
                            // messageHandler rather than in the callback.
                            Message msg = messageHandler.obtainMessage(
                                    MSG_GET_CODE_OK, result.body);
                            messageHandler.sendMessage(msg);
                        }
                    }).fail(new FailCallback<String>() {
                @Override
                public void onFail(String result) {
                    Message msg = messageHandler
                            .obtainMessage(MSG_GET_CODE_FAILED);
                    messageHandler.sendMessage(msg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("获取验证码失败");
        }
    }

    /**
     * The handler is built when the field is initialised and is tied to the Looper of the creating
     * thread, so every UI change from the network callbacks runs there. Each message first
     * dismisses any wait dialog.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_GET_CODE_OK:
                    try {
                        CommonHttpPostResponse result = Parser
                                .parseResponse(msg.obj.toString());
                        // A non-zero code means the server refused to send a code, so the
                        // countdown is cut short and the user can retry at once. The server's data
                        // text is shown as a toast in both cases.
                        if (result.getCode() != 0) {
                            idCodeTimer.cancel();
                            idCodeTimer.onFinish();
                        }
                        showToast(result.getData().toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // An unparsable reply is sent back through the handler as
                        // MSG_GET_CODE_FAILED, so it gets the same timer reset and toast as a
                        // network failure.
                        messageHandler.sendMessage(messageHandler
                                .obtainMessage(MSG_GET_CODE_FAILED));
                    }
                    break;
                case MSG_GET_CODE_FAILED:
                    idCodeTimer.cancel();
                    idCodeTimer.onFinish();
                    showToast("获取验证码失败！请稍候重试");
                    break;
                case MSG_BIND_OK:
                    // The profile is refreshed and loginResultCode is set before goBack(), so
                    // the caller sees the result.
                    new UpdateUserProfileTask().start();
                    showToast("绑定手机成功");
                    activity.setResult(UserCenterFragment.loginResultCode);
                    goBack();
                    break;
                case MSG_BIND_FAILED:
                    // The failure string from bindPhoneLogin is parsed as a server response so its
                    // data text can be shown. If it can't be parsed, only the stack trace is
                    // printed and the user sees no message.
                    try {
                        CommonHttpPostResponse result = Parser
                                .parseResponse(msg.obj.toString());
                        showToast(result.getData().toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private void submitBind() {
        // The loading dialog is dismissed by the always callback and again by messageHandler, so
        // it closes on both success and failure.
        showLoadingDialog();
        UserToken.bindPhoneLogin(userName, userPwd, userJson, mEdtCellPhone.getText().toString(), mEdtIdCode.getText().toString())
                .done(new DoneCallback<UserToken>() {
            @Override
            public void onDone(UserToken result) {
                Message msg = messageHandler.obtainMessage(MSG_BIND_OK, result);
                messageHandler.sendMessage(msg);
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                Message msg = messageHandler.obtainMessage(MSG_BIND_FAILED, result);
                messageHandler.sendMessage(msg);
            }
        }).always(new AlwaysCallback<UserToken, String>() {
            @Override
            public void onAlways(Promise.State state, UserToken resolved, String rejected) {
                dismissWaitDialog();
            }
        });
    }
}
