/*
 * Holds permission name strings as constants for code to reference.
 */
package cn.dordator.news;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String JPUSH_MESSAGE = "cn.dordator.news.permission.JPUSH_MESSAGE";
    }
}
