/*
 * Handles username/password login and links to the register and password-recovery pages. Every
 * public handler first builds a join point from its static part and passes it to TrackUIEvent
 * before doing its own work. Submit stores the username, attaches basic-auth credentials to an
 * AQuery with a progress dialog, and hands it to AppContext.login together with this activity.
 * onHandleLoginSuccess checks the returned uid, then stores the password, broadcasts login_success
 * (reported first to TrackBroadCast), sets RESULT_OK and finishes. The username can be prefilled
 * from the launch URI or from the cache.username property.
 */
package cn.dordator.news.features.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleEditor;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.Map;

public class LoginActivity extends BaseActivity {
    GJSubtitleEditor usernameEditor;
    GJSubtitleEditor passwordEditor;
    private boolean quietLogin; //是否安静登陆，不会提示登陆成功
    /**
     * Each handler below has one static part, built once in initJoinPoints and reused for every
     * call.
     */
    private static JoinPoint.StaticPart getPasswordJoinPoint;

    private static JoinPoint.StaticPart registerJoinPoint;

    private static JoinPoint.StaticPart submitJoinPoint;

    private static JoinPoint.StaticPart sendBroadcastJoinPoint;

    private static JoinPoint.StaticPart loginSuccessJoinPoint;

    private static JoinPoint.StaticPart loginFailureJoinPoint;

    private static JoinPoint.StaticPart qqLoginJoinPoint;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("LoginActivity.java", LoginActivity.class);
        getPasswordJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleGetPasswordClicked", "cn.dordator.news.features.profile.LoginActivity", "", "", "", "void"), 84);
        registerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleRegisterClicked", "cn.dordator.news.features.profile.LoginActivity", "", "", "", "void"), 92);
        submitJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleSubmitClicked", "cn.dordator.news.features.profile.LoginActivity", "", "", "", "void"), 96);
        // Unlike the others, this part is a method-call kind. It describes the static
        // Q.sendBroadcast call made in onHandleLoginSuccess, not a handler of this class.
        sendBroadcastJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.news.common.Q", "android.content.Context:java.lang.String", "context:action", "", "void"), 125);
        loginSuccessJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleLoginSuccess", "cn.dordator.news.features.profile.LoginActivity", "java.util.Map", "profile", "", "void"), 121);
        loginFailureJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleLoginFailure", "cn.dordator.news.features.profile.LoginActivity", "java.lang.String", "error", "", "void"), 135);
        qqLoginJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleQQLoginClicked", "cn.dordator.news.features.profile.LoginActivity", "android.view.View", "v", "", "void"), 141);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.activity_login);
        setTitle("用户登录");
        quietLogin = getBooleanExtra("quietly");
        Uri dataUri = getIntent().getData();
        // With no data URI the username is the empty string, which the delayed runnable treats as
        // no prefill.
        final String username = dataUri != null ? dataUri.getQueryParameter("username") : "";
        ((ScrollView) getContentView().getChildAt(0)).setVerticalFadingEdgeEnabled(false);
        aq.id(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
        usernameEditor = (GJSubtitleEditor) aq.id(R.id.username).getView();
        passwordEditor = (GJSubtitleEditor) aq.id(R.id.password).getView();
        // After 50 ms, focus goes to the username field if there is no prefill. Otherwise the
        // field is filled and focus moves to the password. The soft keyboard is shown in both
        // cases.
        usernameEditor.getEditText().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(username)) {
                    usernameEditor.requestInputFocus();
                } else {
                    usernameEditor.setText(username);
                    passwordEditor.requestInputFocus();
                }
                UIHelper.showSoftInput(LoginActivity.this);
            }
        }, 50L);
        // The QQ button is hidden but still wired to its handler.
        aq.id(R.id.login_qq).gone().clicked(this, "onHandleQQLoginClicked");
        aq.id(R.id.register).clicked(this, "onHandleRegisterClicked");
        aq.id(R.id.get_password).clicked(this, "onHandleGetPasswordClicked");
    }

    @Override
    protected void onResume() {
        super.onResume();
        String username = AppContext.getProperty("cache.username");
        // The cached name is used only when the field is empty, so it never overwrites a URI
        // prefill or typed text.
        if (!TextUtils.isEmpty(username) && TextUtils.isEmpty(usernameEditor.getText())) {
            usernameEditor.setText(username);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onHandleGetPasswordClicked() {
        JoinPoint joinPoint = Factory.makeJP(getPasswordJoinPoint, this, this);
        TrackUIEvent.aspectOf().onHandle(getPasswordJoinPoint, joinPoint);
        String username = usernameEditor.getText();
        if (!TextUtils.isEmpty(username)) {
            // The typed name goes under cache.username, the key onResume reads back when the user
            // returns from the password page.
            AppContext.setProperty("cache.username", username);
        }
        Q.openPage(this, "password_nickname", null);
    }

    public void onHandleRegisterClicked() {
        JoinPoint joinPoint = Factory.makeJP(registerJoinPoint, this, this);
        TrackUIEvent.aspectOf().onHandle(registerJoinPoint, joinPoint);
        // The current username is passed as a query string, e.g. "username=abc", even when the
        // field is empty.
        Q.openPage(LoginActivity.this, "register", "username=" + usernameEditor.getText());
    }

    public void onHandleSubmitClicked() {
        JoinPoint joinPoint = Factory.makeJP(submitJoinPoint, this, this);
        TrackUIEvent.aspectOf().onHandle(submitJoinPoint, joinPoint);
        String username = usernameEditor.getText().trim();
        String password = passwordEditor.getText().trim();

        // Inputs are trimmed first, so whitespace-only input counts as empty. The username is
        // checked before the password.
        if (TextUtils.isEmpty(username)) {
            UIHelper.showToast(LoginActivity.this, "请输入用户名");
            usernameEditor.requestInputFocus();
        } else if (TextUtils.isEmpty(password)) {
            UIHelper.showToast(LoginActivity.this, "请输入密码");
            passwordEditor.requestInputFocus();
        } else {
            // The username is stored under both keys before the request is sent, whatever its
            // outcome.
            AppContext.setProperty("app.data.user_username", username);
            AppContext.setProperty("cache.username", username);
            AQuery ajax = Q.createQuery(LoginActivity.this);
            ajax.progress(UIHelper.createProgressDialog(LoginActivity.this, "正在登录, 请稍后..."));
            // The credentials travel on the AQuery as a BasicHandle, and AppContext.login receives
            // the query along with this activity.
            ajax.auth(new BasicHandle(username, password));
            AppContext.login(ajax, this);
        }
    }

    public void onHandleLoginSuccess(Map map) {
        JoinPoint joinPoint = Factory.makeJP(loginSuccessJoinPoint, this, this, map);
        TrackUIEvent.aspectOf().onHandle(loginSuccessJoinPoint, joinPoint);
        int userId = Q.getValue(map, "uid", Number.class).intValue();
        // A uid of 0 is treated as failed verification: a toast is shown and the activity stays
        // open.
        if (0 == userId) {
            UIHelper.showToast(LoginActivity.this, "验证失败");
            return;
        }
        // The password is stored only after a non-zero uid is returned.
        AppContext.setProperty("app.data.user_password", passwordEditor.getText().trim());
        JoinPoint broadcastJoinPoint = Factory.makeJP(sendBroadcastJoinPoint, this, null, this, "login_success");
        TrackBroadCast.aspectOf().onSend(sendBroadcastJoinPoint, broadcastJoinPoint);
        Q.sendBroadcast(LoginActivity.this, "login_success");
        // When the caller passed the quietly extra as true, the success toast is skipped.
        if (!quietLogin) {
            UIHelper.showToast(LoginActivity.this, "登录成功!");
        }
        // RESULT_OK tells a caller that started this activity for a result that login succeeded.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void onHandleLoginFailure(String errorMSG) {
        JoinPoint joinPoint = Factory.makeJP(loginFailureJoinPoint, this, this, errorMSG);
        TrackUIEvent.aspectOf().onHandle(loginFailureJoinPoint, joinPoint);
        // The error text is shown unchanged.
        UIHelper.showToast(LoginActivity.this, errorMSG);
    }

    public void onHandleQQLoginClicked(View view) {
        JoinPoint joinPoint = Factory.makeJP(qqLoginJoinPoint, this, this, view);
        TrackUIEvent.aspectOf().onHandle(qqLoginJoinPoint, joinPoint);
    }
}
