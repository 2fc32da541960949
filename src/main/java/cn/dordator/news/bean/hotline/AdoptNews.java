/*
 * Holds the published news item that an online tip was adopted as: title, subtitle, web URL and
 * app URL, each bound to a JSON key through EntityDescribe. HotLineItem reads it from the first
 * element of adopt_news and treats an empty title as no adoption.
 */
package cn.dordator.news.bean.hotline;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

/**
 * 内容是否被使用为新闻的在线报料实体类
 */
public class AdoptNews extends Entity {
	@EntityDescribe(name = "title", needOpt = true)
	String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	/**
	 * The JSON key for the subtitle is stitle.
	 */
	@EntityDescribe(name = "stitle", needOpt = true)
	String subtitle;
	@EntityDescribe(name = "url", needOpt = true)
	String url;
	@EntityDescribe(name = "app_url", needOpt = true)
	String appUrl;

}
