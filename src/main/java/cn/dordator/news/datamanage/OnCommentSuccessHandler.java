/*
 * Callback that receives the posted comment as a JSON object when posting succeeds.
 */
package cn.dordator.news.datamanage;

import org.json.JSONObject;

public interface OnCommentSuccessHandler {
    void onCommentSuccess(JSONObject comment);
}
