/*
 * Turns a top-level JSON array into MedalRankItem instances through parseArray. super.parseArray
 * runs first, then every element is read as an object, parsed via its tagged fields uid, nickname,
 * total and rank, and appended in array order.
 */
package cn.dordator.news.bean.medals;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedalRankList extends ListEntity<MedalRankList.MedalRankItem> {
    /**
     * Package-private rather than private, so classes in this package can reach the list directly
     * as well as through getItems; it is never cleared between parseArray calls.
     */
    List<MedalRankItem> items = new ArrayList<MedalRankList.MedalRankItem>();

    @Override
    public List<MedalRankItem> getItems() {
        return items;
    }

    @Override
    public void parseArray(JSONArray array) throws JSONException {
        super.parseArray(array);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MedalRankItem medalRankItem = new MedalRankItem();
            medalRankItem.parse(item);
            this.items.add(medalRankItem);
        }
    }

    public static class MedalRankItem extends Entity {

        @EntityDescribe(name = "uid")
        private int uid;

        @EntityDescribe(name = "nickname")
        private String nickname;

        @EntityDescribe(name = "total")
        private int total;

        /**
         * rank is taken as given from the JSON; nothing here orders items by it, so list order
         * stays array order.
         */
        @EntityDescribe(name = "rank")
        private int rank;
        public void setUid(int uid) {
            this.uid = uid;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getUid() {
            return uid;
        }

        public String getNickname() {
            return nickname;
        }

        public int getTotal() {
            return total;
        }

        public int getRank() {
            return rank;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

    }
}
