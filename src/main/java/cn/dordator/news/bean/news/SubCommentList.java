/*
 * Parses an array of reply objects into SubComment entries held in a list that starts empty and is
 * never replaced; getItems returns that list directly.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCommentList extends ListEntity<SubComment> {
    private List<SubComment> comments = new ArrayList<SubComment>();

    @Override
    public List<SubComment> getItems() {
        return comments;
    }

    @Override
    public void parseArray(JSONArray jsonArray) throws JSONException {
        // The inherited parse runs first. Each element must be a JSON object, and the loop only
        // appends, so a second call adds to the earlier entries.
        super.parseArray(jsonArray);
        for (int i = 0; i < jsonArray.length(); i++) {
            SubComment comment = new SubComment();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            comment.parseJson(jsonObject);
            comments.add(comment);
        }
    }
}
