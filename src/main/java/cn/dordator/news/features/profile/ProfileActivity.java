/*
 * Edits the user's profile. Nickname and email are display only, while real name and address are
 * editable. The phone field is read-only and opens a bind flow. Submit posts the non-empty trimmed
 * fields to the profile API. On success, the callback stores the values locally, refreshes app
 * state, checks the fields required by the caller's "fields" extra, and finishes with RESULT_OK
 * unless a required one is still empty. Both submit and callback are reported to TrackUIEvent
 * first.
 */
package cn.dordator.news.features.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.AppException;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleEditor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends BaseActivity {

    private GJSubtitleEditor nameEditor;
    private GJSubtitleEditor phoneEditor;
    private GJSubtitleEditor addressEditor;

    /**
     * When set by the "quietly" extra, only the success toast is suppressed; error toasts and
     * required-field prompts still show.
     */
    private boolean quiet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);

        setActionBarContentView(R.layout.activity_profile);

        setTitle("资料设置");

        quiet = getBooleanExtra("quietly");
        String prompt = getStringExtraOrEmpty("prompt");
        if (!TextUtils.isEmpty(prompt)) {
            aq.id(R.id.prompt).text(
                    (CharSequence) ("提示: " + prompt));
        }
        nameEditor = (GJSubtitleEditor) aq.id(R.id.name).getView();
        phoneEditor = (GJSubtitleEditor) aq.id(R.id.phone).getView();
        addressEditor = (GJSubtitleEditor) aq.id(R.id.address).getView();

        aq.id(R.id.nickname).text(AppContext.getProperty("app.data._user_nickname"));
        aq.id(R.id.email).text(AppContext.getProperty("app.data._user_email"));
        fillEditor(nameEditor, AppContext.getProperty("app.data.user_realname"));
        fillEditor(addressEditor, AppContext.getProperty("app.data.user_address"));
        // Made read-only here, and its value is filled in onResume, so the number stays current
        // after returning from a bind screen.
        setupReadOnlyEditor(phoneEditor);
        aq.id(R.id.submit).clicked(this, "onHandleSubmitClicked");
    }

    @Override
    protected void onResume() {
        super.onResume();
        fillEditor(phoneEditor, AppContext.getProperty("app.data.user_mobile"));
    }

    private void setupReadOnlyEditor(GJSubtitleEditor editor) {
        editor.setCanDelete(false);
        editor.getEditText().setCursorVisible(false);// 设置输入框中的光标不可见
        // A null key listener blocks typing; focus or click routes to openPhoneBind instead.
        editor.getEditText().setKeyListener(null);
        editor.getEditText().setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            openPhoneBind();
                        }
                    }
                });
        editor.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhoneBind();
            }
        });
    }

    private void openPhoneBind() {
        // No number opens the change-binding screen directly. Otherwise, the bind screen opens and
        // receives the current number under the String class name as key.
        if (TextUtils.isEmpty(phoneEditor.getText())) {
            Q.startActivity(getContext(), new Intent(), "cn.dordator.news.features.profile.ChangeBindActivity");
        } else {
            Intent intent = new Intent().setComponent(Q.getComponent("cn.dordator.news.features.profile.PhoneBindActivity"));
            intent.putExtra(String.class.getName(), phoneEditor.getText());
            getContext().startActivity(intent);
        }
    }

    private static JoinPoint.StaticPart submitJoinPoint;

    private static void initJoinPoints() {
        Factory factory = new Factory("ProfileActivity.java",
                ProfileActivity.class);
        submitJoinPoint = factory.makeSJP("method-execution", factory
                        .makeMethodSig("1", "onHandleSubmitClicked", "cn.dordator.news.features.profile.ProfileActivity", "", "",
                                "", "void"), 100);
        apiCallbackJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "onHandleAPICallback", "cn.dordator.news.features.profile.ProfileActivity",
                "java.lang.String:cn.dordator.news.bean.Result", "url:ret", "",
                "void"), (128));
    }

    static {
        initJoinPoints();
    }

    public void onHandleSubmitClicked() {
        // 统计点击事件
        JoinPoint joinPoint = Factory.makeJP(submitJoinPoint, this, this);
        TrackUIEvent.aspectOf().onHandle(submitJoinPoint, joinPoint);
        Map<String, Object> form = new HashMap<String, Object>();

        // The user id is always sent, but each editable field is included only when non-empty,
        // trimmed.
        form.put("id", AppContext.getProperty("app.data.user_uid"));
        if (!TextUtils.isEmpty(nameEditor.getText())) {
            form.put("realname", nameEditor.getText().trim());
        }
        if (!TextUtils.isEmpty(phoneEditor.getText())) {
            form.put("mobile_phone", phoneEditor.getText().trim());
        }
        if (!TextUtils.isEmpty(addressEditor.getText())) {
            form.put("address", addressEditor.getText().trim());
        }

        // The progress dialog is shown while the request runs, and the result arrives in
        // onHandleAPICallback by method name.
        Q.ajax(Q.createQuery(this).progress(UIHelper.createProgressDialog(this, "正在提交, 请稍后...")),
                URLs.getApiUrl("inner/userProfile"), form, this,
                "onHandleAPICallback", null);
    }

    /**
     * Maps a property key to its display label, used in the "please fill in" toast. Any unlisted
     * key throws AppException.
     */
    public static String hasExtra(String key) throws AppException {
        String value = "";
        if ("app.data.user_realname".equals(key)) {
            value = "真实姓名";
        } else if ("app.data.user_mobile".equals(key)) {
            value = "手机号";
        } else if ("app.data.user_address".equals(key)) {
            value = "联系地址";
        } else if ("app.data.user_sex".equals(key)) {
            value = "性别";
        } else {
            throw new AppException("field not defined: " + key);
        }
        return value;
    }

    private static JoinPoint.StaticPart apiCallbackJoinPoint;

    public void onHandleAPICallback(String url, Result ret) {
        // 统计回调事件
        JoinPoint joinPoint = Factory.makeJP(apiCallbackJoinPoint, this, this, url, ret);
        TrackUIEvent.aspectOf().onHandle(apiCallbackJoinPoint, joinPoint);
        // A failed result only toasts its message and keeps the screen open for another try.
        if (!ret.OK()) {
            ret.toast(this);
        } else {
            if (!quiet) {
                UIHelper.showToast(this, "资料修改成功");
            }

            // 修改本地信息
            AppContext.setProperty("app.data.user_realname",
                    nameEditor.getText().trim());
            // All three values are stored trimmed even when empty, though empty ones were left out
            // of the submitted form.
            AppContext.setProperty("app.data.user_mobile",
                    phoneEditor.getText().trim());
            AppContext.setProperty("app.data.user_address",
                    addressEditor.getText().trim());
            AppContext.refresh(Q.createQuery(AppContext.context), null);
            // 检查必填字段

            ArrayList<String> requiredFields = getStringArrayListExtra("fields");
            // Required fields are checked against the stored properties just written. The first
            // empty one shows a toast and returns, so the screen neither sets a result nor
            // finishes.
            if (requiredFields.size() > 0) {
                try {
                    for (String field : requiredFields) {
                        if (TextUtils.isEmpty(AppContext.getProperty(field))) {
                            String text = ProfileActivity.hasExtra(field);
                            UIHelper.showToast(ProfileActivity.this, ("请填写" + text));
                            return;
                        }
                    }
                } catch (AppException e) {
                    // An unlisted required key ends the check here and falls through to RESULT_OK
                    // and finish.
                    e.printStackTrace();
                }
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    private void fillEditor(GJSubtitleEditor editor, String text) {
        // Empty or null text is skipped, so an existing value in the editor stays.
        if (!TextUtils.isEmpty(text)) {
            editor.setText(text);
        }
    }
}
