/*
 * Reads banner slides from extras.ask_news, not from the data array the other list classes use.
 * Each element becomes a Slide with a title, text and picture address. The slide is appended to
 * slides, which getItems returns.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 焦点图信息
 */
public class SlideList extends ListEntity<SlideList.Slide> {

    private List<Slide> slides = new ArrayList<Slide>();

    @Override
    public List<Slide> getItems() {
        return slides;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // getJSONObject throws JSONException when extras is missing or not an object. An extras
        // block without ask_news leaves slides unchanged.
        JSONObject extraObject = jsonObject.getJSONObject("extras");
        if (extraObject != null && extraObject.has("ask_news")) {
            JSONArray askNewsArray = extraObject.getJSONArray("ask_news");
            // Appends in array order without clearing, so parsing twice duplicates the slides.
            for (int i = 0; i < askNewsArray.length(); i++) {
                Slide slide = new Slide();
                slide.parseJson(askNewsArray.getJSONObject(i));
                slides.add(slide);
            }
        }
    }

    /**
     * 焦点图
     */
    public class Slide extends Entity {

        @EntityDescribe(name = "title")
        private String title;

        @EntityDescribe(name = "text")
        private String text;

        /**
         * Holds the value of the pic key under the name picUrl.
         */
        @EntityDescribe(name = "pic")
        private String picUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getPicUrl() {
            return picUrl;
        }
    }
}
