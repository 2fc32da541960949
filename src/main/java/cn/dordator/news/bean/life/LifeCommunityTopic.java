/*
 * Describes a community topic, with its author, text, category, start and end times, and status
 * description. The inherited Entity parsing reads these from their tagged keys. share carries no
 * tag and is set from outside: LifeCommunityList attaches it after parsing the topical block. The
 * editor flag is kept as a raw int and judged through Utils.isTypeTwo.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.share.ShareBean;
import cn.dordator.news.utils.Utils;

public class LifeCommunityTopic extends Entity {

    public ShareBean getShare() {
        return share;
    }

    public void setShare(ShareBean share) {
        this.share = share;
    }

    /**
     * Package-private and untagged, so it stays null unless setShare or same-package code assigns
     * it.
     */
    ShareBean share;

    @EntityDescribe(name = "uid")
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @EntityDescribe(name = "nickname")
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @EntityDescribe(name = "text")
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @EntityDescribe(name = "category_name")
    private String categoryName;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Stored as the raw int received; nothing here converts it or compares it with toTime.
     */
    @EntityDescribe(name = "from_time")
    private int fromTime;//话题开始时间

    public int getFromTime() {
        return fromTime;
    }

    public void setFromTime(int fromTime) {
        this.fromTime = fromTime;
    }

    /**
     * Also a raw int, with no check that it falls after fromTime.
     */
    @EntityDescribe(name = "to_time")
    private int toTime;//话题结束时间

    public int getToTime() {
        return toTime;
    }

    public void setToTime(int toTime) {
        this.toTime = toTime;
    }

    @EntityDescribe(name = "avatar")
    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @EntityDescribe(name = "published_at")
    private int publishedAt;

    public int getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(int publishedAt) {
        this.publishedAt = publishedAt;
    }

    /**
     * Status arrives as ready-made text rather than a code, so no mapping is done here, unlike
     * LifeItem.getStatusText.
     */
    @EntityDescribe(name = "status_desc")
    private String statusDesc;

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    /**
     * is_editor is flagged needOpt here, while LifeCommentItem reads it without that flag.
     */
    @EntityDescribe(name = "is_editor",needOpt = true)
    private int editorFlag;

    public int getEditorFlag() { return editorFlag; }

    public void setEditorFlag(int editorFlag) { this.editorFlag = editorFlag; }

    /**
     * Delegates entirely to Utils.isTypeTwo on the raw flag.
     */
    public boolean isEditor(){ return Utils.isTypeTwo(editorFlag);}

}
