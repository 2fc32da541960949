/*
 * Models one entry of a news feed: mostly tagged scalar fields, two string lists of picture URLs
 * and a local selection flag. parseJson runs the superclass parse, then appends each string of the
 * required "pics" array and, when present, of "pics_new". The lists start empty and are never
 * reset, so parsing into the same object twice appends again.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem extends Entity {
	@EntityDescribe(name = "position",needOpt=true)
	private int position;
	
	@EntityDescribe(name = "start_time",needOpt=true)
	private int startTime;

	@EntityDescribe(name = "end_time",needOpt=true)
	private int endTime;
	
	@EntityDescribe(name = "published_at",needOpt=true)
	private int publishedAt;
	
	@EntityDescribe(name = "views_label")
	private String viewsLabel;

	@EntityDescribe(name = "type", needOpt = true)
	private String type;

	@EntityDescribe(name = "allow_comment", needOpt = true)
	private int allowComment;

	@EntityDescribe(name = "title")
	private String title;

	@EntityDescribe(name = "type_sign")
	private String typeSign;

	@EntityDescribe(name = "source",needOpt=true)
	private String source;

	@EntityDescribe(name = "comment_amount")
	private int commentAmount;

	@EntityDescribe(name = "pic_amount")
	private int picAmount;
	
	@EntityDescribe(name = "style")
	private String style;
	
	@EntityDescribe(name = "comment_amount_label")
	private String commentAmountLabel;
	
	@EntityDescribe(name = "alias")
	private String alias;
	
	@EntityDescribe(name="inner_news")
	private int innerNews;
	
	@EntityDescribe(name="water_mark",needOpt=true)
	private int waterMark;
	
	@EntityDescribe(name = "catalog_name",needOpt=true)
	private String catalogName;

	/**
	 * Both start empty; setPics or setNewPics may replace them with null, which parseJson
	 * tolerates by making a new list once an element arrives.
	 */
	private List<String> pics = new ArrayList<String>();
	private List<String> newPics = new ArrayList<String>();
	
	/**
	 * Not tagged and not read from JSON; it starts false and changes only through setSelected.
	 */
	boolean selected = false;
	
	public int getPublishedAt() {
		return publishedAt;
	}

	public void setPublishedAt(int publishedAt) {
		this.publishedAt = publishedAt;
	}
	

	public int getPosition() {
		return position;
	}
	
	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public String getViewsLabel() {
		return viewsLabel;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);
		// Required: getJSONArray throws JSONException if "pics" is missing or not an array.
		JSONArray jsonArrayPics = jsonObject.getJSONArray("pics");
		for (int i = 0; i < jsonArrayPics.length(); i++) {
			// The null check sits inside the loop, so an empty array leaves a null list null.
			if (pics == null) {
				pics = new ArrayList<String>();
			}
			pics.add(jsonArrayPics.getString(i));
		}
		
		// optJSONArray returns null for a missing or non-array key, so "pics_new" is optional and
		// simply skipped in that case.
		JSONArray jsonArrayNewPics = jsonObject.optJSONArray("pics_new");
		if(jsonArrayNewPics!=null){
			for ( int i = 0; i < jsonArrayNewPics.length(); i++) {
				if (newPics == null) {
					newPics = new ArrayList<String>();
				}
				newPics.add(jsonArrayNewPics.getString(i));
			}
		}
	}

	

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public List<String> getNewPics() {
		return newPics;
	}

	public void setNewPics(List<String> newPics) {
		this.newPics = newPics;
	}

	public int getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(int waterMark) {
		this.waterMark = waterMark;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTypeSign(String typeSign) {
		this.typeSign = typeSign;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setCommentAmount(int commentAmount) {
		this.commentAmount = commentAmount;
	}

	public void setPics(List<String> pics) {
		this.pics = pics;
	}

	/**
	 * The news type: normal, images, video, special, vote, hot_news or ad.
	 */
	public String getType() {
		return type;
	}

	/**
	 * 1 means comments are allowed.
	 */
	public int getAllowComment() {
		return allowComment;
	}

	public String getTitle() {
		return title;
	}

	public String getTypeSign() {
		return typeSign;
	}

	public String getSource() {
		return source;
	}



	/**
	 * Falls back to "0" when the JSON carried no label, so callers can show it without a null
	 * check.
	 */
	public String getCommentAmountLabel() {
		return commentAmountLabel==null?"0":commentAmountLabel;
	}

	public List<String> getPics() {
		return pics;
	}

	public int getPicAmount() {
		return picAmount;
	}

	public void setPicAmount(int picAmount) {
		this.picAmount = picAmount;
	}

	public int getInnerNews() {
		return innerNews;
	}

	public void setInnerNews(int innerNews) {
		this.innerNews = innerNews;
	}

}
