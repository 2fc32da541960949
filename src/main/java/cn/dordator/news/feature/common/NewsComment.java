/*
 * Sends a new comment on a news item: the request URL is built from the id and secondId read from
 * the launching Intent. The server's reply is stored under its news_id before the base response
 * handling runs.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.NewsCommentsManager;

import org.json.JSONObject;

class NewsComment extends SubmitData {

    public NewsComment(Intent intent) {
        super(intent);
    }


    @Override
    public void handleResponse(JSONObject data) {
        NewsCommentsManager commentsManager = new NewsCommentsManager();
        // optInt gives 0 when news_id is absent or not numeric, so such a reply is stored under
        // news id 0.
        int newsId = data.optInt("news_id");
        commentsManager.addComment(newsId, data);
        NewsComment.super.handleResponse(data);
    }

    @Override
    String getUrl() {
        return URLs.buildApiUrl("news/%s/sendcomment", id + "", secondId + "", "c");
    }
}
