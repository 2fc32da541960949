package cn.dordator.news.features.profile;

import android.os.Bundle;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.CommonHelper;
import cn.dordator.news.ui.base.BaseActivity;

/**
 * Shows the bound number. Submit always opens ChangeBindActivity to rebind.
 */
public class PhoneBindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setContentLayout(R.layout.activity_phonebind);
        setTitle("手机绑定");
        // This is the number from the intent. onResume then overwrites it with the stored
        // user_mobile, so a number changed in ChangeBindActivity shows on return.
        hasExtra(getStringExtra2());
        aq.a(R.id.submit).a(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonHelper.openActivity(getActivity(), "cn.dordator.news.features.profile.ChangeBindActivity");
            }
        });
    }

    private void hasExtra(String phone) {
        aq.a(R.id.phone_desc).a(
                (CharSequence) ("您绑定的手机号码为" + phone));
    }

    @Override
    protected void onResume() {
        super.onResume();
        hasExtra(AppContext.getProperty("app.data.user_mobile"));
    }
}
