/*
 * Parses the comments on an online tip into HotLineReply objects. The input is either a response
 * object's data array, through parse, or a bare array, through parseArray. Each reply first runs
 * the superclass parse, then builds a HotLineReplyToReply from its required reply object, so a
 * reply that parsed without error always has a quoted reply. Both entry points append to the same
 * list that getItems returns.
 */
package cn.dordator.news.bean.hotline;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线报料评论列表实体类
 */
public class HotLineReplyList extends ListEntity<HotLineReplyList.HotLineReply> {

    /**
     * Shared by parse, parseArray and getItems. Calling both parse methods on one instance
     * collects all the replies in this one list.
     */
    List<HotLineReply> replies = new ArrayList<HotLineReply>();

    @Override
    public List<HotLineReply> getItems() {
        return replies;
    }


    /**
     * An inner class, not a static one. Each instance holds a reference to its enclosing list, so
     * it is created inside the list's own methods, as parse and parseArray do.
     */
    public class HotLineReply extends Entity {
        public boolean isAnonymous() {
            return anonymous;
        }

        public void setAnonymous(boolean anonymous) {
            this.anonymous = anonymous;
        }

        @EntityDescribe(name = "is_anonym", needOpt = true)
        boolean anonymous;

        public HotLineReplyToReply getReplyToReply() {
            return replyToReply;
        }

        public void setReplyToReply(HotLineReplyToReply replyToReply) {
            this.replyToReply = replyToReply;
        }

        /**
         * Assigned by parse for every reply, so it is null only on a reply that was never parsed.
         */
        HotLineReplyToReply replyToReply;

        @EntityDescribe(name = "nickname")
        String nickname;
        @EntityDescribe(name = "uid")
        int uid;
        @EntityDescribe(name = "text", needOpt = true)
        String text;
        @EntityDescribe(name = "pic", needOpt = true)
        String pic;
        @EntityDescribe(name = "ding_amount", needOpt = true)
        int dingAmount;
        @EntityDescribe(name = "reply_amount", needOpt = true)
        int replyAmount;
        @EntityDescribe(name = "time", needOpt = true)
        int time;
        @EntityDescribe(name = "is_expand", needOpt = true)
        boolean expand;
        @EntityDescribe(name = "is_top", needOpt = true)
        boolean top;
        @EntityDescribe(name = "utitle", needOpt = true)
        String userTitle;
        @EntityDescribe(name = "avatar", needOpt = true)
        String avatar;
        @EntityDescribe(name = "cert_name", needOpt = true)
        String certName;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public int getDingAmount() {
            return dingAmount;
        }

        public void setDingAmount(int dingAmount) {
            this.dingAmount = dingAmount;
        }

        public int getReplyAmount() {
            return replyAmount;
        }

        public void setReplyAmount(int replyAmount) {
            this.replyAmount = replyAmount;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        public boolean isTop() {
            return top;
        }

        public void setTop(boolean top) {
            this.top = top;
        }

        public String getUserTitle() {
            return userTitle;
        }

        public void setUserTitle(String userTitle) {
            this.userTitle = userTitle;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getCertName() {
            return certName;
        }

        public void setCertName(String certName) {
            this.certName = certName;
        }

        public int getEditor() {
            return editor;
        }

        public void setEditor(int editor) {
            this.editor = editor;
        }

        public boolean isEditorVerified() {
            return Utils.isTypeTwo(this.editor);
        }

        @EntityDescribe(name = "is_editor", needOpt = true)
        int editor;

        @Override
        public void parse(JSONObject json) throws JSONException {
            super.parse(json);

            // The empty object is assigned before the lookup, so if getJSONObject throws because
            // reply is missing or is not an object, this field already holds a blank instance. The
            // exception still stops the whole list parse.
            replyToReply = new HotLineReplyToReply();
            replyToReply.parse(json.getJSONObject("reply"));
        }


    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // data is required. A missing key or a non-array value makes getJSONArray throw before any
        // reply is added.
        JSONArray dataArray = json.getJSONArray("data");

        for (int i = 0; i < dataArray.length(); i++) {
            if (replies == null)
                replies = new ArrayList<HotLineReply>();
            HotLineReply reply = new HotLineReply();
            reply.parse(dataArray.getJSONObject(i));
            replies.add(reply);
        }
    }

    @Override
    public void parseArray(JSONArray dataArray) throws JSONException {

        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                if (replies == null)
                    replies = new ArrayList<HotLineReply>();
                HotLineReply reply = new HotLineReply();
                // An element that is not an object, or that lacks reply, throws JSONException and
                // leaves the replies parsed before it in the list.
                reply.parse(dataArray.getJSONObject(i));
                replies.add(reply);
            }
        }

    }
}
