/*
 * Stand-in for the Alibaba Cloud feedback SDK (com.alibaba.sdk.android.feedback), which no registry
 * serves: a plain stand-in with no feedback service behind it.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Keeps the user details and screen settings given to it and opens the feedback screen with them. */
public final class FeedbackAPI {

    private static JSONObject appExtInfo;
    private static Map<String, String> uiCustomInfo;

    private FeedbackAPI() {
    }

    public static void setAppExtInfo(JSONObject info) {
        appExtInfo = info;
    }

    public static void setUICustomInfo(HashMap<String, String> info) {
        uiCustomInfo = info;
    }

    public static void openFeedbackActivity(Activity activity) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        if (appExtInfo != null) {
            intent.putExtra(FeedbackActivity.EXTRA_APP_EXT_INFO, appExtInfo.toString());
        }
        if (uiCustomInfo != null) {
            intent.putExtra(FeedbackActivity.EXTRA_UI_CUSTOM_INFO, new HashMap<>(uiCustomInfo));
        }
        activity.startActivity(intent);
    }
}
