/*
 * Models one subscribable entry with an icon, title, description, subscription state, type and
 * banner, each read through its annotated field. parseList turns a JSON array into a list of
 * these. The two boolean helpers derive flags from the raw is_sub and type values.
 */
package cn.dordator.news.bean.dingyue;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DingyueHao extends Entity {
	@EntityDescribe(name = "icon")
	String icon;

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	@EntityDescribe(name = "title")
	String title;
	@EntityDescribe(name = "desc")
	String description;
	@EntityDescribe(name = "is_sub")
	int subscribeState;
	@EntityDescribe(name = "type", needOpt=true)
	String type;
    @EntityDescribe(name="banner", needOpt=true)
	String banner;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * True only when is_sub was exactly 1, so 0, 2 or any other value gives false.
	 */
	public boolean isSubscribed() {
		return this.subscribeState == 1 ? true : false;
	}

	public int getSubscribeState() {
		return subscribeState;
	}

	public void setSubscribeState(int subscribeState) {
		this.subscribeState = subscribeState;
	}

	public boolean isAuthor() {
		// Written as "author".equals(...) so that a type that was never set, and is null, returns
		// false instead of throwing.
		return "author".equals(getType());

	}

	public static List<DingyueHao> parseList(JSONArray haoListJson)
			throws JSONException {
		// 解析json数据
		if (haoListJson == null || haoListJson.length() == 0)
			return null;
		List<DingyueHao> haoList = new ArrayList<DingyueHao>();
		for (int i = 0; i < haoListJson.length(); i++) {
			DingyueHao hao = new DingyueHao();
			hao.parseJson(haoListJson.getJSONObject(i));
			haoList.add(hao);
		}
		return haoList;

	}
}
