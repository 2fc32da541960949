/*
 * Reply to an ask item. It posts to ask/{id}/reply, for example ask/7/reply for id 7, and after
 * success stores the returned comment through LifeCommensManager under id before the base handler
 * runs.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.LifeCommensManager;

import org.json.JSONObject;

class LifeReply extends SubmitData {
    public LifeReply(Intent intent) {
        super(intent);
    }

    @Override
    String getUrl() {
        return URLs.buildApiUrl("ask/%s/reply", "" + id);
    }

    @Override
    public void handleResponse(JSONObject data) {
        LifeCommensManager lifeCommensManager = new LifeCommensManager();
        // Stores the comment before super.handleResponse runs, so the local copy is in place when
        // the base handling happens.
        lifeCommensManager.addComment(id, data);
        super.handleResponse(data);
    }
}
