/*
 * Models a list of hot video items. parseJson runs the inherited ListEntity parsing, then builds a
 * News from each object in "data" and appends it to items. Each News takes text and catalog_name
 * from its annotated keys and, when present, a nested ShortVideo.
 */
package cn.dordator.news.bean.hot;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.hotline.ShortVideo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotVideo extends ListEntity<HotVideo.News> {
	List<News> items = new ArrayList<HotVideo.News>();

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
		@EntityDescribe(name = "text")
		private String text;

		public String getText() {
			return text;
		}

		public ShortVideo getShortVideo() {
			return shortVideo;
		}

		public String getCatalogName() {
			return catalogName;
		}

		/**
		 * Not annotated, so it is filled only by the parseJson below, and it stays null when
		 * "short_video" is absent.
		 */
		private ShortVideo shortVideo;
		@EntityDescribe(name = "catalog_name")
		private String catalogName;

		@Override
		public void parseJson(JSONObject json) throws JSONException {
			super.parseJson(json);
			// Checked with has so that an item without a video still parses instead of throwing.
			if (json.has("short_video")) {
				this.shortVideo = new ShortVideo("", "", 0);
				this.shortVideo.parseJson(json.getJSONObject("short_video"));
			}

		}

	}

}
