/*
 * Account-cancellation screen that checks the user's phone by SMS before deleting the account. On
 * setup it locks the phone field and asks the server for the bound number. Filling that field
 * triggers a captcha image load. Requesting a code sends the phone and captcha and starts a
 * 60-second countdown that locks the button. Submitting asks for confirmation and then calls
 * cancelAccount. Promise callbacks post messages to a Handler, which parses each response, shows
 * toasts, resets the countdown when sending fails, and on success sets the activity result and
 * leaves.
 */
package cn.dordator.news.feature.user;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.common.CommonHttpCallBack;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.task.UpdateUserProfileTask;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.dialog.IOSAlertDialog;
import cn.dordator.news.utils.BtnTextWatcher;
import cn.dordator.news.utils.SecurityUtils;
import cn.dordator.news.utils.ToastUtils;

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

public class CancelAccountFragment extends LsBaseFragment {

    public static final String KEY_USERNAME = "USERNAME";
    public static final String KEY_USERPWD = "USERPWD";
    public static final String KEY_USERJSON = "USERJSON";
    /**
     * The countdown runs for 60 000 ms and ticks every 1000 ms, as created in initData.
     */
    private static final int COUNTDOWN_MILLIS = 60 * 1000;
    /**
     * MSG_SEND_CODE_OK only means the request completed; the server's code inside the body still
     * decides success or failure.
     */
    private static final int MSG_SEND_CODE_OK = 0x1001;
    private static final int MSG_SEND_CODE_FAIL = 0x1002;
    private static final int MSG_UNREGISTER_OK = 0x1003;
    private static final int MSG_UNREGISTER_FAIL = 0x1004;

    @BindView(id = R.id.edt_cell_phone)
    private EditText mEdtCellPhone;
    @BindView(id = R.id.edt_id_code)
    private EditText mEdtIdCode;
    @BindView(id = R.id.edt_graphic_code)//图形验证码
    private EditText mEdtGraphicCode;
    @BindView(id = R.id.iv_graphic_code, click = true)
    private ImageView mIvGraphicCode;
    @BindView(click = true, id = R.id.fb_get_id_code)
    FancyButton mFbGetIdCode;
    @BindView(click = true, id = R.id.fb_submit)
    FancyButton mFbSubmit;//提交按钮
    @BindView(id = R.id.tv_tip)
    private TextView mTvTip;
    @BindView(id = R.id.ll_id_code)
    LinearLayout llIdCode;

    private CountDownTimer countDownTimer;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment, so the UI work in these branches runs there and not on the promise callback
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The wait dialog is dismissed for every message, including the send-code ones that
            // never showed one.
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_SEND_CODE_OK:
                    try {
                        CommonHttpPostResponse rsp = Parser.parseResponse(msg.obj.toString());
                        int errorNo = rsp.getCode();
                        // Any nonzero server code counts as a rejection. cancel() does not call
                        // onFinish, so it is called by hand to re-enable the button and restore
                        // its look at once.
                        if (errorNo != 0) {
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                        }
                        // Besides the reset, code 900 fetches a fresh captcha image.
                        if (errorNo == 900) {//检验图片验证码
                            loadCaptcha();
                        }
                        // The data field is shown on both success and error, so it is expected to
                        // hold a user-facing message.
                        showToast(rsp.getData().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that cannot be parsed is sent back through this handler as a send
                        // failure, so the countdown reset and the generic failure toast still
                        // happen, on a later message.
                        handler.sendMessage(handler.obtainMessage(MSG_SEND_CODE_FAIL));
                    }
                    break;
                case MSG_SEND_CODE_FAIL:
                    countDownTimer.cancel();
                    countDownTimer.onFinish();
                    showToast("获取验证码失败！请稍候重试");
                    break;
                case MSG_UNREGISTER_OK:
                    // The profile update task is started so local user data reflects the
                    // cancellation.
                    new UpdateUserProfileTask().start();
                    showToast("账号注销成功");
                    // The result is set before goBack() so the caller receives it.
                    activity.setResult(UserCenterFragment.RESULT_CODE_ACCOUNT_CANCELLED);
                    goBack();
                    break;
                case MSG_UNREGISTER_FAIL:
                    try {
                        CommonHttpPostResponse rsp = Parser.parseResponse(msg.obj.toString());
                        showToast(rsp.getData().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // Runs after every branch, including unknown message codes.
            super.handleMessage(msg);
        }
    };

    @Override
    protected void initWidget(View viewContent) {
        super.initWidget(viewContent);
        // The tip stays empty until fetchPhone succeeds.
        mTvTip.setText("");
        // The user cannot edit the field, so the only text that reaches the watcher is what
        // fetchPhone sets.
        mEdtCellPhone.setEnabled(false);
        mEdtCellPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String phone = s.toString();
                // Only a well-formed number triggers a load. The current time in the query string
                // makes each URL distinct.
                if (StringUtils.isPhone(phone)) {
                    String url = String.format("%s%s/checkcode2.php?phone=%s&time=%s", "https://", "app.example", phone, "" + System.currentTimeMillis());
                    ImageLoaderUtil.displayImage(url, mIvGraphicCode);
                }
            }
        });

        // An anonymous ArrayList subclass lists the three inputs that BtnTextWatcher ties to the
        // submit button.
        new BtnTextWatcher(new ArrayList<EditText>() {{
            add(mEdtCellPhone);
            add(mEdtGraphicCode);
            add(mEdtIdCode);
        }}, mFbSubmit);

        fetchPhone();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_phone;
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            // Tapping the captcha image loads a new one.
            case R.id.iv_graphic_code:
                loadCaptcha();
                break;
            case R.id.fb_get_id_code:
                //获取手机验证码
                if (!StringUtils.isPhone(mEdtCellPhone.getText().toString())) {
                    ToastUtils.showToastThrottled(activity, "请输入正确的手机号");
                    return;
                }

                if (StringUtils.isEmpty(mEdtGraphicCode.getText().toString())) {
                    ToastUtils.showToastThrottled(activity, "请输入图形验证码");
                    return;
                }
                sendIdCode();
                break;
            case R.id.fb_submit:
                //注销按钮
                if (validateInputs()) {
                    IOSAlertDialog.createTwoButtonDialogWithTitle(activity, "确认要注销账号吗？", "点击确认注销，您的所有信息都将被删除，再次登录会创建一个新的账号？", "取消", null, "确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitCancel();
                        }
                    });

                }
                break;
        }
    }

    /**
     * Does the same as the text watcher. With an empty or invalid phone, for example before
     * fetchPhone returns, nothing is loaded.
     */
    private void loadCaptcha() {
        final String phone = mEdtCellPhone.getText().toString();
        if (StringUtils.isPhone(phone)) {
            //短信图形验证码
            String url = String.format("%s%s/checkcode2.php?phone=%s&time=%s", "https://", "app.example", phone, "" + System.currentTimeMillis());
            ImageLoaderUtil.displayImage(url, mIvGraphicCode);
        }

    }

    @Override
    protected void initData() {
        // The timer must exist before any code request or handler branch uses it.
        countDownTimer = new GetIdCodeCountDownTimer(COUNTDOWN_MILLIS, 1000);
        super.initData();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops pending ticks from touching the button after the view is gone.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    private void fetchPhone() {
        requestGet("service/fetch_phone", null, true, new CommonHttpCallBack() {
            @Override
            public void onPreStart() {
                showLoadingDialog();
                super.onPreStart();
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                dismissWaitDialog();
                try {
                    CommonHttpPostResponse rsp = Parser.parseResponse(t);
                    // On code 0 the data holds the bound number. It fills the tip and the field,
                    // and setting the field fires the watcher, which loads the captcha.
                    if (rsp.getCode() == 0) {
                        mTvTip.setText(String.format("为了您的账号安全，请验证手机号\n验证码将发送到%s", rsp.getData().toString()));
                        mEdtCellPhone.setText(rsp.getData().toString());
                    } else {
                        showToast(rsp.getData().toString());
                    }
                } catch (JSONException e) {
                    showToast("获取手机号失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // Network failure shows the library's message. The phone and tip stay empty.
                dismissWaitDialog();
                showToast(strMsg);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    private boolean validateInputs() {
        // Order matters for feedback: an empty phone gets its own message before the format check.
        if (StringUtils.isEmpty(mEdtCellPhone.getText())) {
            showToast("请输入手机号");
            return false;
        }
        if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
            showToast("请输入正确的手机号");
            return false;
        }
        if (StringUtils.isEmpty(mEdtIdCode.getText())) {
            showToast("请输入验证码");
            return false;
        }
        return true;
    }

    private void sendIdCode() {
        // The timer starts before the request, so the button is locked while it is in flight. A
        // failure resets it through the handler.
        countDownTimer.start();
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("mobile", mEdtCellPhone.getText().toString());
            requestParams.put("type", "logout");
            requestParams.put("imgcode", mEdtGraphicCode.getText().toString());
            // The JSON body with mobile, type and imgcode goes to the sendcode endpoint by POST.
            SecurityUtils.securityPass("POST", "service/sendcode", requestParams.toString(), false)
                    .done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
                        @Override
                        public void onDone(SecurityUtils.SecurityPassResult result) {
                            // The handler calls toString() on this, so result.body must not be
                            // null.
                            Message msg = handler.obtainMessage(MSG_SEND_CODE_OK, result.body);
                            handler.sendMessage(msg);
                        }
                    }).fail(new FailCallback<String>() {
                @Override
                public void onFail(String s) {
                    // The fail message carries no obj, and the FAIL branch does not read one.
                    Message msg = handler.obtainMessage(MSG_SEND_CODE_FAIL);
                    handler.sendMessage(msg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("获取验证码失败");
        }
    }

    private void submitCancel() {
        showLoadingDialog();
        // Sends the phone and the SMS code. Each outcome is posted to the handler, and the always
        // callback dismisses the loading dialog whichever way the promise ends.
        UserToken.cancelAccount(mEdtCellPhone.getText().toString(), mEdtIdCode.getText().toString()).done(new DoneCallback<String>() {
            @Override
            public void onDone(String result) {
                Message msg = handler.obtainMessage(MSG_UNREGISTER_OK, result);
                handler.sendMessage(msg);
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String s) {
                // The rejection string is handed to the handler, which parses it as a response
                // body. If parsing fails, it is only logged and no toast appears.
                Message msg = handler.obtainMessage(MSG_UNREGISTER_FAIL, s);
                handler.sendMessage(msg);
            }
        }).always(new AlwaysCallback<String, String>() {
            @Override
            public void onAlways(Promise.State state, String resolved,
                          String rejected) {
                dismissWaitDialog();
            }
        });
    }

    /**
     * A non-static inner class, so it can reach the fragment's button.
     */
    private class GetIdCodeCountDownTimer extends CountDownTimer {

        public GetIdCodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Integer division truncates, so 45 300 ms left shows as "45s". Every tick re-applies
            // the disabled state and grey colours.
            mFbGetIdCode.setText(l / 1000 + "s");
            mFbGetIdCode.setEnabled(false);
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
        }

        @Override
        public void onFinish() {
            // Restores colours, label and enabled state. The handler also calls this by hand after
            // cancel().
            mFbGetIdCode.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_bg));
            mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
            mFbGetIdCode.setText(AppContext.getInstance().getResources().getString(R.string.register_get_id_code));
            mFbGetIdCode.setEnabled(true);
        }
    }
}
