/*
 * Gathers FavBean entries into one list, either from the "data" array of an object or from a bare
 * array. Each parse appends to the list made by the constructor, and every element must be a JSON
 * object.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavList extends ListEntity<FavBean> {
	private List<FavBean> favBeans;

	public FavList() {
		super();
		favBeans = new ArrayList<FavBean>();
	}

	@Override
	public List<FavBean> getItems() {
		return favBeans;
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);
		// Required key; a missing "data" throws before anything is added.
		JSONArray jsonArrayItems = jsonObject.getJSONArray("data");
		for (int i = 0; i < jsonArrayItems.length(); i++) {
			FavBean favBean = new FavBean();
			favBean.parseJson(jsonArrayItems.getJSONObject(i));
			favBeans.add(favBean);
		}
	}
	@Override
	public void parseArray(JSONArray jsonArray) throws JSONException {
		// Unlike parseJson, no superclass parse runs here; the array is read as is.
		for (int i = 0; i < jsonArray.length(); i++) {
			FavBean favBean = new FavBean();
			favBean.parseJson(jsonArray.getJSONObject(i));
			favBeans.add(favBean);
		}
	}
}
