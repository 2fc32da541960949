/*
 * Holds one decoded JSON record. Its scalar fields are tagged with @EntityDescribe key names and
 * exposed through plain getters and setters, while the picture list is filled by the parse
 * override. parse runs the inherited Entity.parse on the whole object first and only then walks
 * the pics array, so the tagged fields are already set before any picture is added. LocalList
 * creates one instance for each element of its data array and calls parse on it.
 */
package cn.dordator.news.bean.local;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalItem extends Entity {

    @EntityDescribe(name = "title")
    private String title;

    /**
     * Only title, type, link and category_name are tagged without needOpt; every other key in this
     * class sets needOpt = true.
     */
    @EntityDescribe(name = "published_at", needOpt = true)
    private int publishedAt;

    @EntityDescribe(name = "wap_title", needOpt = true)
    private String wapTitle;

    @EntityDescribe(name = "type")
    private String type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(int publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getWapTitle() {
        return wapTitle;
    }

    public void setWapTitle(String wapTitle) {
        this.wapTitle = wapTitle;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDiscounts() {
        return discounts;
    }

    public void setDiscounts(String discounts) {
        this.discounts = discounts;
    }

    public int getAttentionCount() {
        return attentionCount;
    }

    public void setAttentionCount(int attentionCount) {
        this.attentionCount = attentionCount;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public int getToTime() {
        return toTime;
    }

    public void setToTime(int toTime) {
        this.toTime = toTime;
    }

    public int getFromTime() {
        return fromTime;
    }

    public void setFromTime(int fromTime) {
        this.fromTime = fromTime;
    }

    public int getPicAmount() {
        return picAmount;
    }

    public void setPicAmount(int picAmount) {
        this.picAmount = picAmount;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(int catalogId) {
        this.catalogId = catalogId;
    }

    public int getCommentAmount() {
        return commentAmount;
    }

    public void setCommentAmount(int commentAmount) {
        this.commentAmount = commentAmount;
    }

    @EntityDescribe(name = "link")
    private String link;

    @EntityDescribe(name = "comment_amount", needOpt = true)
    private int commentAmount;

    @EntityDescribe(name = "catalog_id", needOpt = true)
    private int catalogId;

    @EntityDescribe(name = "pic_amount", needOpt = true)
    private int picAmount;

    @EntityDescribe(name = "category_name")
    private String categoryName;

    @EntityDescribe(name = "summary", needOpt = true)
    private String summary;

    @EntityDescribe(name = "from_time", needOpt = true)
    private int fromTime;

    @EntityDescribe(name = "to_time", needOpt = true)
    private int toTime;

    @EntityDescribe(name = "attention_count", needOpt = true)
    private int attentionCount;

    @EntityDescribe(name = "shop_name", needOpt = true)
    private String shopName;

    @EntityDescribe(name = "discounts", needOpt = true)
    private String discounts;

    private List<String> pics = new ArrayList<String>();

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in this
     * item.
     */
    public List<String> getPics() {
        return pics;
    }

    @Override
    public void parse(JSONObject obj) throws JSONException {
        super.parse(obj);
        // getJSONArray throws JSONException when pics is missing or not an array; by then
        // super.parse has already run, so the exception leaves an item whose tagged fields are set
        // but with no new pictures added.
        JSONArray items = obj.getJSONArray("pics");
        for (int i = 0; i < items.length(); i++) {
            // Entries are appended in array order, so index 0 of getPics matches index 0 of the
            // JSON array.
            pics.add(items.getString(i));
        }
    }
}
