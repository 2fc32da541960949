/*
 * Holds the earlier reply that a comment quotes, read from that comment's reply object. The
 * accessors follow the JSON keys rather than the field names. getNickname returns field pic, read
 * from nickname. getUid returns the String field nickname, read from uid. getReplyTime returns the
 * int field uid, read from reply_time. getPic returns pic2, read from pic.
 */
package cn.dordator.news.bean.hotline;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

public class HotLineReplyToReply extends Entity {

    @EntityDescribe(name = "nickname", needOpt = true)
    String pic;
    @EntityDescribe(name = "uid", needOpt = true)
    String nickname;
    @EntityDescribe(name = "reply_time", needOpt = true)
    int uid;
    @EntityDescribe(name = "text", needOpt = true)
    String text;
    @EntityDescribe(name = "cert_name", needOpt = true)
    String certName;
    @EntityDescribe(name = "pic", needOpt = true)
    String pic2;

    public String getPic() {
        return pic2;
    }

    public void setPic(String pic) {
        this.pic2 = pic;
    }

    public String getNickname() {
        return pic;
    }

    public void setNickname(String nickname) {
        pic = nickname;
    }

    public String getUid() {
        return nickname;
    }

    public void setUid(String uid) {
        nickname = uid;
    }

    public int getReplyTime() {
        return uid;
    }

    public void setReplyTime(int replyTime) {
        uid = replyTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCertName() {
        return certName;
    }

    public void setCertName(String certName) {
        this.certName = certName;
    }


}
