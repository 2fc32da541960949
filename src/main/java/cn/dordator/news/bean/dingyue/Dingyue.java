/*
 * Models one named group of subscriptions. The inherited parsing handles "name", and parseJson
 * then builds a DingyueHao from each object in the "list" array and appends it to haos.
 */
package cn.dordator.news.bean.dingyue;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dingyue extends Entity {
	@EntityDescribe(name = "name")
	String name;
	List<DingyueHao> haos;

	public Dingyue() {
		haos = new ArrayList<DingyueHao>();
	}

	public List<DingyueHao> getHaos() {
		return haos;
	}

	/**
	 * Replaces the list, and a later parseJson appends into whatever list was set here.
	 */
	public void setHaos(List<DingyueHao> haos) {
		this.haos = haos;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		super.parseJson(json);
		JSONArray haoJsonArray = json.getJSONArray("list");
		for (int i = 0; i < haoJsonArray.length(); i++) {
			DingyueHao hao = new DingyueHao();
			hao.parseJson(haoJsonArray.getJSONObject(i));
			this.haos.add(hao);
		}

	}
}
