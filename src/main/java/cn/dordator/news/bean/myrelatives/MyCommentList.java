/*
 * Decodes a JSON object whose data array holds comment objects into MyCommentItem instances. parse
 * calls the inherited ListEntity.parse on the whole object first, then reads data, parses each
 * element through the tagged fields of MyCommentItem and appends it to items in array order. A
 * missing data key or a non-object element throws JSONException, leaving whatever was already
 * added.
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

public class MyCommentList extends ListEntity<MyCommentList.MyCommentItem> {

    List<MyCommentItem> items = new ArrayList<MyCommentList.MyCommentItem>();

    @Override
    public List<MyCommentItem> getItems() {
        return items;
    }

    @Override
    public void parse(JSONObject obj) throws JSONException {
        super.parse(obj);

        JSONArray items = obj.getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The local variable has the same name as the class; until the end of the loop body,
            // MyCommentItem means this variable, since Java lets a variable name obscure a type
            // name.
            MyCommentItem MyCommentItem = new MyCommentItem();
            MyCommentItem.parse(item);
            this.items.add(MyCommentItem);
        }
    }

    public static class MyCommentItem extends Entity {

        @EntityDescribe(name = "newsid")
        private int newsId;

        @EntityDescribe(name = "text")
        private String text;

        @EntityDescribe(name = "avatar")
        private String avatar;

        @EntityDescribe(name = "time")
        private int time;

        @EntityDescribe(name = "nickname")
        private String nickname;

        @EntityDescribe(name = "title")
        private String title;

        @EntityDescribe(name = "uid")
        private int uid;

        /**
         * Reads the field tagged hide_nick_name, declared just below; neither it nor uid has a
         * setter.
         */
        public boolean getHideNickName() {
            return hideNickName;
        }

        @EntityDescribe(name = "hide_nick_name")
        private boolean hideNickName;

        public int getUid() {
            return uid;
        }

        public int getNewsId() {
            return newsId;
        }

        public void setNewsId(int newsId) {
            this.newsId = newsId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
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
         * Computed on each call by Utils.isTypeTwo from the raw is_editor int, which getIsEditor
         * returns unchanged; setIsEditor therefore changes this result too.
         */
        public boolean isEditor() {
            return Utils.isTypeTwo(isEditor);
        }
    }

}
