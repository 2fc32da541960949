/*
 * Models one post in a community topic thread, with an optional nested reply. The inherited Entity
 * parse fills the tagged fields first. parseJson then builds a ReplyEntity only when the reply key
 * holds an object with at least one key. ReplyEntity is a non-static inner class, so each one is
 * tied to the item that created it. Both types keep the editor flag as an int and judge it through
 * Utils.isTypeTwo.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeCommunityItem extends Entity {
    @EntityDescribe(name = "nickname")
    private String nickname;
    @EntityDescribe(name = "uid")
    private int userId;
    @EntityDescribe(name = "avatar")
    private String avatar;
    @EntityDescribe(name = "content")
    private String content;
    @EntityDescribe(name = "published_at")
    private int publishedAt;
    /**
     * floor is kept as a String, not as a number.
     */
    @EntityDescribe(name = "floor")
    private String floor;
    /**
     * hidden has a getter but no setter in this class.
     */
    @EntityDescribe(name = "is_hide")
    private boolean hidden;
    public boolean isHidden() {
        return hidden;
    }

    @EntityDescribe(name = "is_editor",needOpt = true)
    private int editorFlag;

    /**
     * Has no EntityDescribe tag. Because it is private, only parseJson below and setReply assign
     * it, and it stays null when the reply is absent or empty.
     */
    private ReplyEntity reply;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPublishedAt(int publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setReply(ReplyEntity reply) {
        this.reply = reply;
    }

    public String getNickname() {
        return nickname;
    }

    public int getUserId() {
        return userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public int getPublishedAt() {
        return publishedAt;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public ReplyEntity getReply() { return reply; }

    public int getEditorFlag() { return editorFlag; }

    public void setEditorFlag(int editorFlag) { this.editorFlag = editorFlag; }

    /**
     * Delegates entirely to Utils.isTypeTwo on the raw flag.
     */
    public boolean isEditor(){ return Utils.isTypeTwo(editorFlag);}
    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // Three checks run in order: the key is present, the value is non-null, and the object has
        // at least one key. For example, reply: {} leaves reply null, while reply: {"uid":5}
        // builds a ReplyEntity. getJSONObject throws JSONException when reply holds a non-object
        // such as a string.
        if (jsonObject.has("reply") && jsonObject.getJSONObject("reply") != null && jsonObject.getJSONObject("reply").keys().hasNext()) {
            reply = new ReplyEntity();
            reply.parseJson(jsonObject.getJSONObject("reply"));
        }
    }

    /**
     * Holds the post being replied to. It uses the outer keys nickname, uid, avatar, content,
     * published_at and is_editor, adds is_anonym, and has no floor or is_hide. Being non-static,
     * it is created through an enclosing LifeCommunityItem, as parseJson does.
     */
    public class ReplyEntity extends Entity {
        @EntityDescribe(name = "nickname")
        private String nickname;
        @EntityDescribe(name = "uid")
        private int userId;
        @EntityDescribe(name = "avatar")
        private String avatar;
        @EntityDescribe(name = "content")
        private String content;
        @EntityDescribe(name = "published_at")
        private int publishedAt;

        @EntityDescribe(name = "is_editor",needOpt = true)
        private int editorFlag;


        public boolean isAnonymous() {
            return anonymous;
        }

        /**
         * anonymous has a getter but no setter here.
         */
        @EntityDescribe(name = "is_anonym")
        private boolean anonymous;


        public void setUserId(int userId) {
            this.userId = userId;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;

        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setPublishedAt(int publishedAt) {
            this.publishedAt = publishedAt;
        }

        public int getUserId() {
            return userId;
        }

        public String getNickname() {
            return nickname;
        }

        public String getContent() {
            return content;
        }

        public String getAvatar() {
            return avatar;
        }

        public int getPublishedAt() {
            return publishedAt;
        }

        public int getEditorFlag() { return editorFlag; }

        public void setEditorFlag(int editorFlag) { this.editorFlag = editorFlag; }

         /**
          * Uses the same test on the reply's own flag as the outer isEditor does.
          */
         public boolean isEditor(){ return Utils.isTypeTwo(editorFlag);}

    }


}
