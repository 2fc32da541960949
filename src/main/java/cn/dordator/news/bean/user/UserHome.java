/*
 * Holds a user's home data (uid, nickname, avatar, sex, message count and editor flag) plus an
 * optional nested StatEntity of counters. parseJson lets Entity fill the annotated fields, then
 * builds stat by hand from a stats object only when one is present and has keys. Two static
 * helpers read stored preferences through PreferenceHelper and AppContext, independent of any
 * instance.
 */
package cn.dordator.news.bean.user;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class UserHome extends Entity {

    @EntityDescribe(name = "uid")
    private int uid;
    @EntityDescribe(name = "nickname")
    private String nickname;
    @EntityDescribe(name = "avatar")
    private String avatar;
    @EntityDescribe(name = "sex")
    private String sex;
    @EntityDescribe(name = "messages")
    private int messages;
    @EntityDescribe(name = "is_editor", needOpt = true)
    private int isEditor;
    private StatEntity stat;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getMessages() {
        return messages;
    }

    public void setMessages(int messages) {
        this.messages = messages;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;

    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setStat(StatEntity stat) {
        this.stat = stat;

    }

    public int getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSex() {
        return sex;
    }

    public StatEntity getStat() {
        return stat;
    }

    public int getIsEditor() {
        return isEditor;
    }

    public void setIsEditor(int isEditor) {
        this.isEditor = isEditor;
    }

    /**
     * Leaves the test on the raw isEditor value to Utils.isTypeTwo; getIsEditor returns the raw
     * number itself.
     */
    public boolean isEditor() {
        return Utils.isTypeTwo(isEditor);
    }


    @Override
    public void parseJson(JSONObject obj) throws JSONException {
        super.parseJson(obj);
        // optJSONObject returns null instead of throwing when stats is absent or not an object, so
        // a missing block is tolerated.
        JSONObject stats = obj.optJSONObject("stats");
        // An empty stats object {} counts as missing: stat keeps its previous value, null on a
        // fresh instance, rather than becoming a StatEntity of zeros.
        if (stats != null && stats.keys().hasNext()) {
            stat = new StatEntity();
            stat.parseJson(stats);
        }
    }


    /**
     * Counters are ints that stay 0 for any key Entity leaves unfilled; its messages field is
     * separate from UserHome.messages.
     */
    public static class StatEntity extends Entity {

        @EntityDescribe(name = "coins")
        private int coins;
        @EntityDescribe(name = "medals")
        private int medals;
        @EntityDescribe(name = "favorites")
        private int favorites;
        @EntityDescribe(name = "related")
        private int related;
        @EntityDescribe(name = "releases")
        private int releases;
        @EntityDescribe(name = "messages")
        private int messages;
        //未读消息
        @EntityDescribe(name = "unread_msg")
        private int unreadMsg;

        public void setCoins(int coins) {
            this.coins = coins;
        }

        public void setMedals(int medals) {
            this.medals = medals;
        }

        public void setFavorites(int favorites) {
            this.favorites = favorites;
        }

        public void setRelated(int related) {
            this.related = related;
        }

        public void setReleases(int releases) {
            this.releases = releases;
        }

        public int getCoins() {
            return coins;
        }

        public int getMedals() {
            return medals;
        }

        public int getFavorites() {
            return favorites;
        }

        public int getRelated() {
            return related;
        }

        public int getReleases() {
            return releases;
        }

        public int getMessages() {
            return messages;
        }

        public void setMessages(int messages) {
            this.messages = messages;
        }

        public int getUnreadMsg() {
            return unreadMsg;
        }

        public void setUnreadMsg(int unreadMsg) {
            this.unreadMsg = unreadMsg;
        }
    }

    //积分
    public static Boolean isJifenOff() {
        // Returns false when nothing is stored yet; the preference file and key share the same
        // name.
        return PreferenceHelper.readBoolean(AppContext.getInstance(), "jifen_off", "jifen_off", false);
    }

    public static String getJifenUrl() {
        // Returns an empty string, not null, when no value is stored.
        return PreferenceHelper.readString(AppContext.getInstance(), "jifen_url", "jifen_url", "");
    }
}
