/*
 * Keeps per-user counters in a "stats" table of the "profile" database, one row per uid and name,
 * holding the current val, the baseline last and the pending growth addon. Every writer wraps its
 * SQL in a Runnable handed to submit, so the work runs when submit executes it rather than in the
 * caller, while getStats and sumAddon query directly. saveStats derives addon from the gap between
 * a new value and the stored baseline, and the increment, decrement and reset methods adjust addon
 * or the baseline directly. loadStats hands getStats' flattened map to a listener, and resetAddon,
 * resetValue and updateStats send the "profile_updated" broadcast when done.
 */
package cn.dordator.news.features.profile.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileManager extends AssetsDataManager {

	/**
	 * Passes the database name "profile" and schema version 1 to the base class; the null argument
	 * is forwarded as given.
	 */
	public ProfileManager(Context context) {
		super(context, "profile", null, 1);
	}

    /**
     * Nothing is written for a null map; otherwise each entry becomes one row, and every value
     * must be a Number (null is read as 0) or the cast throws ClassCastException.
     */
    public void saveStats(final Map<String, Object> stats, final int uid) {
        if (stats == null)
            return;
        this.submit(new Runnable() {
            @Override
            public void run() {
                // One compiled statement is reused for every key by rebinding all five parameters
                // per row, and "insert or replace" lets an existing row for the pair be
                // overwritten.
                SQLiteStatement sql = getWritableDatabase().compileStatement("insert or replace into stats " +
                        "  (uid, name, val, last, addon) values " +
                        "  (?, ?, ?, ?, ?) ");
                // The previous values are read once before any row is written, so each key is
                // compared with its state from before this call.
                Map<String, Number> map = getStats(uid);
                for (String key : stats.keySet()) {
                    String addon_key = key + "_addon";
                    String last_key = key + "_last";
                    Number nval = (Number) stats.get(key);
                    int val = nval == null ? 0 : nval.intValue();
                    nval = map.get(key);
                    int old_val = nval == null ? 0 : nval.intValue();
                    nval = map.get(addon_key);
                    int old_addon = nval == null ? 0 : nval.intValue();
                    nval = map.get(last_key);
                    int old_last = nval == null ? 0 : nval.intValue();
                    // while an addon is pending, growth is counted from the last stored value
                    if (old_addon > 0) {
                        old_val = old_last;
                    }
                    // Example: stored val 5, last 5, addon 0 and new value 8 give addon 3 and last
                    // 5; a later value 10 then measures from last 5 because addon is 3, giving
                    // addon 5 rather than 2.
                    int addon = val - old_val;
                    // A value below the baseline yields no negative addon; it is clamped to 0.
                    if (addon < 0) {
                        addon = 0;
                    }
                    // A key seen for the first time gets addon 0, and since old_val stayed 0 its
                    // baseline last is written as 0.
                    if (!map.containsKey(key)) {
                        addon = 0;
                    }
                    sql.bindLong(1, uid);
                    sql.bindString(2, key);
                    sql.bindLong(3, val);
                    sql.bindLong(4, old_val);
                    sql.bindLong(5, addon);
                    sql.execute();
                }
                sql.clearBindings();
                sql.close();
            }
        });
    }

    /**
     * Returns an open cursor over all columns of the matching row; the caller must close it, as
     * the addon methods and setValue do.
     */
    final Cursor queryStat(long uid, String name) {
        Cursor cur = this.getReadableDatabase().rawQuery(
                "select * from stats where uid = ? and name = ?",
                new String[] {
                        "" + uid, name
                });
        return cur;
    }

    /**
     * Adds one to the stored addon, or inserts a new row with addon 1 when none exists, leaving
     * that row's other columns to their table defaults.
     */
    public void incrementAddon(final long uid, final String name) {
        this.submit(new Runnable() {
            @Override
            public void run() {
                Cursor cur = queryStat(uid, name);
                SQLiteDatabase db = getWritableDatabase();
                SQLiteStatement sql;
                if (cur.moveToFirst()) {
                    sql = db.compileStatement("update stats set addon = ? where uid = ? and name = ?");
                    long addon = cur.getLong(cur.getColumnIndex("addon"));
                    addon += 1;
                    sql.bindLong(1, addon);
                    sql.bindLong(2, uid);
                    sql.bindString(3, name);
                } else {
                    sql = db.compileStatement("insert into stats (uid, name, addon) values(?, ?, ?)");
                    sql.bindLong(1, uid);
                    sql.bindString(2, name);
                    sql.bindLong(3, 1);
                }
                sql.execute();
                sql.close();
                cur.close();
            }
        });
    }

    /**
     * Mirrors incrementAddon but never goes below 0: addon 3 becomes 2, addon 0 stays 0, and a
     * missing row is created with addon 0.
     */
    public void decrementAddon(final long uid, final String name) {
        this.submit(new Runnable() {
            @Override
            public void run() {
                Cursor cur = queryStat(uid, name);
                SQLiteDatabase db = getWritableDatabase();
                SQLiteStatement sql;
                if (cur.moveToFirst()) {
                    sql = db.compileStatement("update stats set addon = ? where uid = ? and name = ?");
                    long addon = cur.getLong(cur.getColumnIndex("addon"));
                    if (addon > 0) {
                        addon -= 1;
                    }
                    sql.bindLong(1, addon <= 0 ? 0 : addon);
                    sql.bindLong(2, uid);
                    sql.bindString(3, name);
                } else {
                    sql = db.compileStatement("insert into stats (uid, name, addon) values(?, ?, ?)");
                    sql.bindLong(1, uid);
                    sql.bindString(2, name);
                    sql.bindLong(3, 0);
                }
                sql.execute();
                sql.close();
                cur.close();
            }
        });
    }

    /**
     * Marks the stat as read: the addon is cleared and the baseline moves up to the current value,
     * so later growth is counted from here. The parameter order here is (name, uid), the reverse of
     * the neighbouring methods.
     */
    public void resetAddon(final String name, final int uid) {
        this.submit(new Runnable() {
            @Override
            public void run() {
                // The uid is concatenated into the SQL while name is bound; addon is cleared
                // before last takes val, and the broadcast is sent only after both updates.
                String ddl = "update stats set addon = 0 where name=? and uid=" + uid;
                executeSql(ddl, new String[] {
                        name,
                }, null);
                ddl = "update stats set last = val where name=? and uid=" + uid;
                executeSql(ddl, new String[] {
                        name,
                }, null);
                Q.sendBroadcast(AppContext.instance, "profile_updated");
            }
        });
	}

    /**
     * Sets val to 0 while leaving last and addon as they are, then broadcasts "profile_updated".
     */
    public void resetValue(final String name, final int uid) {
        this.submit(new Runnable() {
            @Override
            public void run() {
                String ddl = "update stats set val = 0 where name=? and uid=" + uid;
                executeSql(ddl, new String[] {
                        name,
                }, null);
                Q.sendBroadcast(AppContext.instance, "profile_updated");
            }
        });
    }

    /**
     * The change in val is added to addon and can be negative. Example: old 4, value 7 adds 3, and
     * value 2 subtracts 2. If no row exists, nothing is written.
     */
    public void setValue(final int uid, final String name, final int value) {
        this.submit(new Runnable() {
            @Override
            public void run() {
                Cursor cur = queryStat(uid, name);
                if (!cur.moveToFirst()) {
                    cur.close();
                } else {
                    int old_val = cur.getInt(cur.getColumnIndex("val"));
                    cur.close();
                    // The new value and the difference are concatenated as integers, using the val
                    // read just before in the same Runnable; unlike the reset methods, no
                    // broadcast follows.
                    String ddl = "update stats set val = " + value + ", addon = addon + " + (value - old_val) + " where name=? and uid=" + uid;
                    executeSql(ddl, new String[] {
                        name,
                    }, null);
                }
            }
        });
    }

    /**
     * Overwrites val, last and addon of the named stat row of the uid.
     */
    public void updateStats(final int uid, final String name, final int val, final int last, final int addon) {
		this.submit(new Runnable() {
			@Override
			public void run() {
				// All four values go through bound parameters, the numbers turned into strings by
				// Utils.toStringSafe; when no row matches, nothing changes.
				String ddl = "update stats set val = ?, last = ?, addon = ? where name=? and uid=" + uid;
				executeSql(ddl, new String[] {
					Utils.toStringSafe(val), Utils.toStringSafe(last), Utils.toStringSafe(addon), name,
				}, null);
				Q.sendBroadcast(AppContext.instance, "profile_updated");
			}
		});
    }

	/**
	 * Builds the stats map inside the submitted task, then hands a Runnable to Q.post that passes
	 * the map to listener.onResult.
	 */
	public void loadStats(final int uid, final OnQueryDone listener) {
		this.submit(new Runnable() {
			@Override
			public void run() {
				Map<String, Number> data = getStats(uid);
				Q.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(data);
					}
				});
			}
		});
	}

	/**
	 * Flattens the user's rows into one map: a row named "x" with val 4, last 2, addon 2 gives "x"
	 * = 4, "x_last" = 2 and "x_addon" = 2. A uid without rows gives an empty map. saveStats and
	 * getAddon read this key scheme.
	 */
	public Map<String, Number> getStats(int uid) {
        String sql = "select name, val, last, addon from stats where uid=" + uid;
        List<Map<String, Object>> list = queryForList(sql, null, new Class<?>[] {
            String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE,
        }, null);
        Map<String, Number> map = new HashMap<String, Number>();
        for (Map<String, Object> s : list) {
            String name = (String) s.get("name");
            map.put(name, (Number) s.get("val"));
            map.put(name + "_last", (Number) s.get("last"));
            map.put(name + "_addon", (Number) s.get("addon"));
        }
        return map;
    }

    /**
     * Sums addon over the given names for the uid; each name is wrapped in single quotes and
     * joined, so {"a", "b"} becomes 'a','b' once substring(1) drops the leading comma. An empty
     * array returns 0 without querying.
     */
    public int sumAddon(int uid, String[] names) {
        int ret = 0;
        StringBuilder sb = new StringBuilder();
        for (String s : names) {
            sb.append(',');
            sb.append('\'').append(s).append('\'');
        }
        if (sb.length() > 0) {
            String sql = "select sum(addon) total from stats where uid = " + uid + " and name in (" + sb.substring(1) + ")";
            Map<String, Object> map = queryForMap(sql, null, new Class<?>[] {
                Integer.TYPE,
            }, null);
            // 0 is kept when the query returns no map or an empty one.
            if (map != null && map.size() != 0) {
                ret = Q.getValue(map, "total", Number.class).intValue();
            }
        }
        return ret;
    }

    /**
     * A null stats map gives 0; otherwise the entry passes through Q.cast, and a null result also
     * gives 0.
     */
    public static int getValue(Map<String, Object> stats, String name) {
        int val = 0;
        if (stats != null) {
            Number nval = (Number) Q.cast(stats.get(name));
            return nval == null ? 0 : nval.intValue();
        }
        return val;
    }

    /**
     * Reads the "_addon" entry of the getStats key scheme, so name "x" reads "x_addon".
     */
    public static int getAddon(Map<String, Object> stats, String name) {
        return getValue(stats, name + "_addon");
    }
}
