/*
 * Holds one offline news entry: title, comment count, pv, time, editor and news_from, each field
 * tagged with an @EntityDescribe name and exposed through plain getters and setters. It extends
 * Entity, so any population Entity performs from those names applies here too; the list adapter
 * reads only the title.
 */
package cn.dordator.news.bean.offline;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

public class OfflineNewsItem extends Entity {

    @EntityDescribe(name = "title")
    private String title;
    @EntityDescribe(name = "comment_amount")
    private int commentAmount;
    @EntityDescribe(name = "pv")
    private int pv;
    /**
     * time is a plain int and nothing here converts it to a date; it keeps whatever integer is
     * assigned.
     */
    @EntityDescribe(name = "time")
    private int time;
    @EntityDescribe(name = "editor")
    private String editor;
    @EntityDescribe(name = "news_from")
    private String newsFrom;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCommentAmount() {
        return commentAmount;
    }

    public void setCommentAmount(int commentAmount) {
        this.commentAmount = commentAmount;
    }

    public int getPv() {
        return pv;
    }

    public void setPv(int pv) {
        this.pv = pv;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getEditor() {
        return editor;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public String getNewsFrom() {
        return newsFrom;
    }

    public void setNewsFrom(String newsFrom) {
        this.newsFrom = newsFrom;
    }
}
