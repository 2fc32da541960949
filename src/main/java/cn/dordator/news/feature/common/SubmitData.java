/*
 * Base submission built from an Intent: it copies the two id extras, does nothing with the
 * response, and returns an empty URL unless a subclass overrides it.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;

import org.json.JSONObject;

public class SubmitData extends SubmitDataImpl {
    protected SubmitData(Intent intent) {
        // A missing extra leaves the id at 0.
        this.id = intent.getIntExtra(KEY_ID, 0);
        this.secondId = intent.getIntExtra(KEY_SECOND_ID, 0);
    }

    @Override
    public void handleResponse(JSONObject data) {
    }

    @Override
    String getUrl() {
        return "";
    }
}
