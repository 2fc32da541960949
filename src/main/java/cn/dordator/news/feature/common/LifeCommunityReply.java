/*
 * Reply to a life-community question. It posts to
 * ask/lifecommunity/{id}/question/{secondId}/reply, built with URLs.buildApiUrl, and inherits all
 * other behaviour.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

import cn.dordator.news.common.URLs;

class LifeCommunityReply extends SubmitData {
    public LifeCommunityReply(Intent intent) {
        super(intent);
    }

    @Override
    String getUrl() {
        return URLs.buildApiUrl("ask/lifecommunity/%s/question/%s/reply", "" + id, "" + secondId);
    }
}
