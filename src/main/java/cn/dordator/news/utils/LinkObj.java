/*
 * Holds the result of parsing an app link: the original URL, the matched LinkType, the regex
 * groups and the raw query. parseQuery turns the query into a map.
 */
package cn.dordator.news.utils;

import java.util.HashMap;

import org.kymjs.kjframe.utils.StringUtils;

public class LinkObj {

	/**
	 * 原始链接
	 */
	private String url;
	/**
	 * 匹配到的链接类型
	 */
	private LinkUtils.LinkType linkType;
	/**
	 * 正则匹配出的分组
	 */
	private String[] params;
	/**
	 * 参数
	 */
	private String query;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public LinkUtils.LinkType getLinkType() {
		return linkType;
	}

	public void setLinkType(LinkUtils.LinkType linkType) {
		this.linkType = linkType;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Keeps only pieces that split into exactly two parts on '='. Values are not URL-decoded, and
	 * later duplicates overwrite earlier ones. For id=5&x&a=b=c the result is {id=5}, and a null
	 * or empty query gives an empty map.
	 */
	public HashMap<String, String> parseQuery() {
		HashMap<String, String> params = new HashMap<String, String>();
		if (!StringUtils.isEmpty(query)) {
			String[] queries = query.split("&");
			for (String q : queries) {
				if (q.split("=").length == 2) {
					params.put(q.split("=")[0], q.split("=")[1]);
				}
			}
		}
		return params;
	}
}
