/*
 * Holds one reply under a comment, with uid, nickname, avatar, text, reply time, floor and ding
 * amount. Its values come in through the inherited parseJson, which SubCommentList calls once for
 * each element of its array.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

/**
 * 子评论
 */
public class SubComment extends Entity {
    @EntityDescribe(name = "uid")
    int uid;
    @EntityDescribe(name = "nickname")
    String nickname;
    @EntityDescribe(name = "avatar")
    String avatar;
    @EntityDescribe(name = "text")
    String text;
    /**
     * Kept as a long, unlike the int time fields of the other comment types, so values beyond the
     * int range fit without overflow.
     */
    @EntityDescribe(name = "rtime")
    long replyTime;
    @EntityDescribe(name = "floor")
    int floor;
    @EntityDescribe(name = "ding_amount")
    int dingAmount;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setDingAmount(int dingAmount) {
        this.dingAmount = dingAmount;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(long replyTime) {
        this.replyTime = replyTime;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getDingAmount() {
        return dingAmount;
    }
}
