/*
 * Contract for paged lists: their items plus the current and maximum page numbers.
 */
package cn.dordator.news.bean;

import java.util.List;

/**
 * 列表类数据的主接口
 * 
 * @param <T>
 */
public interface ListEntityInterface<T extends Entity> {

    /**
     * 取得子列表
     * 
     * @return
     */
    List<T> getItems();

    int getCurrentPage();

	int getMaxPage();
}
