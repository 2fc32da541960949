/*
 * Base for entities parsed from server JSON. parseJson copies id, device id, link and link type,
 * keeping the current value for each of those keys when it is absent, then hands the object to
 * JsonToEntity. parse only forwards to parseJson, and parseArray does nothing here.
 */
package cn.dordator.news.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有实体的基类：id 及从 json 填充字段
 */
public abstract class Entity extends Base {

	protected int id;

	private String tag;

	private String deviceId;

	/** 点击后打开的链接 */
	private String link;

	/** 链接类型，"url" 表示 link 是要打开的地址 */
	private String linkType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLinkType() {
		return linkType;
	}

	/**
	 * 解析 data 对象，子类在 parseJson 中读取自己的字段
	 */
	public void parse(JSONObject jsonObject) throws JSONException {
		parseJson(jsonObject);
	}

	public void parseJson(JSONObject jsonObject) throws JSONException {
		// optInt keeps the current id when the key is missing or not a number.
		id = jsonObject.optInt("id", id);
		deviceId = jsonObject.optString("device_id", deviceId);
		link = jsonObject.optString("link", link);
		linkType = jsonObject.optString("link_type", linkType);
		JsonToEntity.fillEntity(this, jsonObject);
	}

	/**
	 * 解析 data 数组
	 */
	public void parseArray(JSONArray jsonArray) throws JSONException {
	}
}
