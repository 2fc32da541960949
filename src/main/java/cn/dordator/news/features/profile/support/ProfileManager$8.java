package cn.dordator.news.features.profile.support;

import android.database.Cursor;

class ProfileManager$8 implements Runnable {
    int uid;
    String name;
    int value;
    ProfileManager manager;
    @Override
    public void run() {
        Cursor cur = manager.queryStat(uid, name);
        // If no row exists, nothing is written.
        if(!cur.moveToFirst()) {
            cur.close();
        } else {
            int old_val = cur.getInt(cur.getColumnIndex("val"));
            cur.close();
            // The change in val is added to addon and can be negative. Example: old 4, value 7
            // adds 3, and value 2 subtracts 2.
            String ddl = "update stats set val = " + value + ", addon = addon + " + (value - old_val) + " where name=? and uid=" + uid;
            manager.executeSql(ddl, new String[] {
                name,
            }, null);
        }
    }
}
