/*
 * Keeps a local record in the att table of which trails a user has attended, and sends single new
 * attendances to the server. saveTrailAttendance and removeTrailAttendance queue their SQL through
 * submit and return at once. queryAttendedTrailIds reads on the caller's thread, while queryAsync
 * runs the same read through submit and delivers the set on the UI thread. Rows are keyed by uid
 * and trail_id, and rows stored with uid 0 are counted for whatever uid is queried.
 */
package cn.dordator.news.features.trail.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrailManager extends AssetsDataManager {
    public TrailManager(Context context) {
        super(context, "trail", null, 1);
    }

    /**
     * 保存签到事件。<code>data</code>，如果是一个<code>Map</code>，则其内容应包含trail签到事件的所有字段：
     * <br>
     * <ul>
     * <li>"id"：trail id</li>
     * <li>"time"：trail时间</li>
     * </ul>
     * <p>
     * 如果是一个<code>List</code>，则含义是本地签到事件全量同步
     */
    public void saveTrailAttendance(final Object data, final int uid, final OnQueryDone callback) {
        // Only the single-map case is reported to the server, and only its id is sent; a List is
        // written locally and never reported.
        if (data instanceof Map) {
            // fire and forget
            Map<String, String> trail = new HashMap<String, String>();
            trail.put("id", "" + Q.getValue((Map) data, "id", Number.class).intValue());
            Q.ajax(Q.createQuery(AppContext.context), URLs.getApiUrl("trail/att_add"), trail,
                    null, null, null);
        }

        // The local write happens later on the submit queue, so the row may not exist yet when
        // this method returns; the callback is the only completion signal.
        submit(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getWritableDatabase();

                // insert or replace overwrites a row that conflicts on the table's unique
                // constraint instead of failing, and att_time is filled by SQLite with the current
                // Unix time in seconds, independent of the map's "time".
                SQLiteStatement statement = db.compileStatement("insert or replace into att " +
                        "  (uid, trail_id, trail_time, att_time)" +
                        " values" +
                        "  (?, ?, ?, strftime('%s', CURRENT_TIMESTAMP)) ");
                if (data instanceof Map) {
                    Map<String, Object> trail = (Map<String, Object>) data;
                    statement.bindLong(1, uid);
                    statement.bindLong(2, Q.getValue(trail, "id", Number.class).intValue());
                    statement.bindLong(3, Q.getValue(trail, "time", Number.class).longValue());
                    statement.execute();
                } else {
                    // 在全量同步前删除本地数据
                    if (uid > 0) {
                        executeSql("delete from att where uid=" + uid, null, db);
                    }
                    // The one compiled statement is rebound and executed again for each entry, so
                    // every slot is bound on each pass.
                    for (Map<String, Object> trail : (List<Map<String, Object>>) data) {
                        statement.bindLong(1, uid);
                        statement.bindLong(2, Q.getValue(trail, "id", Number.class).intValue());
                        statement.bindLong(3, Q.getValue(trail, "time", Number.class).longValue());
                        statement.execute();
                    }
                }
                // Only the compiled statement is released here; the database is not closed.
                statement.close();
                if (callback != null) {
                    // After the write, the callback receives null on the UI thread; it is skipped
                    // when no callback is given.
                    Q.runOnUiThread(null, new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取给定trail_id列表中用户已参加过的trail id集合
     */
    public Set<Number> queryAttendedTrailIds(List<Number> ids, int uid) {
        Set<Number> result;

        // Null or empty input returns an empty set without touching the database.
        if (ids == null || ids.size() == 0) {
            result = new HashSet<Number>();
        } else {
            // format for array
            StringBuilder sb = new StringBuilder();
            // Each id is cut to an int and preceded by a comma, and substring(1) below drops the
            // first comma, so [3, 7] becomes "3,7".
            for (Number id : ids) {
                sb.append(',');
                sb.append(id.intValue());
            }

            // The ids are written into the SQL text while uid is bound as a parameter; the uid = 0
            // clause makes shared rows match for any user.
            List<Map<String, Object>> atts = queryForList(
                    "select trail_id from att where trail_id in (" + sb.substring(1) + ") " +
                            "and (uid = ? or uid = 0)",
                    new String[]{"" + uid},
                    new Class[]{int.class},
                    null);
            ArrayList<Number> values = Q.pluck(atts, "trail_id");

            // The set removes duplicates, so an id stored under both the user's uid and uid 0
            // appears once.
            result = new HashSet<Number>();
            result.addAll(values);
        }
        return result;
    }

    public void removeTrailAttendance(final Object trailData, final int uid) {
        submit(new Runnable() {
            @Override
            public void run() {
                // The uid condition is always applied, so rows stored with uid 0 are removed only
                // when uid itself is 0; the trailing space separates it from the "and" clause
                // added next.
                String query = "delete from att where uid = " + uid
                        + " ";
                if (trailData instanceof Map) {
                    int id = Q.getValue(
                            (Map<String, Object>) trailData, "id", Number.class)
                            .intValue();
                    executeSql(query + "and trail_id = " + id, null,
                            null);
                } else {
                    List<Map<String, Object>> trails = (List<Map<String, Object>>) trailData;
                    ArrayList<Number> ids = Q.pluck(trails,
                            "id");
                    StringBuilder sb = new StringBuilder();
                    // Ids are joined with a comma after each one and the last comma is trimmed, so
                    // [3, 7] becomes "3,7".
                    for (Number id : ids) {
                        sb.append(id.intValue()).append(',');
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }

                    executeSql(query + "and trail_id in ("
                            + sb.toString() + ")", null, null);
                }
            }
        });
    }

    /**
     * Runs queryAttendedTrailIds on the submit queue and hands the set to callback on the UI
     * thread; callback is called without a null check, so it must be given.
     */
    public void queryAsync(final List trailIds, final int uid, final OnQueryDone callback) {
        submit(new Runnable() {
            @Override
            public void run() {
                final Set<Number> ids = queryAttendedTrailIds(trailIds, uid);
                Q.runOnUiThread(null, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ids);
                    }
                });
            }
        });
    }
}
