/*
 * Collects comments from either a wrapping object or a bare array into one list that getItems
 * exposes directly. Both parse paths append, so parsing twice into the same instance keeps the
 * earlier comments.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList extends ListEntity<Comment> {
	/**
	 * Created with the instance, so getItems never returns null.
	 */
	private List<Comment> comments = new ArrayList<Comment>();

	@Override
	public List<Comment> getItems() {
		return comments;
	}

	public CommentList() {
		super();
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);
		// "data" is required here, so a missing key throws. parseArray, by contrast, simply
		// ignores a null array.
		JSONArray jsonArrayComments = jsonObject.getJSONArray("data");
		parseComments(jsonArrayComments);
	}

	@Override
	public void parseArray(JSONArray jsonArray) throws JSONException {
		if (jsonArray != null) {
			parseComments(jsonArray);
		}
	}

	/**
	 * Each element must be a JSON object; comments keep their array order.
	 */
	private void parseComments(JSONArray jsonArrayComments) throws JSONException {
		for (int i = 0; i < jsonArrayComments.length(); i++) {
			Comment comment = new Comment();
			comment.parseJson(jsonArrayComments.getJSONObject(i));
			comments.add(comment);
		}
	}

}
