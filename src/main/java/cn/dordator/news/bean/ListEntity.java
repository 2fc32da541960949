/*
 * Abstract paged-list entity that adds page, per-page, max-page and total counts to Entity and
 * exposes the current and max page through ListEntityInterface; subclasses supply getItems.
 */
package cn.dordator.news.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带分页数据的列表类型的抽象基类
 *
 * @param <T>
 */
public abstract class ListEntity<T extends Entity> extends Entity implements
        ListEntityInterface<T> {


    @EntityDescribe(name = "page", needOpt = true)
    private int page;

    @EntityDescribe(name = "perpage", needOpt = true)
    private int perPage;

    @EntityDescribe(name = "max_page", needOpt = true)
    private int maxPage;

    @EntityDescribe(name = "total", needOpt = true)
    private int total;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public int getCurrentPage() {
        // Same value as getPage; the interface calls it the current page.
        return page;
    }

    @Override
    public int getMaxPage() {
        return maxPage;
    }

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        // Entity's own parsing runs first, then the four counters are read; optInt yields 0 for a
        // missing or non-numeric key, so a response without paging gives page 0 and maxPage 0.
        super.parse(jsonObject);
        page = jsonObject.optInt("page");
        perPage = jsonObject.optInt("perpage");
        maxPage = jsonObject.optInt("max_page");
        total = jsonObject.optInt("total");
    }
}
