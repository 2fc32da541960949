/*
 * Sends a reply to a news comment, using the Intent's id and secondId as the two path values of
 * the URL. The reply the server returns is added to the local comment store under its news_id,
 * then the base handling runs.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.NewsCommentsManager;

import org.json.JSONObject;

class NewsCommentReply extends SubmitData {

    public NewsCommentReply(Intent intent) {
        super(intent);
    }

    @Override
    String getUrl() {
        return URLs.buildApiUrl("news/%s/comment/%s/event/%s", id + "", secondId + "", "a");
    }

    @Override
    public void handleResponse(JSONObject data) {
        NewsCommentsManager commentsManager = new NewsCommentsManager();

        int newsId = data.optInt("news_id");
        commentsManager.addComment(newsId, data);

        NewsCommentReply.super.handleResponse(data);
    }

}
