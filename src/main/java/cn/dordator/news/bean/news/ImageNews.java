/*
 * Represents an image gallery article: its title, time, watermark and publish flag, the pictures
 * with captions, related articles and an optional share block. parseJson first runs the NewsEntity
 * parse for the comment count and switch. It then appends one nested entity per element of "pics"
 * and "related", and builds a ShareBean only when "share" is present.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.share.ShareBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageNews extends NewsEntity {
	@EntityDescribe(name = "title")
	private String title;
	@EntityDescribe(name = "time")
	private int time;
	@EntityDescribe(name="water_mark",needOpt=true)
	private int waterMark;
	@EntityDescribe(name = "is_pub")
	private boolean published;
	/**
	 * Stays null unless the parsed JSON has a "share" key.
	 */
	ShareBean share;
	/**
	 * Both lists start empty and parseJson appends to them, so a second parse adds to the old
	 * entries; the setters replace the lists outright.
	 */
	private List<PicsEntity> pics = new ArrayList<PicsEntity>();
	private List<RelatedEntity> related = new ArrayList<RelatedEntity>();

	public ShareBean getShare() {
		return share;
	}

	public boolean isPublished() {
		return published;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setPics(List<PicsEntity> pics) {
		this.pics = pics;
	}

	public void setRelated(List<RelatedEntity> related) {
		this.related = related;
	}

	public String getTitle() {
		return title;
	}

	public int getTime() {
		return time;
	}

	

	public int getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(int waterMark) {
		this.waterMark = waterMark;
	}

	public List<PicsEntity> getPics() {
		return pics;
	}

	public List<RelatedEntity> getRelated() {
		return related;
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);

		// "pics" and "related" are required; getJSONArray throws if either is missing, before
		// share is looked at.
		JSONArray jsonArrayPics = jsonObject.getJSONArray("pics");
		for (int i = 0; i < jsonArrayPics.length(); i++) {
			PicsEntity picsEntity = new PicsEntity();
			picsEntity.parseJson(jsonArrayPics.getJSONObject(i));
			pics.add(picsEntity);
		}

		JSONArray jsonArrayRelated = jsonObject.getJSONArray("related");
		for (int i = 0; i < jsonArrayRelated.length(); i++) {
			RelatedEntity relatedEntity = new RelatedEntity();
			relatedEntity.parseJson(jsonArrayRelated.getJSONObject(i));
			related.add(relatedEntity);
		}
		// has() guards the lookup because getJSONObject throws on a missing key; a "share" value
		// that is not an object still throws.
		if (jsonObject.has("share")) {
			share = new ShareBean();
			share.parseJson(jsonObject.getJSONObject("share"));
		}
	}

	/**
	 * One related article: creation time, title and picture URL, each from its tagged key.
	 */
	public static class RelatedEntity extends Entity {
		@EntityDescribe(name = "ctime")
		private int createTime;
		@EntityDescribe(name = "title")
		private String title;
		@EntityDescribe(name = "pic")
		private String picUrl;

		public void setCreateTime(int createTime) {
			this.createTime = createTime;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setPicUrl(String picUrl) {
			this.picUrl = picUrl;
		}

		public int getCreateTime() {
			return createTime;
		}

		public String getTitle() {
			return title;
		}

		public String getPicUrl() {
			return picUrl;
		}

	}

	/**
	 * One gallery image and its caption text.
	 */
	public static class PicsEntity extends Entity {
		@EntityDescribe(name = "image")
		private String image;
		@EntityDescribe(name = "text")
		private String text;

		public void setImage(String image) {
			this.image = image;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getImage() {
			return image;
		}

		public String getText() {
			return text;
		}

	}

}
