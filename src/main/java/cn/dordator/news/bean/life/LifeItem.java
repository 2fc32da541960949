/*
 * Models one life question entry. The inherited Entity parse fills the tagged fields, then
 * parseJson appends every string in the pics array to pics. Review state comes from verify_code
 * alone: isAuditPending and getStatusText both single out codes 0 and 2. share is untagged;
 * LifeCommentList attaches it from the extras block after parsing info.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.share.ShareBean;
import cn.dordator.news.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeItem extends Entity {
    /**
     * Package-private and untagged, so it stays null unless setShare or same-package code assigns
     * it.
     */
    ShareBean share;
    /**
     * Two fields carry the is_hide tag: hidden here and hideFlag further down, which is also
     * flagged needOpt. Each has its own getter and setter.
     */
    @EntityDescribe(name = "is_hide")
    private boolean hidden;
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public ShareBean getShare() {
        return share;
    }

    public void setShare(ShareBean share) {
        this.share = share;
    }

    /** The question is closed and takes no more answers. */
    @EntityDescribe(name = "is_close", needOpt = true)
    private boolean closed;

    /**
     * closed has a getter but no setter in this class.
     */
    public boolean isClosed() {
        return closed;
    }

    /** In my posts list, 1 means this entry is my answer. */
    @EntityDescribe(name = "is_reply", needOpt = true)
    private int reply;

    /**
     * True only for exactly 1; 0, 2 or any other value reads as false.
     */
    public boolean isReplied() {
        return reply == 1;
    }

    @EntityDescribe(name = "verify_code")
    private int verifyCode;

    public int getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(int verifyCode) {
        this.verifyCode = verifyCode;
    }

    @EntityDescribe(name = "category_id")
    private int categoryId;//分类id

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    @EntityDescribe(name = "best_reply_id",needOpt=true)
    private int bestReplyId;

    public int getBestReplyId() {
        return bestReplyId;
    }

    public void setBestReplyId(int bestReplyId) {
        this.bestReplyId = bestReplyId;
    }

    /**
     * Stored apart from verifyCode; the review helpers below read only verifyCode, never this
     * field.
     */
    @EntityDescribe(name = "status")
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * True for verifyCode 0 or 2, the same two codes getStatusText labels. Any other value, such
     * as 1, gives false.
     */
    public boolean isAuditPending(){

        return this.getVerifyCode() == 0 || this.getVerifyCode() == 2;
    }
    public String getStatusText(){

        // Maps 0 to 待审核 (awaiting review) and 2 to 未通过 (not passed). Any other code gives a single
        // space rather than an empty string; for example, verifyCode 1 returns " ".
        return this.getVerifyCode() == 0 ? "待审核" : this.getVerifyCode() == 2 ? "未通过" : " ";
    }


    @EntityDescribe(name = "nickname")
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @EntityDescribe(name = "uid")
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @EntityDescribe(name = "device_id",needOpt=true)
    private String deviceId;

    /**
     * Overrides the Entity getter to return this class's device_id field, which here is flagged
     * needOpt.
     */
    @Override
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @EntityDescribe(name = "title")
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @EntityDescribe(name = "text")
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @EntityDescribe(name = "comment_amount")
    private int commentAmount;

    public int getCommentAmount() {
        return commentAmount;
    }

    public void setCommentAmount(int commentAmount) {
        this.commentAmount = commentAmount;
    }

    @EntityDescribe(name = "is_hide",needOpt=true)
    private boolean hideFlag;

    public boolean getHideFlag() {
        return hideFlag;
    }

    public void setHideFlag(boolean hideFlag) {
        this.hideFlag = hideFlag;
    }

    @EntityDescribe(name = "time")
    private int time;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @EntityDescribe(name = "clazz")
    private String clazz;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    @EntityDescribe(name = "avatar")
    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @EntityDescribe(name = "category_name")
    private String categoryName;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @EntityDescribe(name = "pic_amount")
    private int picAmount;

    public int getPicAmount() {
        return picAmount;
    }

    public void setPicAmount(int picAmount) {
        this.picAmount = picAmount;
    }
    @EntityDescribe(name = "is_pass",needOpt=true)
    private boolean passed;

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    @EntityDescribe(name = "is_editor",needOpt = true)
    private int editorFlag;

    public int getEditorFlag() { return editorFlag; }

    public void setEditorFlag(int editorFlag) { this.editorFlag = editorFlag; }

    /**
     * Delegates entirely to Utils.isTypeTwo on the raw flag.
     */
    public boolean isEditor(){ return Utils.isTypeTwo(editorFlag);}
    /**
     * Starts as an empty list that parseJson appends to. setPics may replace it, even with null,
     * in which case the loop below creates a fresh list.
     */
    private List<String> pics = new ArrayList<>();

    public List<String> getPics() {
        return pics;
    }

    public void setPics(List<String> pics) {
        this.pics = pics;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // getJSONArray throws JSONException when pics is missing or not an array, so every parsed
        // entry must carry it, even empty. The throw comes after the base fields have already been
        // filled.
        JSONArray picArray = jsonObject.getJSONArray("pics");


        // Appends without clearing, so parsing the same object twice doubles the pictures; for
        // example, two addresses parsed twice give four entries.
        for (int i = 0; i < picArray.length(); i++) {
            if (pics == null)
                pics = new ArrayList<>();
            String pic = picArray.getString(i);
            this.pics.add(pic);
        }
    }
}
