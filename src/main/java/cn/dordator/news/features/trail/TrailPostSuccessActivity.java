/*
 * Confirms that a post was published; its single button closes the activity.
 */
package cn.dordator.news.features.trail;

import android.os.Bundle;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.ui.base.BaseActivity;

public class TrailPostSuccessActivity extends BaseActivity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("发布成功");
    getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
    setActionBarContentView(R.layout.activity_trailpost_success);
    // The handler is bound by name, so this string must match onHandleSubmitClicked.
    aq.id(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
  }

  public void onHandleSubmitClicked(View v){
    finish();
  }
  
}
