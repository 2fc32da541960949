/*
 * Keeps locally posted comments for each item in LsCache as a JSON array under getCacheName() plus
 * the item id; for example, "news" and 42 give "news42". Subclasses choose the prefix and the
 * ListEntity that parses the array. addComment appends to the end and getComments reverses the
 * parsed items, so readers see the newest comment first.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.utils.LsCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LsLocalCommentCacheManager<T extends Entity> {
    abstract ListEntity<T> newListEntity();

    abstract String getCacheName();

    private void ensureCacheList(int newsId) {
        if (LsCache.get(AppContext.getInstance()).getAsJSONArray(getCacheName() + newsId) == null) {
            LsCache.get(AppContext.getInstance()).put(getCacheName() + newsId, new JSONArray());
        }
    }

    public void addComment(int id, JSONObject jsonComment) {
        // Must run first, because the read below would otherwise return null for an id with no
        // comments yet.
        ensureCacheList(id);
        JSONArray comments = LsCache.get(AppContext.getInstance()).getAsJSONArray(getCacheName() + id);
        comments = comments.put(jsonComment);
        LsCache.get(AppContext.getInstance()).put(getCacheName() + id, comments);
    }

    /**
     * Because getComments reverses the list, this is the most recently added comment, or null when
     * there are none.
     */
    public T getFirstComment(int id) {
        ListEntity<T> comments = getComments(id);
        return comments.getItems().isEmpty() ? null : getComments(id).getItems().get(0);
    }

    public ListEntity<T> getComments(int id) {
        JSONArray jsonComments = LsCache.get(AppContext.getInstance()).getAsJSONArray(getCacheName() + id);
        ListEntity<T> en = newListEntity();
        try {
            en.parseArray(jsonComments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.reverse(en.getItems());
        return en;
    }


    /**
     * Drops every entry whose "id", read as a string, equals commentId; an entry without an id
     * reads as "" and is kept. A missing or empty array returns without writing anything.
     */
    public void removeComment(int id, int commentId) throws JSONException {
        JSONArray jsonComments = LsCache.get(AppContext.getInstance()).getAsJSONArray(getCacheName() + id);
        if (jsonComments == null || jsonComments.length() == 0) {
            return;
        }
        List<JSONObject> resultList = new ArrayList<JSONObject>();
        int len = jsonComments.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonStr = (JSONObject) jsonComments.get(i);
            resultList.add(jsonStr);
        }
        for (int i = 0; i < resultList.size(); i++) {
            JSONObject c = resultList.get(i);
            String comId = c.optString("id");
            if (comId.equals(commentId + "")) {
                // i-- keeps the index on the element that slid into the removed slot, so adjacent
                // matches are both removed.
                resultList.remove(i--);
            }
        }
        LsCache.get(AppContext.getInstance()).put(getCacheName() + id, new JSONArray(resultList));
    }


    /**
     * Stores an empty array instead of deleting the key, so later reads get [] and not null.
     */
    public void clearComments(int id) {
        LsCache.get(AppContext.getInstance()).put(getCacheName() + id, new JSONArray());
    }

    protected enum localCacheType {
        NEWS("news"), TRAIL("trail"), LIFE("life");

        private String cacheName;

        localCacheType(String cacheName) {
            this.cacheName = cacheName;
        }

        public String getCacheName() {
            return cacheName;
        }
    }
}
