/*
 * Parses a community topic page: posts from the data array, plus related news, topic details and
 * share data from extras. items and relatedNews are created lazily, so each stays null until there
 * is something to put in it. Share data is attached only when a topic exists; topical is parsed
 * before share in the same call. getItems and getCommunityItems return the same list.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.share.ShareBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeCommunityList extends ListEntity<LifeCommunityItem> {

    //话题信息
    private LifeCommunityTopic topic;

    /**
     * Null until parseJson meets a non-empty data array. After an empty array, getItems still
     * returns null, whereas LifeList and LifeCommentList start with an empty list.
     */
    private List<LifeCommunityItem> items;

    public LifeCommunityTopic getTopic() {
        return topic;
    }

    public void setTopic(LifeCommunityTopic topic) {
        this.topic = topic;
    }

    @Override
    public List<LifeCommunityItem> getItems() {
        return items;
    }

    private LifeRelatedNewsList relatedNews;

    public List<LifeCommunityItem> getCommunityItems() {
        return items;
    }

    public void setItems(List<LifeCommunityItem> items) {
        this.items = items;
    }

    public LifeRelatedNewsList getRelatedNews() {
        return relatedNews;
    }

    public void setRelatedNews(LifeRelatedNewsList relatedNews) {
        this.relatedNews = relatedNews;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // Required key: when data is missing, JSONException is thrown before extras is read.
        JSONArray itemArray = jsonObject.getJSONArray("data");
        for (int i = 0; i < itemArray.length(); i++) {
            LifeCommunityItem item = new LifeCommunityItem();
            item.parseJson(itemArray.getJSONObject(i));
            // The list is created inside the loop, so a data array with zero elements creates no
            // list.
            if (items == null)
                items = new ArrayList<>();
            items.add(item);
        }

        //解析 extras
        if (jsonObject.has("extras")) {
            JSONObject extraObject = jsonObject.getJSONObject("extras");

            if (extraObject.has("related_news")) {
                JSONArray relatedNewsArray = extraObject.getJSONArray("related_news");
                // An existing list is reused, so a repeated parse appends more related entries to
                // it.
                if (relatedNews == null)
                    relatedNews = new LifeRelatedNewsList();
                relatedNews.parseArray(relatedNewsArray);
            }
            if (extraObject.has("topical")) {
                // An existing topic is reused and updated in place.
                if (this.topic == null)
                    this.topic = new LifeCommunityTopic();
                topic.parseJson(extraObject.getJSONObject("topical"));
            }
            if (extraObject.has("share")) {
                ShareBean shareBean = new ShareBean();
                shareBean.parseJson(extraObject.getJSONObject("share"));
                // When no topical block has ever been parsed, the ShareBean is dropped.
                if (this.topic != null)
                    topic.setShare(shareBean);
            }
        }

    }
}
