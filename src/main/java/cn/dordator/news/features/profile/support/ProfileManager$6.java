package cn.dordator.news.features.profile.support;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.Q;

class ProfileManager$6 implements Runnable {
    int uid;
    String name;
    ProfileManager manager;
    @Override
    public void run() {
        // Only val is cleared. last and addon stay as they are.
        String ddl = "update stats set val = 0 where name=? and uid=" + uid;
        manager.executeSql(ddl, new String[] {
                name,
        }, null);
        Q.sendBroadcast(AppContext.instance, "profile_updated");
    }
}
