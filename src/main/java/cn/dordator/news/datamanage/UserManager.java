/*
 * Answers questions about the signed-in user from two sources: the current UserToken, whose
 * presence alone decides login state, and the profile JSON held on AppContext. Each profile getter
 * reads its key from the profile JSON first, falls back to the matching token field when that is
 * empty or missing, and otherwise returns an empty string. The profile JSON is ignored while
 * logged out. fetchProfile only sends the request and leaves the response to the callback.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.LsCache;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

public class UserManager {
    private static long lastProfileTime = 0;

    /**
     * Empty string when logged out, otherwise the token's toString form.
     */
    public static String getTokenString() {
        return UserToken.getCurrentToken() == null ? "" : UserToken.getCurrentToken().toString();
    }

    public static boolean isLoggedIn() {
        return UserToken.getCurrentToken() != null;
    }

    /**
     * -1 means there is no logged-in user.
     */
    public static int getUserId() {
        return UserToken.getCurrentToken() == null ? -1 : UserToken.getCurrentToken().getUid();
    }

    /**
     * A missing "name" key makes getString throw; the exception is printed and the token's name is
     * used instead.
     */
    public static String getUserName() {
        String userName = "";
        if (getProfileJson() != null) {
            try {
                userName = getProfileJson().getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isEmpty(userName) && UserToken.getCurrentToken() != null) {
            userName = UserToken.getCurrentToken().getName();
        }
        userName = StringUtils.isEmpty(userName) ? "" : userName;
        return userName;
    }

    /**
     * A null http falls back to the SIMPLE instance from KJHTTPFactory; the request carries only
     * the token parameters.
     */
    public static void fetchProfile(KJHttp http, HttpCallBack callBack) {
        if (http == null) {
            http = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
        }
        http.post(URLs.buildApiUrl("/auth/profile", new String[0]),
                HttpParamsFactory.create(HttpParamsFactory.HttpParamType.WITHTOKEN, null),
                false,
                callBack);
    }

    /**
     * Uses a fixed default avatar address when neither profile nor token supplies one; otherwise
     * the path goes through URLs.toCdnUrl. The avatar version from preferences (default 1) is
     * appended to either result, which for the default address fills its trailing ver= parameter.
     */
    public static String getAvatarUrl() {
        String avatarFullPath = "";
        if (getProfileJson() != null) {
            try {
                avatarFullPath = getProfileJson().getString("avatar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (StringUtils.isEmpty(avatarFullPath) && UserToken.getCurrentToken() != null) {
            avatarFullPath = UserToken.getCurrentToken().getSmallAvatar();
        }
        if (StringUtils.isEmpty(avatarFullPath)) {
            avatarFullPath = "http://bbs.news.example/uc_server/avatar.php?uid=302685&size=small&use_web=1&ver=";
        } else {
            avatarFullPath = URLs.toCdnUrl(avatarFullPath);
        }

        return avatarFullPath + PreferenceHelper.readInt(AppContext.getInstance(), "avatar_file_name", "avatar_version_code", 1);
    }

    /**
     * Null while logged out, even if AppContext still holds a profile object.
     */
    public static JSONObject getProfileJson() {
        return !isLoggedIn() ? null : AppContext.getInstance().getJsonObject();
    }

    /**
     * Only this getter reloads the profile: when none is held, it reads the LsCache entry
     * user_profile_<uid> and stores it on AppContext, so later getters see it too. While logged
     * out the key becomes user_profile_-1 and the result is still an empty string.
     */
    public static String getMobile() {
        String mobile = "";
        if (getProfileJson() == null) {
            LsCache cache = LsCache.get(AppContext.getInstance());
            String profileKey = String.format("user_profile_%s", getUserId() + "");
            JSONObject jsonObject = cache.getAsJSONObject(profileKey);
            AppContext.getInstance().setJsonObject(jsonObject);
        }
        if (getProfileJson() != null) {
            try {
                mobile = getProfileJson().getString("mobile");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isEmpty(mobile) && UserToken.getCurrentToken() != null) {
            mobile = UserToken.getCurrentToken().getMobile();
        }
        mobile = StringUtils.isEmpty(mobile) ? "" : mobile;
        return mobile;
    }

    public static String getRealName() {
        String realName = "";
        if (getProfileJson() != null) {
            try {
                realName = getProfileJson().getString("realname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isEmpty(realName) && UserToken.getCurrentToken() != null) {
            realName = UserToken.getCurrentToken().getRealname();
        }
        realName = StringUtils.isEmpty(realName) ? "" : realName;
        return realName;
    }

    public static String getAddress() {
        String address = "";
        if (getProfileJson() != null) {
            try {
                address = getProfileJson().getString("address");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isEmpty(address) && UserToken.getCurrentToken() != null) {
            address = UserToken.getCurrentToken().getAddress();
        }
        address = StringUtils.isEmpty(address) ? "" : address;
        return address;
    }


}
