/*
 * Parses search suggestion data into two label lists: hot_search entries go into hotSearch, and
 * ask_category entries go into askCategory. Each key is optional, and a missing key leaves its
 * list unchanged. Both lists are created in the constructor and only ever appended to, and the
 * base parse runs last, after both are filled.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeSearchLabels extends Entity{

    /**
     搜索热词
     */
    private ArrayList<Labels> hotSearch;

    /**
     话题标签
     */
    private ArrayList<Labels> askCategory;


    public LifeSearchLabels(){
        hotSearch=new ArrayList<>();
        askCategory=new ArrayList<>();
    }

    public ArrayList<Labels> getHotSearch() {
        return hotSearch;
    }

    /**
     * A list passed in here becomes the target that later parses append into.
     */
    public void setHotSearch(ArrayList<Labels> hotSearch) {
        this.hotSearch = hotSearch;
    }

    public ArrayList<Labels> getAskCategory() {
        return askCategory;
    }

    public void setAskCategory(ArrayList<Labels> askCategory) {
        this.askCategory = askCategory;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        // When hot_search is present but not an array, getJSONArray throws JSONException before
        // ask_category or the base parse runs.
        if (jsonObject.has("hot_search")) {
            JSONArray jArray = jsonObject.getJSONArray("hot_search");

            for (int i = 0; i < jArray.length(); i++) {
                Labels tmp = new Labels();
                tmp.parseJson(jArray.getJSONObject(i));
                hotSearch.add(tmp);
            }

        }
        // Handled the same way as hot_search; both lists grow in the order of their array
        // elements.
        if (jsonObject.has("ask_category")) {

            JSONArray jArray = jsonObject.getJSONArray("ask_category");

            for (int i = 0; i < jArray.length(); i++) {
                Labels tmp = new Labels();
                tmp.parseJson(jArray.getJSONObject(i));
                askCategory.add(tmp);
            }
        }

        super.parseJson(jsonObject);
    }

    /**
     * Non-static inner class with only a title, so each Labels is created through an enclosing
     * LifeSearchLabels.
     */
    public class Labels extends Entity{
        @EntityDescribe(name = "title")
        private String title;
        public void setTitle(String title){
            this.title= title;
        }
        public String getTitle(){
            return this.title;
        }
    }
}
