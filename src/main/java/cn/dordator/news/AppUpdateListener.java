package cn.dordator.news;

import android.content.Context;
import android.widget.Toast;

import b.b.a.a_2;
import b.b.b.b.b_2;

import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.common.Q;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AppUpdateListener
  implements UmengUpdateListener
{
  private static a_2.a_3 joinPointNewVersion = null;
  private static a_2.a_3 joinPointLatestVersion = null;
  private static a_2.a_3 joinPointTimeout = null;
  Context context;
  public static int updateState;

  static {
    initJoinPoints();
    updateState = 1;
  }

  // Join point descriptions of the tracked broadcast calls
  private static void initJoinPoints()
  {
    b_2 factory = new b_2("AppUpdateListener.java", AppUpdateListener.class);
    joinPointNewVersion = factory.a("method-call",
        factory.a("9", "sendBroadcast", "cn.dordator.news.common.Q",
        "android.content.Context:java.lang.String:java.lang.String", "context:action:query", "", "void"), 31);
    joinPointLatestVersion = factory.a("method-call",
        factory.a("9", "sendBroadcast", "cn.dordator.news.common.Q",
        "android.content.Context:java.lang.String:java.lang.String", "context:action:query", "", "void"), 36);
    joinPointTimeout = factory.a("method-call",
        factory.a("9", "sendBroadcast", "cn.dordator.news.common.Q",
        "android.content.Context:java.lang.String:java.lang.String", "context:action:query", "", "void"), 45);
  }
  
  public AppUpdateListener(Context context)
  {
    this.context = context;
  }
  
  public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
  {
    switch (updateStatus)
    {
    case 0: 
      a_2 jp = b_2.a(joinPointNewVersion, this, null, new Object[] { this.context, "app_version_check", "new=true" });
      TrackBroadCast tb = TrackBroadCast.getInstance();
      tb.onSend(joinPointNewVersion, jp);
      Q.sendBroadcast(this.context, "app_version_check", "new=true");
      
      AppContext.setProperty("app.conf.version.new", "1");
      com.umeng.update.UmengUpdateAgent.showUpdateDialog(this.context, updateInfo);
      break;
    case 1: 
      a_2 jp2 = b_2.a(joinPointLatestVersion, this, null, new Object[] { this.context, "app_version_check", "new=false" });
      TrackBroadCast tb2 = TrackBroadCast.getInstance();
      tb2.onSend(joinPointLatestVersion, jp2);
      Q.sendBroadcast(this.context, "app_version_check", "new=false");
      
      AppContext.setProperty("app.conf.version.new", "0");
      if (updateState != 1) {
        Toast.makeText(this.context, "已安装最新版", 0).show();
      }
      break;
    case 3: 
      a_2 jp3 = b_2.a(joinPointTimeout, this, null, new Object[] { this.context, "app_version_check", "new=false" });
      TrackBroadCast tb3 = TrackBroadCast.getInstance();
      tb3.onSend(joinPointTimeout, jp3);
      Q.sendBroadcast(this.context, "app_version_check", "new=false");
      
      AppContext.setProperty("app.conf.version.new", "0");
      if (updateState != 1) {
        Toast.makeText(this.context, "超时, 请稍后重试", 0).show();
      }
      break;
    }
    if (updateState == 3) {
      updateState = 1;
    }
  }
}
