/*
 * Stand-in for the Alibaba Cloud feedback SDK (com.alibaba.sdk.android.feedback), which no registry
 * serves: a plain stand-in with no feedback service behind it.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Keeps the user details and screen settings given to it; there is no feedback screen to open. */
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
    }
}
