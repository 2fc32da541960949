/*
 * Models a list of image-heavy news. parseJson runs ListEntity's parsing, then builds a News from
 * each object in "data" and appends it to items. Each News fills its annotated fields through
 * Entity, then copies every string in its own "pics" array into pics.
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

public class HotImage extends ListEntity<HotImage.News> {
	List<News> items = new ArrayList<HotImage.News>();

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

		public String getCatalogName() {
			return catalogName;
		}

		public int getPicAmount() {
			return picAmount;
		}

		public List<String> getPics() {
			return pics;
		}

		@EntityDescribe(name = "published_at")
		private int publishedAt;
		@EntityDescribe(name = "link")
		private String link;
		@EntityDescribe(name = "catalog_name")
		private String catalogName;
		@EntityDescribe(name = "pic_amount")
		private int picAmount;

		/**
		 * Starts empty and only grows. picAmount comes from the response separately and is not
		 * checked against this list's size.
		 */
		private List<String> pics = new ArrayList<String>();

		@Override
		public void parseJson(JSONObject json) throws JSONException {
			super.parseJson(json);
			// "pics" is required: if an entry lacks it, getJSONArray throws JSONException and the
			// whole list parse fails.
			JSONArray picJson = json.getJSONArray("pics");
			for (int i = 0; i < picJson.length(); i++) {
				this.pics.add(picJson.getString(i));
			}

		}

	}

}
