/*
 * Parses a plain list of life questions. Each object in the data array becomes a LifeItem,
 * pictures included, and is appended to items, which getItems returns.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeList extends ListEntity<LifeItem> {
    private List<LifeItem> items = new ArrayList<LifeItem>();

    @Override
    public List<LifeItem> getItems() {
        return items;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // A missing data key throws JSONException, and any LifeItem without a pics array throws as
        // well. items is never cleared, so a second parse appends to the first.
        JSONArray itemArray = jsonObject.getJSONArray("data");
        for (int i = 0; i < itemArray.length(); i++) {
            LifeItem item = new LifeItem();
            item.parseJson(itemArray.getJSONObject(i));

            items.add(item);
        }
    }
}
