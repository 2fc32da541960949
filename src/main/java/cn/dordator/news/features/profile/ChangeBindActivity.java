/*
 * Lets the user bind a mobile number in two steps: request an SMS check code for the typed number,
 * then submit the number with that code. Each step is an anonymous click listener whose server
 * reply comes back to a callback named as a string in the Q.ajax call, so each callback name must
 * match its method. A successful code request starts a once-a-second countdown that locks the
 * get-code button. Its remaining seconds live in the button's tag, and its task is kept in a field
 * so onDestroy can cancel it.
 */
package cn.dordator.news.features.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleEditor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeBindActivity extends BaseActivity {
    // Join points of the callbacks declared in the anonymous listeners below
    private static JoinPoint.StaticPart bindSuccessJoinPoint;
    private static JoinPoint.StaticPart checkCodeJoinPoint;

    private GJSubtitleEditor phoneEditor;
    private GJSubtitleEditor checkCodeEditor;
    private Button getCodeButton;
    /**
     * Null until the first successful code request. It is shared by the countdown tick, which
     * cancels itself at zero, and by onDestroy.
     */
    private ScheduledFuture<?> countdownTask;

    static {
        initJoinPoints();
    }

    /**
     * Runs once from the static initializer. Each static part describes one listener callback's
     * signature and is reused on every call to build that call's runtime join point for
     * TrackUIEvent.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("ChangeBindActivity.java", ChangeBindActivity.class);
        bindSuccessJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleAPISuccess", "cn.dordator.news.features.profile.ChangeBindActivity$1", "java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"), 70);
        checkCodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "onHandleAjaxCallback", "cn.dordator.news.features.profile.ChangeBindActivity$2", "java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"), 93);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_changebind);
        setTitle("手机绑定");
        aq.id(android.R.id.icon1).gone();
        checkCodeEditor = (GJSubtitleEditor) aq.id(R.id.checkcode).getView();
        phoneEditor = (GJSubtitleEditor) aq.id(R.id.phone).getView();
        getCodeButton = aq.id(R.id.get_code).getButton();
        final String userMobile = AppContext.getProperty("app.data.user_mobile");
        // A mobile number already stored under app.data.user_mobile hides the phone_desc view.
        if (!TextUtils.isEmpty(userMobile)) {
            aq.id(R.id.phone_desc).gone();
        }
        aq.id(R.id.submit).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEditor.getText();
                String checkCode = checkCodeEditor.getText();
                // An empty phone is reported before an empty code, and the bind request is sent
                // only when both are non-empty.
                if (TextUtils.isEmpty(phone)) {
                    UIHelper.showToast(getContext(), "请输入手机号码");
                } else if (TextUtils.isEmpty(checkCode)) {
                    UIHelper.showToast(getContext(), "请输入验证码");
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobile_phone", phone);
                    params.put("check_code", checkCode);
                    Q.ajax(Q.createQuery(getContext()).progress(UIHelper.createProgressDialog(getContext(), "正在提示信息, 请稍侯...")), URLs.getApiUrl("inner/bindMobile"), params, this, "onHandleAPISuccess", null);
                }
            }

            public void onHandleAPISuccess(String url, Result ret) {
                JoinPoint joinPoint = Factory.makeJP(bindSuccessJoinPoint, this, this, url, ret);
                TrackUIEvent.aspectOf().onHandle(bindSuccessJoinPoint, joinPoint);
                // Error code 0 means the bind worked. The number is saved under the same key
                // onCreate checks, and the activity closes; any other code just shows the server
                // message.
                if (ret.getErrorCode() == 0) {
                    UIHelper.showToast(getContext(), "手机绑定成功!");
                    AppContext.setProperty("app.data.user_mobile", phoneEditor.getText());
                    ChangeBindActivity.this.finish();
                } else {
                    UIHelper.showToast(getContext(), ret.getErrorMessage());
                }
            }
        });
        //获取验证码
        Q.createQuery(getCodeButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validatePhone shows its own toast and moves focus on failure, so nothing else is
                // needed here.
                if (validatePhone()) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobile_phone", phoneEditor.getText().trim());
                    Q.ajax(aq, URLs.getApiUrl("inner/getMobileCheckCode"), params, this, "onHandleAjaxCallback", null);
                    // Disabling the button at once stops repeated taps from sending duplicate
                    // requests. It is re-enabled in the failure branch or when the countdown
                    // reaches zero.
                    getCodeButton.setText("正在获取...");
                    getCodeButton.setEnabled(false);
                }
            }

            private void onHandleAjaxCallback(String url, Result ret) {
                JoinPoint joinPoint = Factory.makeJP(checkCodeJoinPoint, this, this, url, ret);
                TrackUIEvent.aspectOf().onHandle(checkCodeJoinPoint, joinPoint);
                // The server message is shown for both success and failure.
                UIHelper.showToast(getContext(), ret.getErrorMessage());
                if (0 == ret.getErrorCode()) {
                    checkCodeEditor.getEditText().setText("");
                    checkCodeEditor.requestFocus();
                    // The countdown starts at 60 and is kept in the button's tag_1. The first
                    // tick, after 100 ms, shows 60 and stores 59. Tick 61, about 60.1 s in, reads
                    // 0, restores the button and cancels the task.
                    getCodeButton.setTag(R.id.tag_1, 60);
                    countdownTask = Q.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (getCodeButton != null) {
                                // View.post runs the text and tag changes on the button's UI
                                // thread, whatever thread the scheduled tick runs on.
                                getCodeButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int countDown = Utils.toIntSafe(getCodeButton.getTag(R.id.tag_1));
                                        if (countDown <= 0) {
                                            getCodeButton.setText("获取验证码");
                                            getCodeButton.setEnabled(true);
                                            Q.cancel(countdownTask);
                                        } else {
                                            getCodeButton.setText(countDown + "秒后重新获取");
                                        }
                                        // The decrement runs on every tick, including the final
                                        // one that reads 0.
                                        getCodeButton.setTag(R.id.tag_1, --countDown);
                                    }
                                });
                            }
                        }
                    }, 100L, 1000L);
                } else {
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops further ticks from touching the button after the activity is
        // destroyed.
        if (countdownTask != null) {
            Q.cancel(countdownTask);
        }
        super.onDestroy();
    }

    private boolean validatePhone() {
        boolean isPhoneVaild = true;
        // The trimmed text must be exactly 11 digits starting with 1. For example, 13800138000
        // passes, while 23800138000 or a 10-digit number fails.
        Pattern pattern = Pattern.compile("^1\\d{10}$");
        Matcher matcher = pattern.matcher(phoneEditor.getText().trim());
        if (!matcher.find()) {
            UIHelper.showToast(getContext(), "请输出正确的手机号码");
            phoneEditor.requestFocus();
            isPhoneVaild = false;
        }
        return isPhoneVaild;
    }
}
