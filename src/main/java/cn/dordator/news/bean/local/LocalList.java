/*
 * Decodes a JSON object whose data array holds item objects into LocalItem instances, after the
 * inherited ListEntity.parse has seen the whole object.
 */
package cn.dordator.news.bean.local;

import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalList extends ListEntity<LocalItem> {
    private List<LocalItem> items = new ArrayList<LocalItem>();

    @Override
    public List<LocalItem> getItems() {
        return items;
    }

    @Override
    public void parse(JSONObject obj) throws JSONException {
        super.parse(obj);
        // Each call appends and the list is never cleared, so reparsing duplicates entries; a
        // missing data key throws JSONException.
        JSONArray items = obj.getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            LocalItem localItem = new LocalItem();
            localItem.parse(item);
            this.items.add(localItem);
        }
    }
}
