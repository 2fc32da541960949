/*
 * Sends a password-recovery request by email. The submit button posts the typed address with the
 * cached username to the password/email API, and onHandleAjaxCallback handles the reply. On
 * success it reveals the get_success panel, whose email_link returns to the login screen and, when
 * the server supplied a mail_uri, also opens that link. onResume writes the nickname used for the
 * last request back into cache.username and hides the panel again.
 */
package cn.dordator.news.features.password;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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

public class PasswordEmailActivity extends BaseActivity {
    /**
     * Read from cache.username at submit time rather than in onCreate, so a name changed by
     * another screen before submitting is the one sent.
     */
    private String nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_password_email);
        setTitle("邮箱找回");
        final GJSubtitleEditor editor = (GJSubtitleEditor) aq.id(R.id.email).getView();
        aq.id(R.id.btn_submit).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editor.getEditText().getText().toString();
                // An empty address shows the field's own hint as the error toast; no other format
                // check is done before sending.
                if (TextUtils.isEmpty(email)) {
                    UIHelper.showToast(getContext(),
                            editor.getEditText().getHint().toString());
                } else {
                    Map<String, Object> params = new HashMap<String, Object>();
                    nickname = Utils.toStringSafe(AppContext.getProperty("cache.username"));
                    params.put("nickname", nickname);
                    params.put("email", email);
                    // aq.progress attaches the dialog so it shows while the request runs. The
                    // reply is delivered to onHandleAjaxCallback by the name given here, so
                    // renaming that method needs this string changed too.
                    Q.ajax(
                            aq.progress(UIHelper.createProgressDialog(getContext(), "正在提交, 请稍后...")),
                            URLs.getApiUrl("password/email"), params, PasswordEmailActivity.this,
                            "onHandleAjaxCallback", null);
                }
            }
        });
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if(nickname != null)
        {
            AppContext.setProperty("cache.username",nickname);
        }
        aq.id(R.id.get_success).gone();
    }

    public void onHandleAjaxCallback(String url, final Result result) {
        if (!result.OK()) {
            UIHelper.showToast(getContext(), result.getErrorMessage());
        } else {
            //隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(aq.id(R.id.email).getView().getWindowToken(), 0);
            aq.id(R.id.get_success).visible();
            aq.id(R.id.email_link).clicked(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent().setComponent(Q.getComponent(".features.profile.LoginActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getContext().startActivity(intent);
                    // Login is started first and the mail link second, so the mail viewer opens on
                    // top of login; a reply without mail_uri only returns to login.
                    String mailUri = (String) result.getData_Map().get("mail_uri");
                    if (mailUri != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(mailUri));
                        startActivity(i);
                    }
                }
            });

        }
    }
}
