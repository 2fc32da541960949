/*
 * Carries the content of a share action: title, summary, link, picture, mini page and a pair of
 * wechat parameters, set by one of three constructors or by setters, with setWechatParams
 * returning this for chaining. The two image methods turn pic into a UMImage for the share
 * library, falling back to a bundled launcher icon when pic is empty. wechatPath and
 * wechatUserName carry no @EntityDescribe name, unlike the other fields.
 */
package cn.dordator.news.bean.share;

import android.content.Context;

import cn.dordator.news.R;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.common.URLs;

import com.umeng.socialize.media.UMImage;

import org.kymjs.kjframe.utils.StringUtils;

/**
 * 分享实体类
 */
public class ShareBean extends Entity {

    @EntityDescribe(name = "title")
    String title;
    @EntityDescribe(name = "summary")
    String summary;
    @EntityDescribe(name = "link")
    String link;
    @EntityDescribe(name = "pic")
    String pic;
    @EntityDescribe(name = "mini_page")
    String miniPage;
    /**
     * These two have no setter of their own; only the constructors or setWechatParams assign them.
     */
    String wechatPath;
    String wechatUserName;

    public void setMiniPage(String miniPage) {
        this.miniPage = miniPage;
    }

    public String getMiniPage() {
        return miniPage;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public ShareBean() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPic() {
        return pic;
    }

    public String getWechatPath() {
        return wechatPath;
    }

    public String getWechatUserName() {
        return wechatUserName;
    }

    /**
     * When StringUtils.isEmpty(pic) holds, the bundled ic_launcher2 icon is shared instead of a remote
     * image. Otherwise a 300 by 300 thumbnail of pic is requested.
     */
    public UMImage getLargeShareImage(Context context) {
        return StringUtils.isEmpty(pic) ? new UMImage(context, R.mipmap.ic_launcher2) : new UMImage(context, URLs.getThumbUrl(pic, new float[]{300f, 300f}, 1));
    }

    /**
     * Same rule as the large image, but the fallback is the plain ic_launcher icon and the
     * thumbnail requested is 60 by 60.
     */
    public UMImage getThumbShareImage(Context context) {
        return StringUtils.isEmpty(pic) ? new UMImage(context, R.mipmap.ic_launcher) : new UMImage(context, URLs.getThumbUrl(pic, new float[]{60F, 60F}, 1));
    }

    /**
     * Leaves title, link and miniPage null, for shares that need only a summary and a picture.
     */
    public ShareBean(String summary, String pic, String wechatPath, String wechatUserName) {
        this.summary = summary;
        this.pic = pic;
        this.wechatPath = wechatPath;
        this.wechatUserName = wechatUserName;
    }

    /**
     * Sets every field except miniPage, which stays null.
     */
    public ShareBean(String title, String summary, String link, String pic, String wechatPath, String wechatUserName) {
        this.title = title;
        this.summary = summary;
        this.link = link;
        this.pic = pic;
        this.wechatPath = wechatPath;
        this.link = link;
        this.wechatUserName = wechatUserName;
    }

    public ShareBean(String title, String summary, String link, String pic, String miniPage, String wechatPath, String wechatUserName) {
        this.title = title;
        this.summary = summary;
        this.link = link;
        this.pic = pic;
        this.miniPage = miniPage;
        this.wechatPath = wechatPath;
        this.wechatUserName = wechatUserName;
    }

    /**
     * Returns this, so it can follow a constructor, e.g. new ShareBean().setWechatParams(path,
     * name).
     */
    public ShareBean setWechatParams(String wechatPath, String wechatUserName) {
        this.wechatPath = wechatPath;
        this.wechatUserName = wechatUserName;
        return this;
    }

}
