package cn.dordator.news.features.profile.support;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.Q;

class ProfileManager$5 implements Runnable {
  int uid;
  String name;
  ProfileManager manager;
  @Override
  public void run() {
    // Moves the baseline up to the current value, so later growth is counted from here.
    String ddl = "update stats set last = val where name=? and uid=" + uid;
    manager.executeSql(ddl, new String[] {
        name,
    }, null);
    Q.sendBroadcast(AppContext.instance, "profile_updated");
  }
}
