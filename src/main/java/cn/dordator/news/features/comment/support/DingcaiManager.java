/*
 * Remembers which comment ids the user has marked ding or cai, keeping each set in memory and
 * persisting it as a comma-separated string in its own AppContext property. The constructor loads
 * both sets once. addDing and addCai update memory and rewrite the whole property. isDing and
 * isCai read memory only, so property changes made after construction are not seen.
 */
package cn.dordator.news.features.comment.support;

import android.content.Context;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Format;

import java.util.HashSet;
import java.util.Set;

public class DingcaiManager {
    private Set<Integer> dingIds;
    private Set<Integer> caiIds;

    /**
     * The context argument is unused; all state comes from AppContext properties.
     */
    public DingcaiManager(Context context) {
        loadIds();
    }

    public void addDing(int comment_id) {
        dingIds.add(comment_id);
        // The full set is rewritten each time rather than appended, in HashSet iteration order;
        // e.g. {3, 7} becomes "3,7". A duplicate id leaves the set unchanged but still rewrites
        // the property.
        StringBuilder idsStr = new StringBuilder();
        for (int v : dingIds) {
            idsStr.append(v);
            idsStr.append(',');
        }
        // Strips the trailing comma; the set always holds at least the id just added, so the
        // string is never empty here.
        if (idsStr.length() > 0) {
            idsStr = new StringBuilder(idsStr.substring(0, idsStr.length() - 1));
        }
        AppContext.setProperty("app.data_news_ding", idsStr.toString());
    }

    public void addCai(int comment_id) {
        caiIds.add(comment_id);
        StringBuilder idsStr = new StringBuilder();
        for (int v : caiIds) {
            idsStr.append(v);
            idsStr.append(',');
        }
        if (idsStr.length() > 0) {
            idsStr = new StringBuilder(idsStr.substring(0, idsStr.length() - 1));
        }
        AppContext.setProperty("app.data_news_cai", idsStr.toString());
    }

    public boolean isDing(int comment_id) {
        return dingIds.contains(comment_id);
    }

    public boolean isCai(int comment_id) {
        return caiIds.contains(comment_id);
    }

    private void loadIds() {
        String ids = AppContext.getProperty("app.data_news_ding");
        // A missing or empty property becomes "", whose split yields one empty token that the
        // isEmpty check skips.
        ids = TextUtils.isEmpty(ids) ? "" : ids;
        dingIds = new HashSet<Integer>();
        for (String id : ids.split(",")) {
            if (!TextUtils.isEmpty(id) && Format.FMT_STRING_NUMERIC.matcher(id).matches()) {
                try {
                    // Parsed as long and narrowed to int, so values past int range wrap instead of
                    // failing; numbers too long for long throw and are skipped by the empty catch.
                    dingIds.add((int) Long.parseLong(id));
                } catch (Exception e) {
                }
            }
        }
        ids = AppContext.getProperty("app.data_news_cai");
        ids = TextUtils.isEmpty(ids) ? "" : ids;
        caiIds = new HashSet<Integer>();
        for (String id : ids.split(",")) {
            if (!TextUtils.isEmpty(id) && Format.FMT_STRING_NUMERIC.matcher(id).matches()) {
                try {
                    caiIds.add((int) Long.parseLong(id));
                } catch (Exception e) {
                }
            }
        }
    }
}
