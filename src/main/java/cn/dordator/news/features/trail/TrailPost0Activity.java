/*
 * Offers three posting choices. For trail and subject, an ACTION_VIEW launch opens the trail_post
 * page with a clazz parameter. Any other launch forwards a copy of its intent with a clazz extra
 * to TrailPostActivity. Ask always opens ask_post, and every choice closes this screen.
 */
package cn.dordator.news.features.trail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.ui.base.BaseActivity;

public class TrailPost0Activity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_trailpost0);
		setTitle("我要发布");
		// A copy is taken so the clazz extra never changes the activity's own intent.
		final Intent intent = new Intent(getIntent());
		aq.id(R.id.post_trail).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Intent.ACTION_VIEW.equals(intent.getAction()))
					Q.openPage(getContext(), "trail_post",
							"clazz=trail");
				else {
					intent.putExtra("clazz", "trail");
					Q.startActivity(TrailPost0Activity.this, intent,
							".features.trail.TrailPostActivity");
				}
				finish();
			}
		});
		aq.id(R.id.post_subject).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Intent.ACTION_VIEW.equals(intent.getAction()))
					Q.openPage(getContext(), "trail_post",
							"clazz=subject");
				else {
					intent.putExtra("clazz",
							"subject");
					Q.startActivity(TrailPost0Activity.this, intent,
							".features.trail.TrailPostActivity");
				}
				finish();
			}
		});
		aq.id(R.id.post_ask).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.openPage(getContext(), "ask_post", "");
				finish();
			}
		});
	}
}
