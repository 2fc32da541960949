/*
 * Models the catalogue of gifts. parseJson runs the inherited ListEntity parsing, then creates a
 * GiftItem for each object in the "data" array and appends it to items in array order. Each
 * GiftItem holds name, image, price, honors and count, a subset of the fields GiftDetail carries
 * for a single gift.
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
 *	礼品列表
 */
public class GiftList extends ListEntity<GiftList.GiftItem>{
	/**
	 * Shared with callers through getItems and never cleared, so a second parseJson on the same
	 * instance appends a second copy of every gift.
	 */
	private List<GiftItem> items = new ArrayList<GiftItem>();

	public static class GiftItem extends Entity{
		@EntityDescribe(name="name")
		private String giftName;
		@EntityDescribe(name="image")
		private String image;
		@EntityDescribe(name="price")
		private int price;
		@EntityDescribe(name="honors")
		private int honors;
		@EntityDescribe(name="count")
		private int count;
		public void setGiftName(String giftName) {
			this.giftName = giftName;
		}
		public void setImage(String image) {
			this.image = image;
		}
		public void setPrice(int price) {
			this.price = price;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public String getGiftName() {
			return giftName;
		}
		public String getImage() {
			return image;
		}
		public int getPrice() {
			return price;
		}
		public int getCount() {
			return count;
		}
		public int getHonors() {
			return honors;
		}
		public void setHonors(int honors) {
			this.honors = honors;
		}
		/**
		 * Only delegates to Entity's parsing and adds nothing of its own.
		 */
		@Override
		public void parseJson(JSONObject json) throws JSONException {
			super.parseJson(json);
		}
		
	}

	@Override
	public List<GiftItem> getItems() {
		return items;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		super.parseJson(json);
		JSONArray giftArray = json.getJSONArray("data");
		for (int i = 0; i < giftArray.length(); i++) {
			GiftItem item = new GiftItem();
			item.parseJson(giftArray.getJSONObject(i));
			this.items.add(item);
		}
	}
}
