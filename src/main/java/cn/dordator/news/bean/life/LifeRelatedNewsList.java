/*
 * Holds related-question titles as a list of LifeRelatedNewsItem. Items come only through
 * parseArray, which turns each array element into an item; parseJson adds nothing beyond the base
 * class. LifeCommentList and LifeCommunityList feed it arrays taken from their extras.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeRelatedNewsList extends ListEntity<LifeRelatedNewsList.LifeRelatedNewsItem> {

    List<LifeRelatedNewsItem> items = new ArrayList<LifeRelatedNewsItem>();

    @Override
    public List<LifeRelatedNewsItem> getItems() {
        return items;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
    }

    @Override
    public void parseArray(JSONArray jsonArray) throws JSONException {
        super.parseArray(jsonArray);
        // Appends each element in array order without clearing, so repeated calls keep adding to
        // the same items list.
        for (int i = 0; i < jsonArray.length(); i++) {
            LifeRelatedNewsItem item = new LifeRelatedNewsItem();
            item.parseJson(jsonArray.getJSONObject(i));
            items.add(item);
        }
    }

    /**
     * Non-static inner class with a single title field, created here through the enclosing list
     * instance.
     */
    public class LifeRelatedNewsItem extends Entity {

        @EntityDescribe(name = "title")
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
