/*
 * Decodes a JSON object whose data array holds objects into MyRelativesItem instances. parse runs
 * the inherited ListEntity.parse on the whole object before reading data, then parses each element
 * through the @EntityDescribe-tagged fields of MyRelativesItem and appends it to items in array
 * order. Only target_type, target_source_id and is_editor are tagged needOpt; every other key is
 * tagged without it. A missing data key or a non-object element throws JSONException after the
 * earlier items have been added.
 */
package cn.dordator.news.bean.myrelatives;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRelativesList extends ListEntity<MyRelativesList.MyRelativesItem> {

    /**
     * Package-private and never cleared, so repeated parse calls on one instance keep appending,
     * and classes in this package can change the list without going through getItems.
     */
    List<MyRelativesItem> items = new ArrayList<MyRelativesList.MyRelativesItem>();

    @Override
    public List<MyRelativesItem> getItems() {
        return items;
    }

    @Override
    public void parse(JSONObject obj) throws JSONException {
        super.parse(obj);

        JSONArray items = obj.getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            MyRelativesItem myRelativesItem = new MyRelativesItem();
            myRelativesItem.parse(item);
            this.items.add(myRelativesItem);
        }
    }

    /**
     * Java field names differ from their JSON keys in case and underscores, for example replybtn
     * is stored in replyBtn and is_anonym in isAnonym, so a search for a key must use the
     * annotation name.
     */
    public static class MyRelativesItem extends Entity {

        @EntityDescribe(name = "avatar")
        private String avatar;

        @EntityDescribe(name = "nickname")
        private String nickname;

        @EntityDescribe(name = "action")
        private String action;

        @EntityDescribe(name = "target_id")
        private int targetId;

        /** The type of the related content: news, trail or subject. */
        @EntityDescribe(name = "target_type", needOpt = true)
        private String targetType;

        @EntityDescribe(name = "uid")
        private int uid;

        @EntityDescribe(name = "target_source_id", needOpt = true)
        private int targetSourceId;

        @EntityDescribe(name = "title")
        private String title;

        @EntityDescribe(name = "time")
        private int time;

        /**
         * replyBtn and dingBtn hold the replybtn and dingbtn values as plain ints, with no
         * conversion to boolean in this class.
         */
        @EntityDescribe(name = "replybtn")
        private int replyBtn;

        @EntityDescribe(name = "dingbtn")
        private int dingBtn;

        @EntityDescribe(name = "reply")
        private String reply;

        @EntityDescribe(name = "replyto")
        private String replyTo;

        @EntityDescribe(name = "author")
        private String author;

        /**
         * uid and targetType have getters but no setters, so code outside this class can read them
         * but not change them.
         */
        public int getUid() {
            return uid;
        }

        @EntityDescribe(name = "is_anonym")
        private boolean isAnonym;

        public boolean isAnonym() {
            return isAnonym;
        }

        /**
         * The setter is named setAnonym while the getter is isAnonym, following the bean pattern
         * for a boolean property whose field name already starts with is.
         */
        public void setAnonym(boolean isAnonym) {
            this.isAnonym = isAnonym;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setTargetId(int targetId) {
            this.targetId = targetId;
        }


        public void setTitle(String title) {
            this.title = title;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public String getAction() {
            return action;
        }

        public String getTargetType() {
            return targetType;
        }

        public int getTargetId() {
            return targetId;
        }


        public String getTitle() {
            return title;
        }

        public int getTime() {
            return time;
        }

        public int getTargetSourceId() {
            return targetSourceId;
        }

        public void setTargetSourceId(int targetSourceId) {
            this.targetSourceId = targetSourceId;
        }

        public int getReplyBtn() {
            return replyBtn;
        }

        public void setReplyBtn(int replyBtn) {
            this.replyBtn = replyBtn;
        }

        public int getDingBtn() {
            return dingBtn;
        }

        public void setDingBtn(int dingBtn) {
            this.dingBtn = dingBtn;
        }

        public String getReply() {
            return reply;
        }

        public void setReply(String reply) {
            this.reply = reply;
        }

        public String getReplyTo() {
            return replyTo;
        }

        public void setReplyTo(String replyTo) {
            this.replyTo = replyTo;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        @EntityDescribe(name = "is_editor", needOpt = true)
        private int isEditor;

        public int getIsEditor() {
            return isEditor;
        }

        public void setIsEditor(int isEditor) {
            this.isEditor = isEditor;
        }

        /**
         * The result is derived from the stored is_editor int through Utils.isTypeTwo each time it
         * is asked for, so setIsEditor changes it as well as getIsEditor.
         */
        public boolean isEditor() {
            return Utils.isTypeTwo(isEditor);
        }
    }

}
