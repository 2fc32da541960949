/*
 * Favourite entry entity whose time, title and category fields are filled from the JSON keys time,
 * title and type; checked holds a selection state that is not mapped from JSON.
 */
package cn.dordator.news.bean;

public class FavBean extends Entity {

	@EntityDescribe(name = "time")
	int time;

	private boolean checked = false;


	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@EntityDescribe(name = "title")
	String title;

	/** The favourite's category, such as news, app_trail or webview. */
	@EntityDescribe(name = "type", needOpt = true)
	String category;

	public FavBean() {
		super();
	}


	/**
	 * Sets the id, link, title and category; time keeps its default of 0 until setTime is called.
	 */
	public FavBean(int mCurrentRoundId, String topic, String link, String category) {
		super();
		this.id = mCurrentRoundId;
		this.title =topic;
		setId(mCurrentRoundId);
		setLink(link);
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

}
