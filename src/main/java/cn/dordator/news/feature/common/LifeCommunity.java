/*
 * Life-community post with a 1000-character limit. Its URL is returned as a raw template with an
 * unfilled %s, unlike its siblings, which use URLs.buildApiUrl.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

class LifeCommunity extends SubmitData {
    public LifeCommunity(Intent intent) {
        super(intent);
    }

    @Override
    String getUrl() {
        return "ask/lifecommunity/%s";
    }

    @Override
    public int getExpireDays() {
        // Read by CommonCommentPubNoImageFragment as the maximum text length, not as a number of
        // days.
        return 1000;
    }

}
