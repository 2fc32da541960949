/*
 * Holds the hot search labels, each a title, link and tag. It is fed a bare array: parseArray
 * turns every element into a Labels entry appended to the list made in the constructor.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsSearchHotLabels extends Entity {
	private ArrayList<Labels> labels;

	public NewsSearchHotLabels() {
		super();
		labels = new ArrayList<Labels>();
	}

	public ArrayList<Labels> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<Labels> labels) {
		this.labels = labels;
	}

	@Override
	public void parseArray(JSONArray jsonArray) throws JSONException {
		// Labels are added before super.parseArray receives the same array. Each element must
		// be a JSON object.
		for (int i = 0; i < jsonArray.length(); i++) {
			Labels label = new Labels();
			label.parseJson(jsonArray.getJSONObject(i));
			labels.add(label);
		}
		super.parseArray(jsonArray);
	}

	/**
	 * An inner, non-static class, so each instance needs an enclosing NewsSearchHotLabels;
	 * parseArray supplies it implicitly.
	 */
	public class Labels extends Entity {
		@EntityDescribe(name = "title")
		private String title;
		@EntityDescribe(name = "link")
		private String link;
		@EntityDescribe(name = "t")
		private String tag;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}

		/**
		 * Overrides the inherited tag accessors so that getTag and setTag read and write this
		 * class's own tag field, tagged with "t".
		 */
		@Override
		public String getTag() {
			return tag;
		}

		@Override
		public void setTag(String tag) {
			this.tag = tag;
		}

	}

}
