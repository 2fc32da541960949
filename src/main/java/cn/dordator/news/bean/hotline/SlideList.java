/*
 * Parses a response into Slide entries taken from extras.today_topic. Each entry is a title, text,
 * focus value and picture read through EntityDescribe keys. After the superclass parse, a missing
 * extras object or a missing today_topic key leaves the list empty instead of throwing. A
 * today_topic value that is not an array still throws JSONException.
 */
package cn.dordator.news.bean.hotline;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideList extends ListEntity<SlideList.Slide> {
    /**
     * Appended to on every parse call and returned directly by getItems.
     */
    List<Slide> slides = new ArrayList<>();

    @Override
    public List<Slide> getItems() {
        return slides;
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        if (json.has("extras")) {
            JSONObject dataJson = json.getJSONObject("extras");
            if (dataJson != null && dataJson.has("today_topic")) {
                JSONArray dataArray = dataJson.getJSONArray("today_topic");
                // Each element must be a JSON object; otherwise getJSONObject throws, and the
                // slides added before it remain in the list.
                for (int i = 0; i < dataArray.length(); i++) {
                    Slide slide = new Slide();
                    slide.parse(dataArray.getJSONObject(i));
                    slides.add(slide);
                }
            }
        }
    }

    /**
     * An inner class, so each Slide keeps a reference to the SlideList that built it.
     */
    public class Slide extends Entity {
        @EntityDescribe(name = "title")
        private String title;
        @EntityDescribe(name = "text")
        private String text;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setFocus(int focus) {
            this.focus = focus;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        @EntityDescribe(name = "focus")
        private int focus;

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public int getFocus() {
            return focus;
        }

        public String getPic() {
            return pic;
        }

        @EntityDescribe(name = "pic")
        private String pic;
    }
}
