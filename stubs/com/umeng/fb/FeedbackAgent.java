/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb), which no registry serves: a plain stand-in
 * with no feedback service behind it; its feedback screen is the Alibaba feedback stand-in's.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;

/** Feedback conversations: nothing to sync; the feedback screen opens on the given activity. */
public class FeedbackAgent {

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void sync() {
    }

    public void startFeedbackActivity() {
        FeedbackAPI.openFeedbackActivity((Activity) context);
    }
}
