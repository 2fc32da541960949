/*
 * Entry screen offering two ways to register; each button starts the email or the phone register
 * activity by class name and passes along this screen's intent.
 */
package cn.dordator.news.features.register;

import android.os.Bundle;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.ui.base.BaseActivity;

/**
 * BaseRegisterActivity.onHandleLoginSuccess checks for this class on top of the stack and finishes
 * it after a successful login.
 */
public class RegisterListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_register_list);
		setTitle("用户注册");

		aq.id(R.id.register_email).clicked(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Q.startActivity(
								getContext(),
								getIntent(),
								"cn.dordator.news.features.register.EmailRegisterActivity");
					}
				});

		aq.id(R.id.register_phone).clicked(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Q.startActivity(
								getContext(),
								getIntent(),
								"cn.dordator.news.features.register.PhoneRegisterActivity");
					}
				});

	}
}
