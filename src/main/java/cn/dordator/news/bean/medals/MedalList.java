/*
 * Turns a top-level JSON array of objects into MedalItem instances. Unlike the object-based lists,
 * it overrides parseArray, so the input must be the array itself. super.parseArray runs first,
 * then each element is read as an object, parsed through the tagged fields of MedalItem and
 * appended in array order to items, which getItems returns without copying.
 */
package cn.dordator.news.bean.medals;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedalList extends ListEntity<MedalList.MedalItem> {

    /**
     * Never cleared, so calling parseArray twice on one instance appends the second array after
     * the first.
     */
    private List<MedalItem> items = new ArrayList<MedalList.MedalItem>();

    @Override
    public List<MedalItem> getItems() {
        return items;
    }

    @Override
    public void parseArray(JSONArray array) throws JSONException {
        super.parseArray(array);
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException if an element is not an object, which stops the
            // loop with the earlier elements already added.
            JSONObject item = array.getJSONObject(i);
            MedalItem medalItem = new MedalItem();
            medalItem.parse(item);
            this.items.add(medalItem);
        }
    }

    /**
     * Every key in this type is tagged without needOpt.
     */
    public static class MedalItem extends Entity {
        @EntityDescribe(name = "name")
        private String name;

        @EntityDescribe(name = "count")
        private int count;

        @EntityDescribe(name = "multi")
        private int multi;

        @EntityDescribe(name = "news_id")
        private int newsId;

        @EntityDescribe(name = "summary")
        private String summary;
        @EntityDescribe(name = "comment_count")
        private int commentCount;

        public int getCommentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setMulti(int multi) {
            this.multi = multi;
        }

        public void setNewsId(int newsId) {
            this.newsId = newsId;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        public int getMulti() {
            return multi;
        }

        public int getNewsId() {
            return newsId;
        }

        public String getSummary() {
            return summary;
        }

    }
}
