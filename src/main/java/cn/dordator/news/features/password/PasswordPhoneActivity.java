/*
 * Resets a password with an SMS check code for the cached username. The get_code button validates
 * the phone number, asks password/mobile_checkcode to send a code and, on success, runs a
 * countdown that keeps the button disabled. The submit button validates the phone and passwords
 * and posts them with the code to password/phone, returning to login on success. countdownTask is
 * shared between the countdown and onDestroy.
 */
package cn.dordator.news.features.password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleEditor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordPhoneActivity extends BaseActivity {
    private GJSubtitleEditor phoneEditor;
    /**
     * Loaded from cache.username on the first onResume, which runs after onCreate and before any
     * click. Later resumes write it back, so the property keeps the value this screen started
     * with.
     */
    private String nickname;
    private ScheduledFuture<?> countdownTask;

    @Override
    protected void onResume() {
        super.onResume();
        if (nickname != null) {
            AppContext.setProperty("cache.username", nickname);
        } else {
            nickname = Utils.toStringSafe(AppContext.getProperty("cache.username"));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops ticks that would otherwise keep posting updates to the button of a
        // destroyed screen.
        if (countdownTask != null) {
            Q.cancel(countdownTask);
            countdownTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_password_phone);
        setTitle("手机找回");
        final GJSubtitleEditor checkCodeEditor = (GJSubtitleEditor) aq.id(R.id.checkcode).getView();
        phoneEditor = (GJSubtitleEditor) aq.id(R.id.phone).getView();

        final Button button = aq.id(R.id.get_code).getButton();
        aq.id(R.id.btn_submit).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validatePhone()) {
                    UIHelper.showToast(
                            getContext(),
                            phoneEditor.getEditText().getHint()
                                    .toString());
                    return;
                }
                GJSubtitleEditor password = (GJSubtitleEditor) aq
                        .id(R.id.txt_password).getView();
                GJSubtitleEditor password2 = (GJSubtitleEditor) aq
                        .id(R.id.txt_password_2).getView();
                String pw1 = password.getText();
                String pw2 = password2.getText();

                // Both fields need at least six characters, and a short entry in either shows the
                // first field's hint. Example: "12345" and "123456" fail here before the equality
                // check.
                if (pw1.length() < 6 || pw2.length() < 6) {
                    UIHelper.showToast(getContext(), ((GJSubtitleEditor) aq.id(R.id.txt_password).getView()).getEditText().getHint().toString());
                    return;
                }

                if (!pw1.equals(pw2)) {
                    UIHelper.showToast(getContext(), "两次密码输入不一致");
                    return;
                }

                Map<String, Object> params = new HashMap<>();
                params.put("nickname", nickname);
                params.put("phone", phoneEditor.getText());
                params.put("check_code", checkCodeEditor.getText());
                params.put("password", pw1);
                // The check code is sent as typed, without a local check. The reply goes to the
                // onHandleAjaxCallback declared inside this listener, because the listener is the
                // object passed as the handler.
                Q.ajax(
                        aq.progress(UIHelper.createProgressDialog(getContext(), "正在提交, 请稍后...")),
                        URLs.getApiUrl("password/phone"), params, this,
                        "onHandleAjaxCallback", null);
            }

            public void onHandleAjaxCallback(String url, final Result result) {
                if (!result.OK()) {
                    UIHelper.showToast(getContext(), result.getErrorMessage());
                } else {
                    UIHelper.showToast(getContext(), "密码修改成功, 请重新登录");
                    Intent intent = new Intent().setComponent(Q.getComponent(".features.profile.LoginActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getContext().startActivity(intent);
                }
            }
        });
        Q.createQuery(button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validatePhone()) {
                    return;
                }
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("mobile_phone", phoneEditor.getText());
                params.put("nickname", nickname);
                Q.ajax(aq, URLs.getApiUrl("password/mobile_checkcode"), params, this, "onHandleAjaxCallback", null);
                // Disabling the button blocks repeat code requests until the reply re-enables it
                // or the countdown finishes.
                button.setText("正在获取...");
                button.setEnabled(false);
            }

            private void onHandleAjaxCallback(String url, final Result result) {
                // The server's message is shown whether or not the request succeeded; error code 0
                // is treated as success.
                UIHelper.showToast(getContext(), result.getErrorMessage());
                if (result.getErrorCode() == 0) {
                    checkCodeEditor.getEditText().setText("");
                    checkCodeEditor.requestFocus();
                    // The remaining seconds are kept in the button's tag_1, so each tick reads and
                    // decrements the value on the button itself.
                    button.setTag(R.id.tag_1, 60);
                    countdownTask = Q.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (button != null) {
                                // View.post runs the label update on the UI thread, whichever
                                // thread the scheduled task runs on.
                                button.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int second = Utils.toIntSafe(button.getTag(R.id.tag_1));
                                        // Starting from 60, the ticks show 60 down to 1 seconds.
                                        // The tick that reads 0 restores the label, re-enables the
                                        // button and cancels countdownTask, then stores -1.
                                        if (second <= 0) {
                                            button.setText("获取验证码");
                                            button.setEnabled(true);
                                            Q.cancel(countdownTask);
                                        } else {
                                            button.setText(second + "秒后重新获取");
                                        }
                                        button.setTag(R.id.tag_1, second - 1);
                                    }
                                });
                            }
                        }
                    }, 100, 1000);
                } else {
                    button.setText("获取验证码");
                    button.setEnabled(true);
                }
            }
        });
    }

    /**
     * The trimmed text must be exactly 11 digits starting with 1. Ten or twelve digits, or any
     * letter, fail because the pattern is anchored at both ends. On failure it shows its own toast
     * and focuses the phone field.
     */
    private boolean validatePhone() {
        String pattern = "^1\\d{10}$";
        String phoneTxt = phoneEditor.getText().trim();
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(phoneTxt);
        if (!m.find()) {
            UIHelper.showToast(getContext(), "请输入正确的绑定手机号");
            phoneEditor.requestFocus();
            return false;
        }
        return true;
    }
}
