/*
 * Asks the user to confirm the username whose password is being recovered, prefilled from
 * cache.username when it holds a non-empty value. On submit, a non-empty name is written back to
 * cache.username before the password_list page opens, because that page reads the property to look
 * up the account.
 */
package cn.dordator.news.features.password;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleEditor;

public class PasswordNicknameActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_password_nickname);
        setTitle("确认昵称");
        final GJSubtitleEditor editor = (GJSubtitleEditor) aq.id(R.id.nickname).getView();
        String name = (String) AppContext.getProperty("cache.username");
        if (!TextUtils.isEmpty(name))
        {
            editor.getEditText().setText(name);
        }
        aq.id(R.id.btn_submit).clicked(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String nickName = editor.getEditText().getText().toString();
                // An empty field shows the field's own hint as the toast and stays on this page.
                if (TextUtils.isEmpty(nickName))
                {
                    UIHelper.showToast(getContext(), editor.getEditText().getHint().toString());
                } else
                {
                    AppContext.setProperty("cache.username", nickName);
                    Q.openPage(getContext(), "password_list", null);
                }
            }
        });
    }
}
