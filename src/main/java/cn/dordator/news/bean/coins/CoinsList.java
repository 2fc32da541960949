/*
 * Models a list of coin records read from a JSON response. parseJson lets the inherited ListEntity
 * parsing run first, then builds one CoinItem per element of the "data" array and appends it to
 * items. getItems returns that same list.
 */
package cn.dordator.news.bean.coins;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinsList extends ListEntity<CoinsList.CoinItem> {

	/**
	 * Filled only by parseJson and never cleared, so parsing the same instance twice leaves both
	 * batches in it.
	 */
	private List<CoinItem> items = new ArrayList<CoinItem>();

	public static class CoinItem extends Entity {
		@EntityDescribe(name = "time")
		private int time;
		@EntityDescribe(name = "detail")
		private String detail;
		@EntityDescribe(name = "number")
		private int number;
		@EntityDescribe(name = "type")
		private String type;

		public void setTime(int time) {
			this.time = time;
		}

		public void setDetail(String detail) {
			this.detail = detail;
		}

		public void setNumber(int number) {
			this.number = number;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getTime() {
			return time;
		}

		public String getDetail() {
			return detail;
		}

		public int getNumber() {
			return number;
		}

		public String getType() {
			return type;
		}

	}

	@Override
	public List<CoinItem> getItems() {
		return items;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		super.parseJson(json);
		JSONArray recordArray = json.getJSONArray("data");
		// A missing "data" key makes getJSONArray throw JSONException before any item is added,
		// while an empty array leaves items empty.
		for (int i = 0; i < recordArray.length(); i++) {
			CoinItem item = new CoinItem();
			item.parseJson(recordArray.getJSONObject(i));
			this.items.add(item);
		}
	}

}
