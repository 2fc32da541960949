/*
 * Keeps favorite news in a local SQLite table, "favorite", with rows keyed by uid and news_id. For
 * a logged-in user, adding or removing a single item is also sent to the server API. Writes and
 * list loads go through submit, and their results are handed to OnQueryDone callbacks on the UI
 * thread. isFavorite, getIds, countFavorites and fetchFavoriteList query directly on the calling
 * thread. Rows saved with uid 0 count as favorites for every user in isFavorite and
 * fetchFavoriteList.
 */
package cn.dordator.news.features.favorite.support;

import android.content.Context;
import android.database.Cursor;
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

public class FavoriteManager extends AssetsDataManager {
    public FavoriteManager(Context context) {
        super(context, "favorite", null, 1);
    }

    public boolean isFavorite(int newsId, int uid) {
        // A row with uid 0 matches any requested uid.
        final Cursor c = getReadableDatabase().rawQuery("select news_id from favorite where news_id = ? and (uid = ? or uid = 0) ",
                new String[]{"" + newsId, "" + uid});
        boolean result = c.getCount() > 0;
        c.close();
        return result;
    }

    /**
     * ids 中已收藏的新闻 id（登录用户的及 uid 为 0 的），以 Integer 表示。
     */
    public Set<Number> getIds(List<Number> ids) {
        Set<Number> result = new HashSet<Number>();
        int uid = AppContext.getLoginUid();
        for (Number id : ids) {
            // Runs one query per id. Null ids are skipped, and each hit is stored as its Integer
            // value, so a Long 5 comes back as Integer 5.
            if (id != null && isFavorite(id.intValue(), uid))
                result.add(id.intValue());
        }
        return result;
    }

    /**
     * 在后台执行 getIds，结果在主线程交给 listener。
     */
    public void getIdsAsync(final List<Number> ids, final OnQueryDone listener) {
        submit(new Runnable() {
            @Override
            public void run() {
                final Set<Number> result = getIds(ids);
                // getIds runs inside the submitted task, and only the result delivery is posted
                // back.
                Q.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            }
        });
    }

    public int countFavorites(int uid) {
        // Counts only rows with exactly this uid. Unlike isFavorite, rows with uid 0 are not
        // included.
        final String sql = "select news_id from favorite where uid = " + uid;
        final Cursor c = getReadableDatabase().rawQuery(sql, new String[]{});
        int result = c.getCount();
        c.close();
        return result;
    }

    public void addFavorite(Object data, int uid) {
        addFavorite(data, uid, null);
    }

    public void addFavorite(final Object data, final int uid, final OnQueryDone callback) {
        // Only a single item for a positive uid is sent to the server. Lists and uid 0 stay local.
        if (uid > 0 && data instanceof Map) {
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", "" + Q.getValue((Map) data, "id", Number.class).intValue());

            Q.ajax(Q.createQuery(AppContext.context),
                    URLs.getApiUrl("favorite/add"), params, null, null, null);
        }

        submit(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getWritableDatabase();
                final SQLiteStatement stmt = db.compileStatement(
                        "insert or replace into favorite   (uid, news_id, title, url, news_time, fav_time) values   (?, ?, ?, ?, ?, strftime('%s', CURRENT_TIMESTAMP)) ");
                if (data instanceof Map) {
                    final Map<String, Object> item = (Map<String, Object>) data;
                    stmt.bindLong(1, uid);
                    stmt.bindLong(2, Q.getValue(item, "id", Number.class).intValue());
                    stmt.bindString(3, Q.getValue(item,
                            item.containsKey("wap_title") ? "wap_title" : "title", String.class));
                    stmt.bindString(4, Q.getValue(item, item.containsKey("app_url") ? "app_url" : "url", String.class));
                    stmt.bindLong(5, Q.getValue(item, "time", Number.class).longValue());
                    stmt.execute();
                } else {
                    // 列表数据整体替换该用户的本地收藏
                    if (uid > 0) {
                        // For a positive uid, the list replaces all of that user's stored rows.
                        // With uid 0, the list rows are written without deleting anything first.
                        executeSql("delete from favorite where uid=" + uid, null, db);
                    }
                    for (Map<String, Object> item : (List<Map<String, Object>>) data) {
                        stmt.bindLong(1, uid);
                        stmt.bindLong(2, Q.getValue(item, "id", Number.class).intValue());
                        stmt.bindString(3, Q.getValue(item,
                                item.containsKey("wap_title") ? "wap_title" : "title", String.class));
                        stmt.bindString(4, Q.getValue(item, item.containsKey("app_url") ? "app_url" : "url", String.class));
                        stmt.bindLong(5, Q.getValue(item, "time", Number.class).longValue());
                        stmt.execute();
                    }
                }
                // One compiled statement is rebound and executed for each row, then closed once.
                stmt.close();

                if (callback != null) {
                    // The callback gets null on the UI thread after the write; it signals
                    // completion only.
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

    public void removeFavorite(final Object data, final int uid) {
        if (uid > 0 && data instanceof Map) {
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", "" + Q.getValue((Map) data, "id", Number.class).intValue());

            Q.ajax(Q.createQuery(AppContext.context),
                    URLs.getApiUrl("favorite/drop"), params, null, null, null);
        }

        submit(new Runnable() {
            @Override
            public void run() {
                // The trailing space lets either "and" clause be appended directly.
                String sql = "delete from favorite where uid = " + uid + " ";
                if (data instanceof Map) {
                    int newsId = Q.getValue((Map) data, "id", Number.class).intValue();
                    executeSql(sql + "and news_id = " + newsId, null, null);
                } else {
                    final List<Map<String, Object>> items = (List<Map<String, Object>>) data;
                    final StringBuilder builder = new StringBuilder();
                    // Builds a comma-separated id list; ids 3, 7 and 9 give "3,7,9," and the last
                    // comma is then removed.
                    for (Number id : Q.<Number>pluck(items, "id")) {
                        builder.append(id.intValue());
                        builder.append(',');
                    }

                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    executeSql(sql + "and news_id in (" + builder.toString() + ")", null, null);
                }
            }
        });
    }

    public void queryFavorites(final int uid, final OnQueryDone callback) {
        submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the submitted task, and only the callback moves to the UI thread.
                final List<Map<String, Object>> result = fetchFavoriteList(uid);

                Q.runOnUiThread(null, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public List<Map<String, Object>> fetchFavoriteList(int uid) {
        // GROUP BY news_id merges a news item saved under both the user's uid and uid 0 into one
        // row. Rows are ordered newest news_time first. Columns are aliased to id and time to
        // match the row keys the list screen reads.
        final String sql = "select   news_id id, title, url, news_time time from favorite " +
                "where uid = ? or uid = 0 group by news_id order by news_time desc ";
        final String[] params = new String[]{"" + uid};
        // One type per selected column, in select order: id, title, url, time.
        final Class<?>[] types = new Class<?>[]{int.class, String.class, String.class, long.class};
        return queryForList(sql, params, types, null);
    }
}
