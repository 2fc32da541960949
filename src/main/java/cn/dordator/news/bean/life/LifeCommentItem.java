/*
 * Holds one comment from a comment listing, with each field tagged with the key name it is read
 * from. The class does not override parsing, so the inherited Entity parseJson fills it;
 * LifeCommentList makes one instance per element of its comment array and calls that. Two keys,
 * utitle and cert_name, are flagged needOpt. The editor status is kept as a raw int and judged
 * only through isEditor.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.utils.Utils;

public class LifeCommentItem extends Entity {

	@EntityDescribe(name = "device_id")
	private String deviceId;
	@EntityDescribe(name = "uid")
	private int userId;
	@EntityDescribe(name = "nickname")
	private String nickname;
	@EntityDescribe(name = "text")
	private String text;
	@EntityDescribe(name = "reference")
	private String reference;
	/**
	 * Kept as the raw int from the time key; nothing here converts or checks it.
	 */
	@EntityDescribe(name = "time")
	private int time;
	/**
	 * Raw is_editor value, stored as an int while is_top and is_anonym are booleans; isEditor is
	 * the only method here that interprets it.
	 */
	@EntityDescribe(name = "is_editor")
	private int editorFlag;
	@EntityDescribe(name = "editor_id")
	private int editorId;
	@EntityDescribe(name = "link")
	private String link;
	/**
	 * Comes from is_top as a boolean, with no conversion in this class.
	 */
	@EntityDescribe(name = "is_top")
	private boolean top;
	@EntityDescribe(name = "utitle",needOpt=true)
	private String userTitle;
	@EntityDescribe(name = "avatar")
	private String avatar;
	@EntityDescribe(name = "is_anonym")
	private boolean anonymous;
	@EntityDescribe(name = "cert_name",needOpt=true)
	private String certName;
	@EntityDescribe(name = "ding_amount")
	private int dingAmount;

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * Overrides the Entity getter so callers get the device_id value held in this class's own
	 * field, not whatever the base class stores.
	 */
	@Override
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}


	public int getEditorFlag() {
		return editorFlag;
	}

	public void setEditorFlag(int editorFlag) {
		this.editorFlag = editorFlag;
	}

	/**
	 * The result comes wholly from Utils.isTypeTwo applied to the stored flag. A flag that was
	 * never set is still passed in, at the int default 0.
	 */
	public boolean isEditor(){
		return Utils.isTypeTwo(editorFlag);
	}

	public int getEditorId() {
		return editorId;
	}

	public void setEditorId(int editorId) {
		this.editorId = editorId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public String getUserTitle() {
		return userTitle;
	}

	public void setUserTitle(String userTitle) {
		this.userTitle = userTitle;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCertName() {
		return certName;
	}

	public void setCertName(String certName) {
		this.certName = certName;
	}

	public int getDingAmount() {
		return dingAmount;
	}

	public void setDingAmount(int dingAmount) {
		this.dingAmount = dingAmount;
	}

}
