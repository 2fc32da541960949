/*
 * Refreshes startup data: five id sets kept by AppContext, plus feature flags written to
 * preferences. run first queues a load of each id list cached in a previous session into its
 * AppContext set, then requests the startup endpoint with this task as callback. When the code is
 * zero, parseData caches each returned array under a key that holds the user id when logged in and
 * the device id otherwise. saveData then adds the ids in those arrays to the matching sets.
 */
package cn.dordator.news.task;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.utils.LsCache;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

public class UpdateCommonUnitedTask extends LsBaseUpdateCacheDataTask {
    private JSONArray trailCommentDing;
    private JSONArray trailDing;
    private JSONArray newsCommentDing;
    private JSONArray newsCommentCai;
    private JSONArray askCommentDing;
    private JSONObject jifen;

    @Override
    protected void parseData() {
        try {
            JSONObject resultJson = new JSONObject(getResponseData());
            // Any other code leaves the fields and the cache unchanged. getJSONArray throws on a
            // missing key, so every field and cache write after that point is skipped.
            if (0 == resultJson.getInt("code")) {
                JSONObject dataJson = resultJson.getJSONObject("data");
                trailCommentDing = dataJson.getJSONArray("trail_comment_ding");
                cacheArray("hotline_comment_good_list_%s.json", trailCommentDing, UserManager.isLoggedIn());

                trailDing = dataJson.getJSONArray("trail_ding");
                cacheArray("hotline_good_list_%s.json", trailDing, UserManager.isLoggedIn());
                newsCommentCai = dataJson.getJSONArray("news_comment_cai");
                cacheArray("news_comment_bad_list_%s.json", newsCommentCai, UserManager.isLoggedIn());

                newsCommentDing = dataJson.getJSONArray("news_comment_ding");
                cacheArray("news_comment_good_list_%s.json", newsCommentDing, UserManager.isLoggedIn());
                askCommentDing = dataJson.getJSONArray("ask_comment_ding");
                cacheArray("life_good_list_%s.json", askCommentDing, UserManager.isLoggedIn());
                // jifen must be parsed before the two preference writes that read it; optString
                // and optBoolean fall back to empty and false when a key is absent.
                jifen = dataJson.getJSONObject("jifen");
                PreferenceHelper.write(AppContext.getInstance(), "need_login", "need_login", dataJson.optString("need_login"));
                PreferenceHelper.write(AppContext.getInstance(), "short_video", "short_video", dataJson.optString("short_video"));
                PreferenceHelper.write(AppContext.getInstance(), "hot_entrance", "hot_entrance", dataJson.optString("hot_entrance"));
                PreferenceHelper.write(AppContext.getInstance(), "jifen_off", "jifen_off", jifen.optBoolean("jifen_off"));
                PreferenceHelper.write(AppContext.getInstance(), "jifen_url", "jifen_url", jifen.optString("jifen_url"));
                String baiduAdUrl = dataJson.optString("bdad_link");
                // An empty link leaves the stored link and the AppContext value from earlier runs
                // as they were.
                if (!StringUtils.isEmpty(baiduAdUrl)) {
                    PreferenceHelper.write(AppContext.getInstance(), "bdad_link", "bdad_link", baiduAdUrl);
                    AppContext.getInstance().setBaiduAdUrl(baiduAdUrl);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void saveData() {
        try {
            // Pairs match the keys loaded in run: trailCommentDing to liked, trailDing to read,
            // newsCommentDing to ignored, newsCommentCai to blocked, askCommentDing to collected.
            addIdsToSet(trailCommentDing, AppContext.getInstance().getLikedIds());
            addIdsToSet(trailDing, AppContext.getInstance().getReadIds());
            addIdsToSet(newsCommentDing, AppContext.getInstance().getIgnoredIds());
            addIdsToSet(newsCommentCai, AppContext.getInstance().getBlockedIds());
            addIdsToSet(askCommentDing, AppContext.getInstance().getCollectedIds());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean shouldCache() {
        return true;
    }

    @Override
    public void run() {
        // Each load is queued on the executor and returns at once, so the request below does not
        // wait for the sets to fill.
        loadCachedIds("hotline_comment_good_list_%s.json", AppContext.getInstance().getLikedIds(), UserManager.isLoggedIn());
        loadCachedIds("hotline_good_list_%s.json", AppContext.getInstance().getReadIds(), UserManager.isLoggedIn());
        loadCachedIds("news_comment_bad_list_%s.json", AppContext.getInstance().getBlockedIds(), UserManager.isLoggedIn());
        loadCachedIds("news_comment_good_list_%s.json", AppContext.getInstance().getIgnoredIds(), UserManager.isLoggedIn());
        loadCachedIds("life_good_list_%s.json", AppContext.getInstance().getCollectedIds(), UserManager.isLoggedIn());
        DataManage.request(URLs.buildApiUrl("common/united/startup", new String[0]), HttpParamsFactory.HttpParamType.WITHTOKEN, http, null, 1, this);
    }

    private void cacheArray(String key, JSONArray array, boolean isLoggedIn) {
        if (isLoggedIn) {
            // Example: the key hotline_good_list_%s.json with user id 42 becomes
            // hotline_good_list_42.json; when logged out, the device id fills the slot instead.
            cache.put(String.format(key, UserManager.getUserId() + ""), array);
        } else {
            cache.put(String.format(key, AppContext.deviceId + ""), array);
        }
    }

    private void cacheObject(String key, JSONObject object, boolean isLoggedIn) {
        if (isLoggedIn) {
            cache.put(String.format(key, UserManager.getUserId() + ""), object);
        } else {
            cache.put(String.format(key, AppContext.deviceId + ""), object);
        }
    }

    private void addIdsToSet(JSONArray array, Set<Integer> idSet) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getInt throws on a non-numeric element, which ends this array and skips the
                // later addIdsToSet calls in saveData.
                idSet.add(array.getInt(i));
            }
        }
    }

    private void loadCachedIds(final String key, final Set<Integer> ids, final boolean useUserId) {
        // When logged in but no token is stored, nothing is read for the user-keyed list.
        if (useUserId && StringUtils.isEmpty(UserManager.getTokenString())) {
            return;
        }
        AppContext.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                JSONArray array = null;
                if (useUserId) {
                    array = LsCache.get(AppContext.getInstance()).getAsJSONArray(String.format(key, UserManager.getUserId() + ""));
                } else {
                    array = LsCache.get(AppContext.getInstance()).getAsJSONArray(String.format(key, AppContext.deviceId + ""));
                }
                try {
                    // A null array or a null set leaves nothing to add.
                    if (array != null && ids != null) {
                        for (int i = 0; i < array.length(); i++) {
                            ids.add(array.getInt(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
