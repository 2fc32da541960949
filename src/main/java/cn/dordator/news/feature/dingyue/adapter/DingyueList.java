/*
 * Parses a JSON array into Dingyue objects, building each one with Dingyue.parseJson and appending
 * it to the list that getItems returns.
 */
package cn.dordator.news.feature.dingyue.adapter;

import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.dingyue.Dingyue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DingyueList extends ListEntity<Dingyue> {
    private List<Dingyue> dingyues = new ArrayList<Dingyue>();

    @Override
    public List<Dingyue> getItems() {
        return dingyues;
    }

    @Override
    public void parseArray(JSONArray data) throws JSONException {
        // The list is never cleared, so a second call appends to the items from the first. If an
        // element is not a JSON object, getJSONObject throws, and items parsed before it stay in
        // the list.
        super.parseArray(data);
        for (int i = 0; i < data.length(); i++) {
            Dingyue dingyue = new Dingyue();
            dingyue.parseJson(data.getJSONObject(i));
            dingyues.add(dingyue);
        }
    }
}
