/*
 * Holds one normal news article parsed from a JSON object, together with nested entity types for
 * its trails, votes with their options, gallery images, related links and comments. parseJson lets
 * the inherited parse handle the annotated scalar fields, then fills each unannotated list field
 * through a static helper that parses every array element into a fresh entity. Most of these
 * helpers return null when given a null or empty array, so the list getters may return null.
 * Medals inside a comment are the exception and come back as a list. The share block is optional,
 * and getShare substitutes an all-empty ShareBean when it is absent.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.bean.share.ShareBean;
import cn.dordator.news.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 普通新闻
 */
public class NormalNews extends NewsEntity {

    /**
     * Backs getId and setId, which override the inherited id accessors so that the entity's id is
     * this article id.
     */
    @EntityDescribe(name = "id")
    private int newsId;
    @EntityDescribe(name = "title")
    private String title;
    @EntityDescribe(name = "time")
    private int time;
    @EntityDescribe(name = "link")
    private String link;
    @EntityDescribe(name = "expert_name")
    private String expertName;
    @EntityDescribe(name = "is_expert")
    private boolean isExpert;
    @EntityDescribe(name = "is_pub")
    private boolean isPub;
    @EntityDescribe(name = "pv")
    private int pv;
    @EntityDescribe(name = "property")
    private int property;

    /**
     * Never returns null. When parseJson saw no share key, a new ShareBean built from six empty
     * strings is returned on every call, so changes made to that object are not kept in this
     * article.
     */
    public ShareBean getShare() {
        return share == null ? new ShareBean("", "", "", "", "", "") : share;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public List<Gallery> getGalleries() {
        return galleries;
    }

    /**
     * Builds a new list holding each gallery entry's pic in gallery order. Together with
     * getGalleryTexts it gives parallel lists, so index i of both belongs to the same entry.
     * Example: entries (a.jpg, first) and (b.jpg, second) give [a.jpg, b.jpg] here and [first,
     * second] there.
     */
    public List<String> getGalleryPics() {
        List<String> pics = new ArrayList<String>();
        for (Gallery gallery : galleries) {
            pics.add(gallery.pic);
        }
        return pics;
    }

    /**
     * Same walk as getGalleryPics but collects text, so the two lists line up index by index.
     */
    public List<String> getGalleryTexts() {
        List<String> texts = new ArrayList<String>();
        for (Gallery gallery : galleries) {
            texts.add(gallery.text);
        }
        return texts;
    }

    public void setGalleries(List<Gallery> galleries) {
        this.galleries = galleries;
    }

    /**
     * Package-private. parseJson sets it only when the JSON has a share key; otherwise it stays
     * null and getShare masks that.
     */
    ShareBean share;

    @EntityDescribe(name = "newsfrom")
    private String newsFrom;

    @EntityDescribe(name = "catalog_name")
    private String catalogName;

    @EntityDescribe(name = "editor")
    private String editor;

    @EntityDescribe(name = "comment_open")
    private int commentOpen2;

    @EntityDescribe(name = "water_mark",needOpt = true)
    private int waterMark;


    /**
     * The six list fields below carry no annotation. parseJson fills them by hand after the
     * inherited parse, and each stays null when its JSON array is empty.
     */
    private List<Trail> trails;

    private List<Vote> votes;

    private List<Related> related;

    private List<DingyueHao> subscribes;

    private List<Comments> comments;

    private List<Gallery> galleries;

    public boolean isPub() {
        return isPub;
    }

    public int getProperty() {
        return property;
    }

    public void setProperty(int property) {
        this.property = property;
    }

    public int getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(int waterMark) {
        this.waterMark = waterMark;
    }

    public static class Trail extends Entity {
        @EntityDescribe(name = "trailid")
        private int trailId;
        @EntityDescribe(name = "text")
        private String text;

        public void setTrailId(int trailId) {
            this.trailId = trailId;
        }

        public int getTrailId() {
            return trailId;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Turns each element of the array into a Trail via parseJson and keeps array order.
         * Returns null, not an empty list, for a null or zero-length array. Any element that is
         * not a JSON object makes getJSONObject throw JSONException.
         */
        public static List<Trail> fromJsonArray(JSONArray jsonArray) throws JSONException {
            List<Trail> list = null;
            if (jsonArray != null && jsonArray.length() != 0) {
                list = new ArrayList<Trail>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    Trail entity = new Trail();
                    entity.parseJson(jsonArray.getJSONObject(i));
                    list.add(entity);
                }
            }

            return list;
        }
    }

    /**
     * A poll attached to the article; unlike its sibling types it also parses its option list
     * after the annotated fields.
     */
    public static class Vote extends Entity {
        @EntityDescribe(name = "vote_id")
        private int voteId;

        @EntityDescribe(name = "vote_text")
        private String voteText;
        @EntityDescribe(name = "vote_amount")
        private int voteAmount;

        /**
         * Not annotated; filled only by Vote.parseJson.
         */
        private List<Vote_options> options;

        public void setVoteId(int vote_id) {
            this.voteId = vote_id;
        }

        public int getVoteId() {
            return voteId;
        }

        public void setVoteText(String vote_text) {
            this.voteText = vote_text;
        }

        public String getVoteText() {
            return voteText;
        }

        public void setVoteAmount(int vote_amount) {
            this.voteAmount = vote_amount;
        }

        public int getVoteAmount() {
            return voteAmount;
        }

        public void setOptions(List<Vote_options> vote_options) {
            this.options = vote_options;
        }

        public List<Vote_options> getOptions() {
            return options;
        }

        @Override
        public void parseJson(JSONObject jsonObject) throws JSONException {
            super.parseJson(jsonObject);
            // getJSONArray throws JSONException when vote_options is missing, so every vote object
            // must carry that key. An empty array leaves options null.
            this.options = Vote_options.fromJsonArray(jsonObject.getJSONArray("vote_options"));
        }

        /**
         * Same pattern as Trail.fromJsonArray, but each element goes through the overriding
         * parseJson above, so its options are parsed too.
         */
        public static List<Vote> fromJsonArray(JSONArray jsonArray) throws JSONException {
            List<Vote> list = null;
            if (jsonArray != null && jsonArray.length() != 0) {
                list = new ArrayList<Vote>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    Vote entity = new Vote();
                    entity.parseJson(jsonArray.getJSONObject(i));
                    list.add(entity);
                }
            }

            return list;
        }
    }

    /**
     * One choice within a vote, with its id, text and number read from the vote_option keys.
     */
    public static class Vote_options extends Entity {
        @EntityDescribe(name = "vote_option_id")
        private int optionId;

        @EntityDescribe(name = "vote_option_text")
        private String optionText;

        @EntityDescribe(name = "vote_option_num")
        private int optionNum;

        public void setOptionId(int vote_option_id) {
            this.optionId = vote_option_id;
        }

        public int getOptionId() {
            return optionId;
        }

        public void setOptionText(String vote_option_text) {
            this.optionText = vote_option_text;
        }

        public String getOptionText() {
            return optionText;
        }

        public void setOptionNum(int vote_option_num) {
            this.optionNum = vote_option_num;
        }

        public int getOptionNum() {
            return optionNum;
        }

        /**
         * Returns null for null or empty input, as the other list helpers do.
         */
        public static List<Vote_options> fromJsonArray(JSONArray jsonArray) throws JSONException {
            List<Vote_options> list = null;
            if (jsonArray != null && jsonArray.length() != 0) {
                list = new ArrayList<Vote_options>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    Vote_options entity = new Vote_options();
                    entity.parseJson(jsonArray.getJSONObject(i));
                    list.add(entity);
                }
            }

            return list;
        }
    }

    /**
     * These fields are private to this nested class but are read directly by the outer
     * getGalleryPics and getGalleryTexts, which Java allows within one top-level class.
     */
    public static class Gallery extends Entity {
        @EntityDescribe(name = "pic")
        private String pic;

        @EntityDescribe(name = "text")
        private String text;

        /**
         * Null for null or empty input, which leaves the outer galleries field null after
         * parseJson.
         */
        public static List<Gallery> fromJsonArray(JSONArray jsonArray) throws JSONException {
            List<Gallery> list = null;
            if (jsonArray != null && jsonArray.length() != 0) {
                list = new ArrayList<Gallery>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    Gallery entity = new Gallery();
                    entity.parseJson(jsonArray.getJSONObject(i));
                    list.add(entity);
                }
            }

            return list;
        }
    }

    public static class Related extends Entity {
        @EntityDescribe(name = "id")
        private int relatedId;

        @EntityDescribe(name = "title")
        private String title;

        @EntityDescribe(name = "pic")
        private String pic;

        @EntityDescribe(name = "link")
        private String link;

        @EntityDescribe(name = "type")
        private String type;

        @Override
        public void setId(int id) {
            // Overrides the inherited id accessors to use relatedId, the field annotated with id,
            // so getId reports the related item's own id.
            this.relatedId = id;
        }

        @Override
        public int getId() {
            return relatedId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getPic() {
            return pic;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getLink() {
            return link;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Same list pattern: null for null or empty input.
         */
        public static List<Related> fromJsonArray(JSONArray jsonArray) throws JSONException {
            List<Related> list = null;
            if (jsonArray != null && jsonArray.length() != 0) {
                list = new ArrayList<Related>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    Related entity = new Related();
                    entity.parseJson(jsonArray.getJSONObject(i));
                    list.add(entity);
                }
            }

            return list;
        }
    }

    /**
     * A comment under the article, carrying nickname, text, avatar, ding count, uid, time, an
     * editor marker and a list of SmallMedal entries.
     */
    public static class Comments extends Entity {

        @EntityDescribe(name = "nickname")
        private String nickname;

        @EntityDescribe(name = "hide_nick_name")
        private boolean hideNickName;

        public boolean isHideNickName() {
            return hideNickName;
        }

        @EntityDescribe(name = "text")
        private String text;

        @EntityDescribe(name = "avatar")
        private String avatar;

        @EntityDescribe(name = "ding")
        private int ding;

        @EntityDescribe(name = "uid")
        private int uid;

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        @EntityDescribe(name = "time")
        private int time;

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setDing(int ding) {
            this.ding = ding;
        }

        public int getDing() {
            return ding;
        }

        /**
         * Not annotated; filled by parseJson through parseMedals.
         */
        List<SmallMedal> medals;
        @EntityDescribe(name = "is_editor", needOpt = true)
        int isEditor;

        public List<SmallMedal> getMedals() {
            return medals;
        }

        public void setMedals(List<SmallMedal> medals) {
            this.medals = medals;
        }

        public int getIsEditor() {
            return isEditor;
        }

        public void setIsEditor(int isEditor) {
            this.isEditor = isEditor;
        }

        /**
         * 是否是编辑标志
         */
        public boolean isEditorFlagged() {
            return Utils.isTypeTwo(isEditor);
        }

        @Override
        public void parseJson(JSONObject jsonObject) throws JSONException {
            super.parseJson(jsonObject);
            // getJSONArray throws JSONException when medals is absent, so each comment object must
            // include the key, even as an empty array.
            JSONArray jsonArray = jsonObject.getJSONArray("medals");
            medals = parseMedals(jsonArray);
        }

        /**
         * Each element runs through Comments.parseJson, so medals are parsed as well. Returns null
         * for null or empty input.
         */
        public static List<Comments> fromJsonArray(JSONArray jsonArray) throws JSONException {
            List<Comments> list = null;
            if (jsonArray != null && jsonArray.length() != 0) {
                list = new ArrayList<Comments>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    Comments entity = new Comments();
                    entity.parseJson(jsonArray.getJSONObject(i));
                    list.add(entity);
                }
            }

            return list;
        }

        /**
         * Unlike the fromJsonArray helpers, returns an empty list rather than null for a null or
         * empty array, so getMedals is non-null after a successful parse.
         */
        public List<SmallMedal> parseMedals(JSONArray jsonArray) throws JSONException {
            List<SmallMedal> list = null;
            if (jsonArray != null && jsonArray.length() != 0) {
                list = new ArrayList<SmallMedal>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    SmallMedal entity = new SmallMedal();
                    entity.parseJson(jsonArray.getJSONObject(i));
                    list.add(entity);
                }
            } else {
                list = new ArrayList<SmallMedal>();
            }

            return list;
        }
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // Each of these six keys must be present. getJSONArray throws JSONException on a missing
        // key, which stops parsing and leaves the later lists unchanged.
        this.trails = Trail.fromJsonArray(jsonObject.getJSONArray("trail"));
        this.votes = Vote.fromJsonArray(jsonObject.getJSONArray("vote"));
        this.related = Related.fromJsonArray(jsonObject.getJSONArray("related"));
        // Subscriptions are parsed by DingyueHao.parseList rather than by a nested helper of this
        // class.
        this.subscribes = DingyueHao.parseList(jsonObject.getJSONArray("subscribe"));
        this.comments = Comments.fromJsonArray(jsonObject.getJSONArray("comments"));
        this.galleries = Gallery.fromJsonArray(jsonObject.getJSONArray("gallery"));
        // share is the only optional block here. Without it the field keeps its previous value,
        // which is null on a new instance.
        if (jsonObject.has("share")) {
            share = new ShareBean();
            share.parseJson(jsonObject.getJSONObject("share"));
        }
    }

    @Override
    public void setId(int newsId) {
        this.newsId = newsId;
    }

    @Override
    public int getId() {
        return newsId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setPv(int pv) {
        this.pv = pv;
    }

    public int getPv() {
        return pv;
    }

    public void setNewsFrom(String newsfrom) {
        this.newsFrom = newsfrom;
    }

    public String getNewsFrom() {
        return newsFrom;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public String getEditor() {
        return editor;
    }

    public void setCommentOpen2(int commentOpen2) {
        this.commentOpen2 = commentOpen2;
    }

    public int getCommentOpen2() {
        return commentOpen2;
    }

    public void setTrails(List<Trail> trails) {
        this.trails = trails;
    }

    public List<Trail> getTrails() {
        return trails;
    }

    public void setVotes(List<Vote> votes) {
        this.votes = votes;
    }

    public List<Vote> getVotes() {
        return votes;
    }

    public void setRelated(List<Related> related) {
        this.related = related;
    }

    public List<Related> getRelated() {
        return related;
    }

    public void setSubscribes(List<DingyueHao> subscribes) {
        this.subscribes = subscribes;
    }

    public List<DingyueHao> getSubscribes() {
        return subscribes;
    }

    public void setComments(List<Comments> comments) {
        this.comments = comments;
    }

    public List<Comments> getComments() {
        return comments;
    }

    public String getExpertName() {
        return expertName;
    }

    public void setExpertName(String expertName) {
        this.expertName = expertName;
    }

    public boolean isExpert() {
        return isExpert;
    }

    /**
     * Takes a boxed Boolean that is unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public void setExpert(Boolean isExpert) {
        this.isExpert = isExpert;
    }
}
