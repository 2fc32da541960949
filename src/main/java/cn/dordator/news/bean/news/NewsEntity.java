/*
 * Base for articles that carry a comment count and a comment switch. parseJson reads both with
 * optInt, so absent or non-numeric values become 0, and only then runs the superclass parse.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsEntity extends Entity {

	protected int commentAmount;
	protected int commentOpen;

	public NewsEntity() {
		super();
	}

	public int getCommentAmount() {
		return commentAmount;
	}

	public void setCommentAmount(int commentAmount) {
		this.commentAmount = commentAmount;
	}

	public int getCommentOpen() {
		return commentOpen;
	}

	public void setCommentOpen(int commentOpen) {
		this.commentOpen = commentOpen;
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		commentAmount = jsonObject.optInt("comment_amount");
		commentOpen = jsonObject.optInt("comment_open");
		super.parseJson(jsonObject);
	}

}
