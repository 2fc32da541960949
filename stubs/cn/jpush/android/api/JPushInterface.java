/*
 * Stand-in for the JPush Android client (cn.jpush.android), which no registry serves: the members
 * the app calls, written from their callers. There is no push server behind it, so the calls are
 * accepted and change nothing; the constants are the intent actions and extras a push receiver
 * compares.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/** Entry point of the push client: session hooks, alias/tags and the push switch. */
public class JPushInterface {

    /** Broadcast action: the device got its registration id. */
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    /** Broadcast action: a custom (in-app) message arrived. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** Broadcast action: a notification was shown. */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    /** Broadcast action: the user opened a notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /** Extra: the JSON string of the message's additional fields. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    /** Extra: the body of a custom message. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    /** Extra: the title of a notification. */
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    /** Extra: the text of a notification. */
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void stopPush(Context context) {
    }

    public static void resumePush(Context context) {
    }
}
