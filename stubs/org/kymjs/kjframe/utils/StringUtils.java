/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/** Text checks, lenient number conversion and duration text. */
public final class StringUtils {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private StringUtils() {
    }

    /** True for null, empty or blank text. */
    public static boolean isEmpty(CharSequence input) {
        if (input == null) {
            return true;
        }
        for (int i = 0; i < input.length(); i++) {
            if (!Character.isWhitespace(input.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** An 11-digit mobile number starting with 1. */
    public static boolean isPhone(CharSequence phone) {
        return !isEmpty(phone) && PHONE.matcher(phone.toString().trim()).matches();
    }

    public static int toInt(String str, int defValue) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static int toInt(Object obj) {
        return obj == null ? 0 : toInt(obj.toString(), 0);
    }

    public static long toLong(String obj) {
        try {
            return Long.parseLong(obj.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean toBool(String b) {
        return b != null && Boolean.parseBoolean(b.trim());
    }

    /** A duration in milliseconds as mm:ss, or hh:mm:ss from one hour on: 65000 gives "01:05". */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
