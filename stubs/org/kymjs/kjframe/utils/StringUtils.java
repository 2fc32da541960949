/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.utils;

import java.util.regex.Pattern;

/** Text checks and lenient number conversion. */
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
}
