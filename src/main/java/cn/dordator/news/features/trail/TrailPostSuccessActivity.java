package cn.dordator.news.features.trail;

import android.os.Bundle;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.ui.base.BaseActivity;

import com.androidquery.a_2;

public class TrailPostSuccessActivity extends BaseActivity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("发布成功");
    getCustomActionBar().setCustomLayout(R.layout.v_actionbar_normal);
    setContentLayout(R.layout.activity_trailpost_success);
    ((a_2) aq.a(R.id.btn_submit)).a(this, "onHandleSubmitClicked");
  }

  /**
   * Submitting only closes this confirmation screen; nothing is sent from here.
   */
  public void onHandleSubmitClicked(View v){
    finish();
  }
  
}
