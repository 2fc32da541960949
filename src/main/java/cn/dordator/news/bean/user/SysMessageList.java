/*
 * Parses a list of system messages: parseJson first lets ListEntity handle the object, then reads
 * its data array and appends one SysMsgItem per element to messages, which getItems returns. Each
 * SysMsgItem is a plain holder whose fields are filled by its own Entity parseJson.
 */
package cn.dordator.news.bean.user;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMessageList extends ListEntity<SysMessageList.SysMsgItem> {

    /**
     * Created empty once per instance; parseJson only appends, so parsing twice on the same object
     * keeps the earlier items as well.
     */
    List<SysMsgItem> messages = new ArrayList<SysMsgItem>();

    @Override
    public List<SysMsgItem> getItems() {
        return messages;
    }

    @Override
    public void parseJson(JSONObject obj) throws JSONException {
        super.parseJson(obj);
        // getJSONArray throws JSONException when data is missing or not an array, failing the
        // whole parse; an empty array leaves messages empty.
        JSONArray array = obj.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            SysMsgItem msg = new SysMsgItem();
            msg.parseJson(array.getJSONObject(i));
            this.messages.add(msg);
        }
    }

    /**
     * clickable, status and time are raw ints; nothing in this class interprets their values.
     */
    public static class SysMsgItem extends Entity {
        @EntityDescribe(name = "title")
        private String title;

        @EntityDescribe(name = "desc")
        private String desc;

        @EntityDescribe(name = "link")
        private String link;

        @EntityDescribe(name = "clickable")
        private int clickable;

        @EntityDescribe(name = "status")
        private int status;

        @EntityDescribe(name = "time")
        private int time;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setClickable(int clickable) {
            this.clickable = clickable;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getLink() {
            return link;
        }

        public int getClickable() {
            return clickable;
        }

        public int getStatus() {
            return status;
        }

        public int getTime() {
            return time;
        }

    }
}
