/*
 * Parses a list response whose extras object may carry slider and tab arrays, collecting each into
 * SlideItem entries that getItems and getTabs expose. Both lists start empty and are only appended
 * to, so neither getter returns null, and parsing one instance again keeps its earlier entries.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideList extends ListEntity<SlideList.SlideItem> {
    public final static String TYPE_WHEEL = "WHEEL";
    public final static String TYPE_TAB = "TABTYBE";

    List<SlideItem> slides = new ArrayList<SlideItem>();
    List<SlideItem> tabs = new ArrayList<SlideItem>();

    private String bindTips;

    @Override
    public List<SlideItem> getItems() {
        return slides;
    }

    /**
     * Tabs are kept apart from slides; getItems returns slides only.
     */
    public List<SlideItem> getTabs() {
        return tabs;
    }

    public String getBindTips() {
        return bindTips;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        // Without extras the method returns right after the inherited parse, leaving slides and
        // tabs empty and bindTips null.
        if (!jsonObject.has("extras")) {
            return;
        }
        JSONObject extras = jsonObject.getJSONObject("extras");
        if (extras != null) {
            // Each array is optional. A present one must hold JSON objects, or getJSONObject
            // throws JSONException.
            if (extras.has("slider")) {
                JSONArray jsonArray = extras.getJSONArray("slider");
                for (int i = 0; i < jsonArray.length(); i++) {
                    SlideItem slideItem = new SlideItem();
                    slideItem.parseJson(jsonArray.getJSONObject(i));
                    slides.add(slideItem);
                }
            }
            if (extras.has("tab")) {
                JSONArray jsonArray = extras.getJSONArray("tab");
                for (int i = 0; i < jsonArray.length(); i++) {
                    SlideItem tab = new SlideItem();
                    tab.parseJson(jsonArray.getJSONObject(i));
                    tabs.add(tab);
                }
            }
            // bindtips is read from the outer object, not from extras, yet only when extras
            // exists. optString gives an empty string when the key is absent.
            bindTips = jsonObject.optString("bindtips");
        }
    }

    /**
     * One slider or tab entry; the same type serves both arrays.
     */
    public static class SlideItem extends Entity {
        @EntityDescribe(name = "pic")
        private String pic;
        @EntityDescribe(name = "title")
        private String title;
        @EntityDescribe(name = "type_sign")
        private String typeSign;

        @EntityDescribe(name = "inner_news")
        private int innerNews;

        @EntityDescribe(name = "link")
        private String link;
        /**
         * Selection state that is not parsed from JSON; it stays false until setSelected changes
         * it.
         */
        private boolean selected = false;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTypeSign(String sign) {
            this.typeSign = sign;
        }

        public String getPic() {
            return this.pic;
        }

        public String getTitle() {
            return this.title;
        }

        public String getTypeSign() {
            return this.typeSign;
        }

        public int getInnerNews() {
            return innerNews;
        }

        public void setInnerNews(int innerNews) {
            this.innerNews = innerNews;
        }
    }
}
