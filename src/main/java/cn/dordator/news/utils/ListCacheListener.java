/*
 * Contract for loading a numbered page and returning the cached Entity items.
 */
package cn.dordator.news.utils;

import cn.dordator.news.bean.Entity;

import java.util.List;

public interface ListCacheListener <T extends Entity> {
	
	 void loadPage(int page);
	 List<T> getItems();
}
