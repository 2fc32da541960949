/*
 * Handles Umeng update-check results for statuses 0, 1 and 3. For each, it builds an AspectJ join
 * point for the matching Q.sendBroadcast call and passes it to TrackBroadCast.onSend before
 * sending "app_version_check" with new=true or new=false. It then records "app.conf.version.new"
 * and shows the update dialog or a toast. The static updateState gates the toasts: at 1 they stay
 * silent, and a value of 3 is reset to 1 after one result.
 */
package cn.dordator.news;

import android.content.Context;
import android.widget.Toast;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.common.Q;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AppUpdateListener
  implements UmengUpdateListener
{
  /**
   * The static parts are created once in the static block and reused for every callback.
   */
  private static JoinPoint.StaticPart joinPointNewVersion = null;
  private static JoinPoint.StaticPart joinPointLatestVersion = null;
  private static JoinPoint.StaticPart joinPointTimeout = null;
  Context context;
  public static int updateState;

  static {
    initJoinPoints();
    // 1 is the silent default, so checks run in the background show no toasts.
    updateState = 1;
  }

  // Join point descriptions of the tracked broadcast calls
  private static void initJoinPoints()
  {
    Factory factory = new Factory("AppUpdateListener.java", AppUpdateListener.class);
    joinPointNewVersion = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.news.common.Q",
        "android.content.Context:java.lang.String:java.lang.String", "context:action:query", "", "void"), 31);
    joinPointLatestVersion = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.news.common.Q",
        "android.content.Context:java.lang.String:java.lang.String", "context:action:query", "", "void"), 36);
    joinPointTimeout = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.news.common.Q",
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
      // The join point is built by hand with the same arguments as the sendBroadcast call below,
      // so TrackBroadCast sees the broadcast before it is sent.
      JoinPoint jp = Factory.makeJP(joinPointNewVersion, this, null, new Object[] { this.context, "app_version_check", "new=true" });
      TrackBroadCast tb = TrackBroadCast.aspectOf();
      tb.onSend(joinPointNewVersion, jp);
      Q.sendBroadcast(this.context, "app_version_check", "new=true");
      
      // "1" marks that a newer version exists; AppStart writes "0" on each launch.
      AppContext.setProperty("app.conf.version.new", "1");
      com.umeng.update.UmengUpdateAgent.showUpdateDialog(this.context, updateInfo);
      break;
    case 1: 
      JoinPoint jp2 = Factory.makeJP(joinPointLatestVersion, this, null, new Object[] { this.context, "app_version_check", "new=false" });
      TrackBroadCast tb2 = TrackBroadCast.aspectOf();
      tb2.onSend(joinPointLatestVersion, jp2);
      Q.sendBroadcast(this.context, "app_version_check", "new=false");
      
      AppContext.setProperty("app.conf.version.new", "0");
      // The toast appears only when updateState was set to something other than 1.
      if (updateState != 1) {
        Toast.makeText(this.context, "已安装最新版", Toast.LENGTH_SHORT).show();
      }
      break;
    case 3: 
      JoinPoint jp3 = Factory.makeJP(joinPointTimeout, this, null, new Object[] { this.context, "app_version_check", "new=false" });
      TrackBroadCast tb3 = TrackBroadCast.aspectOf();
      tb3.onSend(joinPointTimeout, jp3);
      Q.sendBroadcast(this.context, "app_version_check", "new=false");
      
      AppContext.setProperty("app.conf.version.new", "0");
      if (updateState != 1) {
        Toast.makeText(this.context, "超时, 请稍后重试", Toast.LENGTH_SHORT).show();
      }
      break;
    }
    // State 3 lasts for one result only; other values besides 1 stay in place. Statuses other than
    // 0, 1 and 3 send no broadcast but still reach this reset.
    if (updateState == 3) {
      updateState = 1;
    }
  }
}
