/*
 * Models a list of hot news items. parseJson runs the inherited ListEntity parsing, then builds a
 * News for each object in the "data" array and appends it to items. Unlike HotImage, each News
 * carries a single "pic" string and has no parsing of its own, so all its fields come from the
 * annotated keys.
 */
package cn.dordator.news.bean.hot;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotNews extends ListEntity<HotNews.News> {
	/**
	 * Package-private and returned as is by getItems; repeated parseJson calls append to it.
	 */
	List<News> items = new ArrayList<HotNews.News>();

	@Override
	public List<News> getItems() {
		return items;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		super.parseJson(json);
		JSONArray newsArray = json.getJSONArray("data");
		for (int i = 0; i < newsArray.length(); i++) {
			News news = new News();
			news.parseJson(newsArray.getJSONObject(i));
			this.items.add(news);
		}
	}

	public static class News extends Entity {
		@EntityDescribe(name = "title")
		private String title;

		public String getTitle() {
			return title;
		}

		public int getPublishedAt() {
			return publishedAt;
		}

		public String getLink() {
			return link;
		}

		public String getPic() {
			return pic;
		}

		public String getCatalogName() {
			return catalogName;
		}

		@EntityDescribe(name = "published_at")
		private int publishedAt;
		@EntityDescribe(name = "link")
		private String link;
		@EntityDescribe(name = "pic")
		private String pic;
		@EntityDescribe(name = "catalog_name")
		private String catalogName;
	}

}
