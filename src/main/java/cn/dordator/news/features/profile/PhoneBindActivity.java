/*
 * Shows the bound phone number and opens the change-binding screen from the submit button. On
 * create, the text comes from the intent extra; on every resume, it comes from the stored mobile
 * property.
 */
package cn.dordator.news.features.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.ui.base.BaseActivity;

public class PhoneBindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_phonebind);
        setTitle("手机绑定");
        hasExtra(getStringExtraOrFinishDefault());
        aq.id(R.id.submit).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Q.startActivity(getActivity(), new Intent(), "cn.dordator.news.features.profile.ChangeBindActivity");
            }
        });
    }

    private void hasExtra(String phone) {
        // Only updates the description text; the number is appended as given, so an empty value
        // leaves the sentence without a number.
        aq.id(R.id.phone_desc).text(
                (CharSequence) ("您绑定的手机号码为" + phone));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored mobile number on every resume, overwriting the text set from the
        // extra in onCreate.
        hasExtra(AppContext.getProperty("app.data.user_mobile"));
    }
}
