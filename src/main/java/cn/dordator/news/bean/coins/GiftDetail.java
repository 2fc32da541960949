/*
 * Holds the details of one gift as plain fields with getters and setters. Each field's
 * @EntityDescribe name gives the JSON key it corresponds to, such as "name" for giftName and
 * "desc" for description. The class adds no parsing of its own beyond what Entity provides.
 */
package cn.dordator.news.bean.coins;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

/**
 *	礼品详情
 */
public class GiftDetail extends Entity {
	@EntityDescribe(name="name")
	private String giftName;
	@EntityDescribe(name="image")
	private String image;
	@EntityDescribe(name="count")
	private int count;
	@EntityDescribe(name="price")
	private int price;
	@EntityDescribe(name="honors")
	private int honors;
	/**
	 * The start and end dates are kept as the strings the response carries, not as date types, so
	 * any comparison or formatting is left to callers.
	 */
	@EntityDescribe(name="started_date")
	private String startedDate;
	@EntityDescribe(name="ended_date")
	private String endedDate;
	@EntityDescribe(name="desc")
	private String description;
	
	public void setGiftName(String giftName) {
		this.giftName = giftName;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	public void setHonors(int honors) {
		this.honors = honors;
	}
	public void setStartedDate(String startedDate) {
		this.startedDate = startedDate;
	}
	public void setEndedDate(String endedDate) {
		this.endedDate = endedDate;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getGiftName() {
		return giftName;
	}
	public String getImage() {
		return image;
	}
	public int getCount() {
		return count;
	}
	public int getPrice() {
		return price;
	}
	public int getHonors() {
		return honors;
	}
	public String getStartedDate() {
		return startedDate;
	}
	public String getEndedDate() {
		return endedDate;
	}
	public String getDescription() {
		return description;
	}
}
