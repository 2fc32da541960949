/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads and writes one key of a named SharedPreferences file. */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void write(Context context, String fileName, String k, String v) {
        prefs(context, fileName).edit().putString(k, v).apply();
    }

    public static void write(Context context, String fileName, String k, int v) {
        prefs(context, fileName).edit().putInt(k, v).apply();
    }

    public static void write(Context context, String fileName, String k, boolean v) {
        prefs(context, fileName).edit().putBoolean(k, v).apply();
    }

    public static void write(Context context, String fileName, String k, long v) {
        prefs(context, fileName).edit().putLong(k, v).apply();
    }

    public static String readString(Context context, String fileName, String k) {
        return readString(context, fileName, k, null);
    }

    public static String readString(Context context, String fileName, String k, String defv) {
        return prefs(context, fileName).getString(k, defv);
    }

    public static int readInt(Context context, String fileName, String k) {
        return readInt(context, fileName, k, 0);
    }

    public static int readInt(Context context, String fileName, String k, int defv) {
        return prefs(context, fileName).getInt(k, defv);
    }

    public static long readLong(Context context, String fileName, String k, long defv) {
        return prefs(context, fileName).getLong(k, defv);
    }

    public static boolean readBoolean(Context context, String fileName, String k) {
        return readBoolean(context, fileName, k, false);
    }

    public static boolean readBoolean(Context context, String fileName, String k, boolean defBool) {
        return prefs(context, fileName).getBoolean(k, defBool);
    }

    public static void remove(Context context, String fileName, String k) {
        prefs(context, fileName).edit().remove(k).apply();
    }
}
