/*
 * Models one comment and the nested items it carries. parseJson lets the superclass handle the
 * object first, then builds the sub-comment list from "floors" and the medal list from "medals",
 * replacing any lists set before. Both helpers return a fresh, possibly empty list rather than
 * null. A second constructor seeds only the comment id, user id and ding amount.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Entity {
	@EntityDescribe(name = "news_id")
	int newsId;
    @EntityDescribe(name="nickname")
	String nickname;
    @EntityDescribe(name="avatar")
	String avatar;
    @EntityDescribe(name="text")
	String text;
    @EntityDescribe(name="rtime")
	long rtime;
    @EntityDescribe(name="is_expand")
    int expanded;
    /**
     * The editor flag is stored as a raw int; isEditor interprets it.
     */
    @EntityDescribe(name="is_editor",needOpt=true)
	int editor;
    /**
     * These two lists are not tagged, so they are filled only by parseJson or the setters.
     */
    List<SubComment> subComments;
    List<SmallMedal> medals;
    
    @EntityDescribe(name = "hide_nick_name")
    private boolean hideNickName;
	public boolean isHideNickName() {
		return hideNickName;
	}


	@EntityDescribe(name="uid")
	int userId;    
    @EntityDescribe(name="ding_amount")
    int dingAmount;
    


	public Comment() {

	}

	/**
	 * Builds a partial comment; commentId goes into the inherited id field, and the other fields
	 * keep their defaults (0, null, false).
	 */
	public Comment(int commentId, int userId, int dingAmount) {
		super();
		this.userId = userId;
		this.id = commentId;
		this.dingAmount = dingAmount;
	}

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getRtime() {
		return rtime;
	}

	public void setRtime(long rtime) {
		this.rtime = rtime;
	}

	public int getDingAmount() {
		return dingAmount;
	}

	public void setDingAmount(int dingAmount) {
		this.dingAmount = dingAmount;
	}

	public int getExpanded() {
		return expanded;
	}

	public void setExpanded(int expanded) {
		this.expanded = expanded;
	}

	public int getEditor() {
		return editor;
	}

	public void setEditor(int editor) {
		this.editor = editor;
	}

	/**
	 * Passes the raw editor value to Utils.isTypeTwo; getEditor returns the same value
	 * uninterpreted.
	 */
	public boolean isEditor() {
		return Utils.isTypeTwo(editor);
	}

	public List<SubComment> getSubComments() {
		return subComments;
	}

	public void setSubComments(List<SubComment> subComments) {
		this.subComments = subComments;
	}

	public List<SmallMedal> getMedals() {
		return medals;
	}

	public void setMedals(List<SmallMedal> medals) {
		this.medals = medals;
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);
		// getJSONArray throws JSONException when "floors" is absent, so the key is required here
		// even though parseSubComments accepts null.
		JSONArray jsonArrayFloors = jsonObject.getJSONArray("floors");
		subComments = parseSubComments(jsonArrayFloors);
		// Also required; if it is missing, subComments has already been replaced while medals
		// keeps its old value.
		JSONArray jsonArrayMedals = jsonObject.getJSONArray("medals");
		medals = parseMedals(jsonArrayMedals);

	}

	/**
	 * Public, so callers can parse a medal array on its own. A null or empty array yields a new
	 * empty list, and every element must be a JSON object or getJSONObject throws.
	 */
	public List<SmallMedal> parseMedals(JSONArray jsonArrayMedals)
			throws JSONException {
		List<SmallMedal> medals = null;
		if (jsonArrayMedals == null || jsonArrayMedals.length() == 0)
			medals = new ArrayList<SmallMedal>();
		else {
			medals = new ArrayList<SmallMedal>();
			SmallMedal medal = null;
			for (int i = 0; i < jsonArrayMedals.length(); i++) {
				medal = new SmallMedal();
				medal.parseJson(jsonArrayMedals.getJSONObject(i));
				medals.add(medal);
			}
		}
		return medals;
	}

	/**
	 * Same shape as parseMedals: one SubComment per floor, in array order, and an empty list for
	 * null or zero-length input.
	 */
	private List<SubComment> parseSubComments(JSONArray jsonArrayFloors)
			throws JSONException {
		List<SubComment> subComments = null;
		if (jsonArrayFloors == null || jsonArrayFloors.length() == 0)
			subComments = new ArrayList<SubComment>();
		else {
			subComments = new ArrayList<SubComment>();
			SubComment subComent = null;
			for (int i = 0; i < jsonArrayFloors.length(); i++) {
				subComent = new SubComment();
				subComent.parseJson(jsonArrayFloors.getJSONObject(i));
				subComments.add(subComent);
			}
		}

		return subComments;
	}
}
