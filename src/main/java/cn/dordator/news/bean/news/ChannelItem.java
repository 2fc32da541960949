/*
 * Holds one channel's title and alias as EntityDescribe-tagged fields of an Entity, with no
 * parsing code of its own.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

public class ChannelItem extends Entity {
	@EntityDescribe(name = "title")
	private String title;
	@EntityDescribe(name = "alias")
	private String alias;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

}
