/*
 * Reply to a comment on a hotline trail. The URL is built from id and secondId with event c. After
 * success, the returned comment is stored through HotLineCommentsManager under id before the base
 * handling runs.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.HotLineCommentsManager;

import org.json.JSONObject;

class HotlineReplyToReply extends SubmitData {
    public HotlineReplyToReply(Intent intent) {
        super(intent);
    }

    @Override
    String getUrl() {
        // For example, id 12 and secondId 34 give trail/12/comments/34/event/c, which is passed to
        // URLs.buildApiUrl.
        return URLs.buildApiUrl("trail/%s/comments/%s/event/%s", "" + id, "" + secondId, "c");
    }

    @Override
    public void handleResponse(JSONObject data) {
        HotLineCommentsManager manager = new HotLineCommentsManager();
        manager.addComment(id, data);
        super.handleResponse(data);
    }
}
