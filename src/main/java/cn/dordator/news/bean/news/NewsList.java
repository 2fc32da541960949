/*
 * Builds a list of NewsItem from the required "data" array, and offers a static helper that turns
 * any item array into a new list. getItems trims entries whose id repeats before returning the
 * backing list.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsList extends ListEntity<NewsItem> {

	private ArrayList<NewsItem> items;

	public NewsList() {
		super();
		items = new ArrayList<NewsItem>();
	}

	/**
	 * Returns a fresh list on every call, empty for null or zero-length input, and touches no
	 * instance's items.
	 */
	public static List<NewsItem> parseNewsItems(JSONArray jsonArrayItems)
			throws JSONException {
		List<NewsItem> newsItems = null;
		if (jsonArrayItems == null || jsonArrayItems.length() == 0)
			newsItems = new ArrayList<NewsItem>();
		else {
			newsItems = new ArrayList<NewsItem>();
			NewsItem newsItem = null;
			for (int i = 0; i < jsonArrayItems.length(); i++) {
				newsItem = new NewsItem();
				newsItem.parseJson(jsonArrayItems.getJSONObject(i));
				newsItems.add(newsItem);
			}
		}
		return newsItems;
	}

	@Override
	public List<NewsItem> getItems() {
		// drop items that share an id with another item
		for (int i = 0; i < items.size(); i++) {
			// The check runs both ways, so whichever index holds the repeat is removed. With ids
			// [5, 7, 5], i=0 and l=2 match, one of the two 5s goes and two items remain. The list
			// is changed in place on each call.
			for (int l = 0; l < items.size(); l++) {
				if (i != l && items.get(i).getId() == items.get(l).getId()) {
					items.remove(items.get(l));
				}
			}
		}
		return items;
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);
		JSONArray jsonArrayItems = jsonObject.getJSONArray("data");
		for (int i = 0; i < jsonArrayItems.length(); i++) {
			NewsItem newsItem = new NewsItem();
			newsItem.parseJson(jsonArrayItems.getJSONObject(i));
			items.add(newsItem);
		}

	}

}
