/*
 * Chooses between email and phone password recovery for the username cached in cache.username.
 * onCreate starts a password/get_by_nickname lookup without a progress dialog, and its reply,
 * handled by onHandleAjaxCallback, fills bindInfo. The phone option checks bindInfo through
 * tryPhoneRecovery. If the lookup has not answered yet, the option repeats it with a progress
 * dialog, and because phoneRequested is set the callback carries the choice on.
 */
package cn.dordator.news.features.password;

import android.os.Bundle;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class PasswordListActivity extends BaseActivity {

    private Map<String, String> params;

    private com.androidquery.callback.AjaxCallback ajaxCallback;
    private Map<String, Object> bindInfo;
    private boolean phoneRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_password_list);
        setTitle("找回密码");
        aq.id(R.id.password_email).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Q.openPage(getContext(), "password_email", null);
            }
        });
        aq.id(R.id.password_phone).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneRequested = true;
                // A null bindInfo means no reply has arrived yet, so the pending lookup is aborted
                // and sent again with a visible progress dialog.
                if (bindInfo == null) {
                    if (ajaxCallback != null)
                        ajaxCallback.abort();
                    Q.ajax(
                            aq.progress(UIHelper.createProgressDialog(getContext(), "正在加载, 请稍后...")),
                            URLs.getApiUrl("password/get_by_nickname"), params,
                            PasswordListActivity.this, "onHandleAjaxCallback", null);
                } else {
                    tryPhoneRecovery();
                }
            }
        });
        // Clicks can only arrive after onCreate returns, so the phone listener registered above
        // finds params already filled.
        params = new HashMap<String, String>();
        params.put("nickname",
                Utils.toStringSafe(AppContext.getProperty("cache.username")));
        ajaxCallback = Q.ajax(aq,
                URLs.getApiUrl("password/get_by_nickname"), params, this,
                "onHandleAjaxCallback", null);
    }

    private void tryPhoneRecovery() {
        // A missing or false is_bind_mobile flag counts as not bound. That includes the empty map
        // left by a failed lookup.
        if (bindInfo != null && Utils.toBooleanSafe(bindInfo.get("is_bind_mobile"))) {
            Q.openPage(getContext(), "password_phone", null);
        } else {
            UIHelper.showToast(getContext(), "您没有绑定手机, 无法使用该功能找回密码");
        }
    }

    public void onHandleAjaxCallback(String url, final Result result) {
        if (!result.OK()) {
            // A failed lookup is stored as an empty map rather than null. Later phone clicks then
            // go straight to tryPhoneRecovery and get the no-phone toast without another request.
            bindInfo = new HashMap<String, Object>();
            if (phoneRequested)
                UIHelper.showToast(getContext(), "您没有绑定手机, 无法使用该功能找回密码");
        } else {
            bindInfo = result.getData_oMap();
            if (phoneRequested)
                tryPhoneRecovery();
        }
    }
}
