/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb), which no registry serves: a plain stand-in
 * with no feedback service behind it.
 */
package com.umeng.fb;

import android.content.Context;

/** Feedback conversations: nothing to sync and no feedback screen to open. */
public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }

    public void startFeedbackActivity() {
    }
}
