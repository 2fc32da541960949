/*
 * Fetches the signed-in user's profile through UserManager.fetchProfile with itself as callback.
 * parseData stores the returned data object both in LsCache under user_profile_<userId> and on
 * AppContext.
 */
package cn.dordator.news.task;

import cn.dordator.news.AppContext;
import cn.dordator.news.datamanage.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserProfileTask extends LsBaseUpdateCacheDataTask {
    private static UpdateUserProfileTask INSTANCE;


    /**
     * Creates one shared instance on the first call and returns that same instance afterwards.
     */
    public static UpdateUserProfileTask getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UpdateUserProfileTask();
        }
        return INSTANCE;
    }

    @Override
    protected void parseData() {
        try {
            JSONObject resultObj = new JSONObject(getResponseData());
            if (0 == resultObj.getInt("code")) {
                cache.put(String.format("user_profile_%s", UserManager.getUserId() + ""), resultObj.getJSONObject("data"));
                AppContext.getInstance().setJsonObject(resultObj.getJSONObject("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty because parseData already writes the cache; shouldCache returning true only
     * brings control here.
     */
    @Override
    protected void saveData() {

    }

    @Override
    protected boolean shouldCache() {
        return true;
    }

    @Override
    public void run() {
        UserManager.fetchProfile(http, this);
    }

    @Override
    public void onPreStart() {
        super.onPreStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }
}
