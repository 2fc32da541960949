/*
 * Models the list of gift exchange records. parseJson runs the inherited ListEntity parsing, then
 * turns each object in the "data" array into a GiftExchangeRecordItem, in array order, and appends
 * it to items. Each item stores only the gift name, record date, cost and honors, under the keys
 * named in its annotations.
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

/**	
 *  兑换记录
 */
public class GiftExchangeRecordList extends ListEntity<GiftExchangeRecordList.GiftExchangeRecordItem> {
	/**
	 * Returned directly by getItems, so callers see and can change this same list; repeated
	 * parseJson calls keep appending to it.
	 */
	private List<GiftExchangeRecordItem> items = new ArrayList<GiftExchangeRecordItem>();

	public static class GiftExchangeRecordItem extends Entity{
		@EntityDescribe(name = "gift_name")
		private String giftName;
		@EntityDescribe(name = "record_date")
		private String recordDate;
		@EntityDescribe(name = "cost")
		private int cost;
		@EntityDescribe(name = "honors")
		private int honors;
		public void setGiftName(String giftName) {
			this.giftName = giftName;
		}
		public void setRecordDate(String recordDate) {
			this.recordDate = recordDate;
		}
		public void setCost(int cost) {
			this.cost = cost;
		}
		public void setHonors(int honors) {
			this.honors = honors;
		}
		public String getGiftName() {
			return giftName;
		}
		public String getRecordDate() {
			return recordDate;
		}
		public int getCost() {
			return cost;
		}
		public int getHonors() {
			return honors;
		}
	}

	@Override
	public List<GiftExchangeRecordItem> getItems() {
		return items;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		super.parseJson(json);
		// getJSONArray throws JSONException if "data" is absent, so a response without it fails
		// the whole parse.
		JSONArray recordArray = json.getJSONArray("data");
		for (int i = 0; i < recordArray.length(); i++) {
			GiftExchangeRecordItem item = new GiftExchangeRecordItem();
			item.parseJson(recordArray.getJSONObject(i));
			this.items.add(item);
		}
	}
}
