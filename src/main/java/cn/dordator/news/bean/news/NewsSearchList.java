/*
 * Parses search results: the required "data" array of an object becomes a list of NewsSearchItem,
 * each with a title and a publish time. The list is made in the constructor, appended to on each
 * parse and returned as is by getItems.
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

public class NewsSearchList extends ListEntity<NewsSearchList.NewsSearchItem> {
	List<NewsSearchItem> items;
	public NewsSearchList() {
		super();
		items = new ArrayList<NewsSearchList.NewsSearchItem>();
	}
	@Override
	public List<NewsSearchItem> getItems() {
		return items;
	}
	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);
		// A missing "data" throws JSONException after the superclass parse has already run; every
		// element must be a JSON object.
		JSONArray jsonArrayItems = jsonObject.getJSONArray("data");
		for (int i = 0; i < jsonArrayItems.length(); i++) {
			NewsSearchItem newsSearchItem = new NewsSearchItem();
			newsSearchItem.parseJson(jsonArrayItems.getJSONObject(i));
			items.add(newsSearchItem);
		}
	}
	/**
	 * Static nested, so it is built without an enclosing list and holds only its tagged title and
	 * published_at fields.
	 */
	public static class NewsSearchItem extends Entity {

		@EntityDescribe(name = "title")
		private String title;

		@EntityDescribe(name = "published_at")
		private int publishedAt;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public int getPublishedAt() {
			return publishedAt;
		}

		public void setPublishedAt(int publishedAt) {
			this.publishedAt = publishedAt;
		}

	}
}
