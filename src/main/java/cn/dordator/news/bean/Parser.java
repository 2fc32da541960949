/*
 * Turns the server's JSON envelope into a CommonHttpPostResponse, then fills an entity from its
 * data part, mapping error codes and malformed JSON to HttpResponseResultException.
 */
package cn.dordator.news.bean;

import cn.dordator.news.bean.error.HttpResponseResultException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	public static <T extends Entity> T parseEntity(T entity, String responseStr) throws HttpResponseResultException {
		try {
			CommonHttpPostResponse fm = parseResponse(responseStr);
			// A nonzero code becomes an exception carrying that code and the string form of data,
			// which holds the msg or the data value.
			if (fm.getCode() != 0) {
				throw new HttpResponseResultException(fm.getCode(), String.valueOf(fm.getData()));
			}
			// Data of any other type, such as a plain string, leaves the entity unchanged.
			if(fm.getData() instanceof JSONObject) {
				entity.parse((JSONObject) fm.getData());
			}
			else if(fm.getData() instanceof JSONArray){
				entity.parseArray((JSONArray) fm.getData());
			}

		} catch (JSONException e) {
			// Parse errors, including a missing code or httpStatusCode key, are reported with code
			// -1.
			throw new HttpResponseResultException(-1, e.getMessage());
		}
		return entity;
	}


	public static CommonHttpPostResponse parseResponse(String infos)
			throws JSONException {
		CommonHttpPostResponse fm = new CommonHttpPostResponse();
		JSONObject json = new JSONObject(infos);
		fm.setCode(json.getInt("code"));
		fm.setHttpStatusCode(json.getInt("httpStatusCode"));
		// msg is stored first so that a data key, when present, replaces it.
		if(json.has("msg")) {
			fm.setData(json.getString("msg"));
		}
		if (json.has("data")) {
			if(json.optJSONArray("data") != null) {
				fm.setData(json.optJSONArray("data"));
			}
			else if(json.optJSONObject("data") != null) {
				fm.setData(json.getJSONObject("data"));
			}
			else if(json.optString("data") != null) {
				fm.setData(json.getString("data"));
			}
		}
		return fm;
	}
}
