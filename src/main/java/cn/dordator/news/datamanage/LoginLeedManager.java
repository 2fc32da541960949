/*
 * Tracks a one-way preference flag: shouldShowLoginLeed returns true until dismissLoginLeed stores
 * false, and nothing here sets it back.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.AppContext;

import org.kymjs.kjframe.utils.PreferenceHelper;

public class LoginLeedManager {
    public static boolean shouldShowLoginLeed() {
        return PreferenceHelper.readBoolean(AppContext.getInstance(), "ISSHOWLOGINLEED", "ISSHOWLOGINLEED", true);
    }

    public static void dismissLoginLeed() {
        PreferenceHelper.write(AppContext.getInstance(), "ISSHOWLOGINLEED", "ISSHOWLOGINLEED", false);
    }
}
