/*
 * Parses a page made of titled blocks, flattening every block's news into one items list.
 * parseJson records each block title in blockTitles, tags every item with its block index and
 * title, flags the first item of each block, and appends an extra copy of the last item flagged as
 * last. The item and title lists start empty and are only appended to. The share object stays null
 * when the JSON lacks it.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.share.ShareBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialNewsList extends ListEntity<SpecialNewsList.SpecialNewsItem> {
    @EntityDescribe(name = "title")
    private String title;
    @EntityDescribe(name = "summary")
    private String summary;
    @EntityDescribe(name = "comment_open")
    private int commentOpen;
    @EntityDescribe(name = "comment_amount")
    private int commentAmount;
    @EntityDescribe(name = "banner")
    private String banner;

    /**
     * Indexed by block position, so blockTitles.get(item.getBlockIndex()) equals that item's block
     * title.
     */
    private ArrayList<String> blockTitles = new ArrayList<String>();
    /**
     * Flattened rows of all blocks in block order, including the extra last copies; getItems
     * returns this list itself.
     */
    private List<SpecialNewsItem> items = new ArrayList<SpecialNewsItem>();

    /**
     * Unlike NormalNews.getShare, getShare returns this field as is, so it is null when no share
     * key was parsed.
     */
    ShareBean share;

    public ShareBean getShare() {
        return share;
    }

    public int getCommentOpen() {
        return commentOpen;
    }

    public int getCommentAmount() {
        return commentAmount;
    }

    @Override
    public List<SpecialNewsItem> getItems() {
        return items;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        //解析栏目列表
        JSONArray jsonArray = jsonObject.getJSONArray("blocks");
        //遍历列表
        for (int i = 0; i < jsonArray.length(); i++) {
            //获取此列表的栏目
            JSONObject block = jsonArray.getJSONObject(i);
            // 要获取的是每个栏目的title
            String blockTitle = block.getString("title");
            // Titles are added even for a block with no news, which keeps this list aligned with
            // block indices.
            blockTitles.add(blockTitle);
            // The block key is required. A missing one throws JSONException and stops the parse
            // partway, with earlier blocks already appended.
            JSONArray blockNews = block.getJSONArray("block");
            for (int j = 0; j < blockNews.length(); j++) {
                SpecialNewsItem item = new SpecialNewsItem();
                item.parseJson(blockNews.getJSONObject(j));
                item.setBlockIndex(i);
                item.setBlockTitle(blockTitle);
                // Only the item at position zero is flagged first. A one-item block therefore
                // yields a first-flagged item and a last-flagged copy of it.
                if (j == 0) {
                    item.setFirst(true);
                }
                items.add(item);
                // The last element is parsed a second time into a new item, so a block of n news
                // yields n + 1 entries. Example: block 0 with news A and B gives A (first), B, and
                // a copy of B (last), all with block index 0; the copy has its own pics list.
                if (j == blockNews.length() - 1) {
                    SpecialNewsItem clonetempBean = new SpecialNewsItem();
                    clonetempBean.parseJson(blockNews.getJSONObject(j));
                    clonetempBean.setBlockIndex(i);
                    clonetempBean.setBlockTitle(blockTitle);
                    clonetempBean.setLast(true);
                    items.add(clonetempBean);
                }
            }
        }
        // share is optional; without the key the field stays unchanged.
        if (jsonObject.has("share")) {
            share = new ShareBean();
            share.parseJson(jsonObject.getJSONObject("share"));
        }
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

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public ArrayList<String> getBlockTitles() {
        return blockTitles;
    }

    /**
     * One news row inside a block. blockTitle, blockIndex, isFirst and isLast do not come from
     * JSON; SpecialNewsList.parseJson sets them while flattening.
     */
    public static class SpecialNewsItem extends Entity {
        @EntityDescribe(name = "views")
        private int views;
        @EntityDescribe(name = "title")
        private String title;
        @EntityDescribe(name = "type_sign")
        private String typeSign;
        @EntityDescribe(name = "source",needOpt = true)
        private String source;
        @EntityDescribe(name = "comment_amount")
        private int commentAmount;
        @EntityDescribe(name = "pic_amount")
        private int picAmount;
        @EntityDescribe(name = "style")
        private String style;
        @EntityDescribe(name = "alias")
        private String alias;
        @EntityDescribe(name = "type", needOpt = true)
        private String type;

        private String blockTitle;
        private int blockIndex;
        private boolean isLast = false;
        private boolean isFirst = false;
        /**
         * Starts as an empty list and parseJson appends to it, so parsing the same item twice
         * repeats its pictures.
         */
        private List<String> pics = new ArrayList<String>();

        public boolean isLast() {
            return isLast;
        }

        public void setLast(boolean isLast) {
            this.isLast = isLast;
        }

        public int getBlockIndex() {
            return blockIndex;
        }

        public void setBlockIndex(int blockIndex) {
            this.blockIndex = blockIndex;
        }

        /**
         * 新闻类型，与新闻列表相同：normal、images、video、ad 等
         */
        public String getType() {
            return type;
        }

        public int getViews() {
            return views;
        }

        public void setViews(int views) {
            this.views = views;
        }

        @Override
        public void parseJson(JSONObject jsonObject) throws JSONException {
            super.parseJson(jsonObject);
            // pics is required even when empty, because a missing key throws JSONException. Each
            // element is read as a string.
            JSONArray jsonArray = jsonObject.getJSONArray("pics");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Recreates the list when setPics(null) left it null, so parsing always has a list
                // to append to.
                if (pics == null) {
                    pics = new ArrayList<String>();
                }
                pics.add(jsonArray.getString(i));
            }
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTypeSign() {
            return typeSign;
        }

        public void setTypeSign(String typeSign) {
            this.typeSign = typeSign;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getCommentAmount() {
            return commentAmount;
        }

        public void setCommentAmount(int commentAmount) {
            this.commentAmount = commentAmount;
        }

        public int getPicAmount() {
            return picAmount;
        }

        public void setPicAmount(int picAmount) {
            this.picAmount = picAmount;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getBlockTitle() {
            return blockTitle;
        }

        public void setBlockTitle(String blockTitle) {
            this.blockTitle = blockTitle;
        }

        public boolean isFirst() {
            return isFirst;
        }

        public void setFirst(boolean isFirst) {
            this.isFirst = isFirst;
        }

        public List<String> getPics() {
            return pics;
        }

        public void setPics(List<String> pics) {
            this.pics = pics;
        }
    }
}
