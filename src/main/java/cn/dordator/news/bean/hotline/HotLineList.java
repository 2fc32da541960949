/*
 * Parses a page of online tip entries. The list's parse reads the data array and builds one
 * HotLineItem per element. Each item's parse first calls the superclass parse, then reads pics,
 * adopt_news, short_video and share by hand. Items also carry review state, author details and
 * counters, with helpers that turn status, location and video into values ready for display. Every
 * parse call appends to the existing lists, so each response needs a fresh object.
 */
package cn.dordator.news.bean.hotline;

import android.text.TextUtils;

import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.share.ShareBean;
import cn.dordator.news.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 在线报料列表实体类
 */
public class HotLineList extends ListEntity<HotLineList.HotLineItem> {

    /**
     * Starts empty and is returned directly by getItems, so callers see the same list that parse
     * appends to.
     */
    List<HotLineItem> items = new ArrayList<HotLineItem>();

    @Override
    public List<HotLineItem> getItems() {
        return items;
    }

    /**
     * One tip or topic entry. It is a static nested class, so it can be created without a list
     * instance.
     */
    public static class HotLineItem extends cn.dordator.news.bean.Entity {
        public ShortVideo getShortVideo() {
            // Never returns null. Without a short_video key it returns a blank video whose
            // isPlayable is false, so callers need no null check.
            return shortVideo == null ? new ShortVideo("", "", 0) : shortVideo;
        }

        public void setShortVideo(ShortVideo shortVideo) {
            this.shortVideo = shortVideo;
        }

        public ShareBean getShare() {
            return share;
        }

        public String getCategory() {
            return category;
        }

        public String getLocationText() {
            // Falls back to a fixed "location not public" label when init_location is null or
            // empty.
            return StringUtils.isEmpty(initLocation) ? "位置信息未公开" : initLocation;
        }

        public int getShowAddress() {
            return this.showAddress;
        }

        public String getDeniedReason() {
            return deniedReason;
        }

        public void setDeniedReason(String deniedReason) {
            this.deniedReason = deniedReason;
        }

        ShareBean share;
        /**
         * Both are set only by parse, and only when their keys are present. getShare can therefore
         * return null, while getShortVideo substitutes a blank video.
         */
        ShortVideo shortVideo;
        /** 类别：trail（爆料）或 subject（话题） */
        @EntityDescribe(name = "type", needOpt = true)
        private String category;
        @EntityDescribe(name = "is_show_address", needOpt = true)
        private int showAddress;
        @EntityDescribe(name = "denied_reason", needOpt = true)
        private String deniedReason;
        @EntityDescribe(name = "nickname")
        private String nickname;
        @EntityDescribe(name = "uid")
        private int uid;
        @EntityDescribe(name = "text")
        private String text;
        @EntityDescribe(name = "is_anonym")
        private boolean anonymous;
        @EntityDescribe(name = "pic_amount")
        private int picAmount;
        @EntityDescribe(name = "att_amount")
        private int attAmount;
        @EntityDescribe(name = "comment_amount")
        private int commentAmount;
        @EntityDescribe(name = "good_amount")
        private int goodAmount;

        public int getIsReward() {
            return isReward;
        }

        public void setIsReward(int isReward) {
            this.isReward = isReward;
        }

        @EntityDescribe(name = "address")
        private String address;
        @EntityDescribe(name = "reward")
        private int reward;
        @EntityDescribe(name = "status")
        private int status;

        /**
         * 状态，0待审核，2未通过.
         *
         * @return 状态信息
         */
        public String getStatusText() {
            // Status 0 gives the pending label, 2 gives the rejected label, and any other value,
            // such as 1, gives an empty string. isPendingOrRejected tests the same two codes.
            return status == 0 ? "待审核" : status == 2 ? "未通过" : "";
        }

        @EntityDescribe(name = "time")
        private int time;
        @EntityDescribe(name = "avatar")
        private String avatar;
        @EntityDescribe(name = "init_location", needOpt = true)
        private String initLocation;

        /**
         * Set only by parse, from the first element of adopt_news. It stays null when that key is
         * absent or its array is empty.
         */
        private AdoptNews adoptNews;

        public AdoptNews getAdoptNews() {
            return adoptNews;
        }

        public void setAdoptNews(AdoptNews adoptNews) {
            this.adoptNews = adoptNews;
        }

        public boolean hasAdoptNews() {
            // True only when an adopted news object exists and its title is non-empty, so an
            // AdoptNews parsed with a blank title counts as none.
            return adoptNews != null && !TextUtils.isEmpty(adoptNews.getTitle());
        }

        /**
         * Created up front so getPics does not return null unless setPics passes null. parse adds
         * to this list rather than replacing it.
         */
        private List<String> pics = new ArrayList<>();

        public boolean isAnonymous() {
            return anonymous;
        }

        public void setAnonymous(boolean anonymous) {
            this.anonymous = anonymous;
        }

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

        public int getPicAmount() {
            return picAmount;
        }

        public void setPicAmount(int picAmount) {
            this.picAmount = picAmount;
        }

        public int getAttAmount() {
            return attAmount;
        }

        public void setAttAmount(int attAmount) {
            this.attAmount = attAmount;
        }

        public int getCommentAmount() {
            return commentAmount;
        }

        public void setCommentAmount(int commentAmount) {
            this.commentAmount = commentAmount;
        }

        public int getGoodAmount() {
            return goodAmount;
        }

        public void setGoodAmount(int goodAmount) {
            this.goodAmount = goodAmount;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getReward() {
            return reward;
        }

        public void setReward(int reward) {
            this.reward = reward;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public List<String> getPics() {
            return pics;
        }

        public void setPics(List<String> pics) {
            this.pics = pics;
        }

        /**
         * 判断是否为待审核或未通过状态
         */
        public boolean isPendingOrRejected() {
            return this.getStatus() == 0 || this.getStatus() == 2;
        }

        @Override
        public String getDeviceId() {
            return this.deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        @EntityDescribe(name = "device_id", needOpt = true)
        private String deviceId;

        /**
         * Read from the key isreward, which is separate from the reward field read from the key
         * reward.
         */
        @EntityDescribe(name = "isreward", needOpt = true)
        private int isReward;

        public int getEditor() {
            return editor;
        }

        public void setEditor(int editor) {
            this.editor = editor;
        }

        public boolean isEditorChecked() {
            return Utils.isTypeTwo(this.editor);
        }

        @EntityDescribe(name = "is_editor", needOpt = true)
        private int editor;

        /** 我的发布列表中，1 表示这一条是我的回复 */
        @EntityDescribe(name = "is_reply", needOpt = true)
        private int reply;

        /** 我的发布列表中消息按钮的动作：1 发表评论，其他为删除 */
        @EntityDescribe(name = "action_type", needOpt = true)
        private int actionType;

        /** 发布至今的天数，删除超过 5 天的爆料需要填写理由 */
        @EntityDescribe(name = "age", needOpt = true)
        private int age;

        public boolean isReplied() {
            // Only the value 1 counts as a reply; 0 or any other value does not.
            return reply == 1;
        }

        public int getActionType() {
            return actionType;
        }

        public int getAge() {
            return age;
        }

        @Override
        public void parse(JSONObject json) throws JSONException {
            super.parse(json);
            // getJSONArray throws JSONException when pics is absent or not an array, so every item
            // must carry it, even if the array is empty.
            JSONArray picArray = json.getJSONArray("pics");
            for (int j = 0; j < picArray.length(); j++) {
                // Rebuilds the list if setPics left it null before parsing.
                if (pics == null)
                    pics = new ArrayList<String>();
                pics.add(picArray.getString(j));
            }
            // Only the first element of adopt_news is used. An empty array leaves adoptNews null,
            // so hasAdoptNews returns false.
            if (json.has("adopt_news") && json.getJSONArray("adopt_news").length() != 0) {
                adoptNews = new AdoptNews();
                adoptNews.parse(json.getJSONArray("adopt_news").getJSONObject(0));
            }
            if (json.has("short_video")) {
                // The constructor arguments are blanks; the real values come from parsing the
                // short_video object.
                shortVideo = new ShortVideo("", "", 0);
                shortVideo.parse(json.getJSONObject("short_video"));
            }
            if (json.has("share")) {
                share = new ShareBean();
                share.parse(json.getJSONObject("share"));
            }
        }
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        // The superclass parse runs on the whole response first. After that, data must be present
        // as an array, or getJSONArray throws JSONException before any item is added.
        super.parse(json);
        JSONArray dataArray = json.getJSONArray("data");
        // Each element becomes a new HotLineItem appended after any existing items; an empty data
        // array adds nothing. An element that fails to parse throws, and the items added before it
        // stay in the list.
        for (int i = 0; i < dataArray.length(); i++) {
            if (items == null)
                items = new ArrayList<HotLineItem>();
            HotLineItem item = new HotLineItem();
            item.parse(dataArray.getJSONObject(i));
            items.add(item);
        }
    }
}
