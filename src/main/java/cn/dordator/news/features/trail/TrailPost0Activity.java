package cn.dordator.news.features.trail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.dordator.news.R;
import cn.dordator.news.common.CommonHelper;
import cn.dordator.news.ui.base.BaseActivity;

import com.androidquery.a_2;

public class TrailPost0Activity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getCustomActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setContentLayout(R.layout.activity_trailpost0);
		setTitle("我要发布");
		// A copy of the launching intent, so its extras are carried on to TrailPostActivity with
		// "clazz" added.
		final Intent intent = new Intent(getIntent());
		((a_2) aq.a(R.id.post_trail)).a(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launches through a VIEW action go through the page router instead of the copied
				// intent.
				if (Intent.ACTION_VIEW.equals(intent.getAction()))
					CommonHelper.openPage(getContext(), "trail_post",
							"clazz=trail");
				else {
					intent.putExtra("clazz", "trail");
					CommonHelper.launchActivity(TrailPost0Activity.this, intent,
							".features.trail.TrailPostActivity");
				}
				// Closed after choosing, so back does not return to this chooser.
				finish();
			}
		});
		((a_2) aq.a(R.id.post_subject)).a(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Intent.ACTION_VIEW.equals(intent.getAction()))
					CommonHelper.openPage(getContext(), "trail_post",
							"clazz=subject");
				else {
					intent.putExtra("clazz",
							"subject");
					CommonHelper.launchActivity(TrailPost0Activity.this, intent,
							".features.trail.TrailPostActivity");
				}
				finish();
			}
		});
		((a_2) aq.a(R.id.post_ask)).a(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonHelper.openPage(getContext(), "ask_post", "");
				finish();
			}
		});
	}
}
