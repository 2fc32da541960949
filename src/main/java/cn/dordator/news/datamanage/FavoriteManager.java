/*
 * Keeps the user's favorite articles in a JSON array under the LsCache key "fav" and, when a user
 * token exists, mirrors adds and deletes to the server through DataManage.request. Each cached
 * entry carries a "login" flag recorded when it was saved, so guest and logged-in favorites share
 * one array but are matched separately: lookups and removals only touch entries whose flag equals
 * the current login state. The public methods choose a path by login state. When logged in, the
 * caller's handler is tied to the server callback and the local step gets a no-op handler; guests
 * get the handler right after the cache write.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.LsCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;

public class FavoriteManager {

    /**
     * Logged in, the entry is posted remotely and also cached with login=true, and handler runs
     * only on a server success. For guests, handler runs after the local write, unless a
     * JSONException is printed and swallowed first.
     */
    public static void addFavorite(final FavBean fav, final OnSucceedHandler handler) {
        try {
            if (UserManager.isLoggedIn()) {
                addFavoriteRemote(fav, handler);
                addFavoriteLocal(fav, noOpHandler());
            } else {
                addFavoriteLocal(fav, handler);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * favBeans and remoteIds describe the same favorites in two forms: local removal matches by
     * link, remote deletion by server id. Guests ignore remoteIds.
     */
    public static void removeFavorites(final List<FavBean> favBeans, int[] remoteIds, final OnSucceedHandler handler) {
        try {
            if (UserManager.isLoggedIn()) {
                deleteFavoritesRemote(remoteIds, handler);
                removeLocalFavorites(favBeans, noOpHandler());
            } else {
                removeLocalFavorites(favBeans, handler);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps fav in a one-element list for syncFavorites, which sends it to the server when logged
     * in and removes, not adds, the matching local entry in either case.
     */
    public static void saveFavorite(FavBean fav, final OnSucceedHandler syncFinishedHandler) {
        List<FavBean> favs = new ArrayList<FavBean>();
        favs.add(fav);
        syncFavorites(favs, syncFinishedHandler);
    }

    /**
     * Completion callback; the public methods call it at most once, and not at all when a request
     * fails.
     */
    public interface OnSucceedHandler {
        void onSucceed();
    }

    /**
     * Returns the guest-only entries ("login" false) as a JSON string, or "[]" when no "fav" array
     * is cached. An entry whose "login" key is missing or not boolean throws inside the loop and
     * is skipped.
     */
    public static String getGuestFavoritesJson() {
        String localFaveriteData = "[]";
        if (LsCache.get(AppContext.getInstance()).getAsJSONArray("fav") != null) {
            JSONArray localFaverites = LsCache.get(AppContext.getInstance()).getAsJSONArray("fav");
            JSONArray guestUserFaverites = new JSONArray();
            int count = localFaverites.length();
            int guestCount = 0;
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject fav = localFaverites.getJSONObject(i);
                    if (!fav.getBoolean("login")) {
                        // guestCount keeps the output dense: with flags [false, true, false] the
                        // two guest entries land at indexes 0 and 1.
                        guestUserFaverites.put(guestCount++, fav);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            localFaveriteData = guestUserFaverites.toString();
        }
        return localFaveriteData;
    }

    /**
     * Same filter as getGuestFavoritesJson, but only counts; malformed entries are skipped and an
     * absent cache gives 0.
     */
    public static int countGuestFavorites() {
        int guestfavCount = 0;
        if (LsCache.get(AppContext.getInstance()).getAsJSONArray("fav") != null) {
            JSONArray localFaverites = LsCache.get(AppContext.getInstance()).getAsJSONArray("fav");
            int count = localFaverites.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject fav = localFaverites.getJSONObject(i);
                    if (!fav.getBoolean("login")) {
                        ++guestfavCount;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return guestfavCount;
    }

    /**
     * True when some cached entry has the same link and was saved under the current login state,
     * so a favorite saved as a guest reads as false once logged in, and the reverse.
     */
    public static boolean isFavorited(FavBean fav) {
        if (LsCache.get(AppContext.getInstance()).getAsJSONArray("fav") != null) {
            JSONArray localFaverites = LsCache.get(AppContext.getInstance()).getAsJSONArray("fav");
            int count = localFaverites.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject _fav = localFaverites.getJSONObject(i);
                    if (_fav.getString("link").equals(fav.getLink()) && UserManager.isLoggedIn() == _fav.getBoolean("login")) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Posts id, title, category and link to favorite/<id> with the token; handler runs only on
     * success. Differs from addFavoriteRemote only in the integer passed to DataManage.request (3
     * here, 1 there).
     */
    private static void syncFavoriteRemote(FavBean fav, final OnSucceedHandler handler) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", fav.getId());
        params.put("title", fav.getTitle());
        params.put("category", fav.getCategory());
        params.put("link", fav.getLink());

        DataManage.request(
                URLs.buildApiUrl("favorite/%s", new String[]{fav.getId() + ""}),
                HttpParamsFactory.HttpParamType.WITHTOKEN,
                KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE),
                params,
                3,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        handler.onSucceed();
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                    }
                });
    }

    /**
     * Only favBeans.get(0) goes to the server, so a logged-in call with an empty list throws
     * IndexOutOfBoundsException; saveFavorite always passes exactly one bean.
     */
    private static void syncFavorites(final List<FavBean> favBeans, final OnSucceedHandler syncFinishedHandler) {
        try {
            if (UserManager.isLoggedIn()) {
                syncFavoriteRemote(favBeans.get(0), syncFinishedHandler);
                removeLocalFavorites(favBeans, noOpHandler());
            } else {
                removeLocalFavorites(favBeans, syncFinishedHandler);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for the local step when logged in, so the caller hears only from the server callback.
     */
    private static OnSucceedHandler noOpHandler() {
        return new OnSucceedHandler() {
            @Override
            public void onSucceed() {

            }
        };
    }

    /**
     * The handler runs after the whole list is processed; a JSONException partway leaves earlier
     * removals written and skips the handler.
     */
    private static void removeLocalFavorites(List<FavBean> favBeans, OnSucceedHandler syncFinishedHandler) throws JSONException {
        for (FavBean favBean : favBeans) {
            removeLocalFavorite(favBean);
        }
        syncFinishedHandler.onSucceed();
    }


    /**
     * Rebuilds the array without entries that match both the link and the current login state,
     * then writes it back, so duplicates of one link are all dropped together. If reading an entry
     * throws, nothing is written for this bean.
     */
    private static void removeLocalFavorite(FavBean favBean) throws JSONException {
        JSONArray lcoalFav = LsCache.get(AppContext.getInstance()).getAsJSONArray("fav");
        if (lcoalFav != null) {
            int count = lcoalFav.length();
            JSONArray newFavs = new JSONArray();
            int newPosition = 0;
            for (int i = 0; i < count; i++) {
                JSONObject fav = lcoalFav.getJSONObject(i);
                if (!(fav.getString("link").equals(favBean.getLink()) && UserManager.isLoggedIn() == fav.getBoolean("login"))) {
                    newFavs.put(newPosition++, fav);
                }
            }
            LsCache.get(AppContext.getInstance()).put("fav", newFavs);
        }
    }

    /**
     * Joins nonzero ids with a trailing comma into the query: {5, 0, 7} gives ?ids=5,7, and an
     * empty or all-zero array gives ?ids= with nothing after it. No params are sent.
     */
    private static void deleteFavoritesRemote(int[] ids, final OnSucceedHandler handler) {
        String idsParam = "";
        for (int i : ids) {
            if (i != 0) {
                idsParam += ("" + i) + ",";
            }
        }
        String url = URLs.buildApiUrl("favorite/del", new String[0]) + "?ids=" + idsParam;
        DataManage.request(
                url,
                HttpParamsFactory.HttpParamType.WITHTOKEN,
                KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE),
                null,
                3,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        handler.onSucceed();
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                    }
                });
    }

    /**
     * Same payload and endpoint as syncFavoriteRemote; handler fires only on a success callback.
     */
    private static void addFavoriteRemote(FavBean fav, final OnSucceedHandler handler) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", fav.getId());
        params.put("title", fav.getTitle());
        params.put("category", fav.getCategory());
        params.put("link", fav.getLink());

        DataManage.request(
                URLs.buildApiUrl("favorite/%s", new String[]{fav.getId() + ""}),
                HttpParamsFactory.HttpParamType.WITHTOKEN,
                KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE),
                params,
                1,
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        handler.onSucceed();
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                    }
                });
    }

    /**
     * Creates the "fav" array on first use, then appends a record with the category under "type"
     * and the time in whole seconds (90500 ms becomes 90). There is no duplicate check, so adding
     * one link twice stores two entries.
     */
    private static void addFavoriteLocal(FavBean fav, OnSucceedHandler handler) throws JSONException {
        if (LsCache.get(AppContext.getInstance()).getAsJSONArray("fav") == null) {
            LsCache.get(AppContext.getInstance()).put("fav", new JSONArray());
        }

        JSONObject jsonFav = new JSONObject();
        jsonFav.put("title", fav.getTitle());
        jsonFav.put("type", fav.getCategory());
        jsonFav.put("id", fav.getId());
        jsonFav.put("link", fav.getLink());
        // This flag is what isFavorited and removeLocalFavorite later compare with the login
        // state.
        jsonFav.put("login", UserManager.isLoggedIn());
        jsonFav.put("time", System.currentTimeMillis() / 1000);
        JSONArray jsonArray = LsCache.get(AppContext.getInstance()).getAsJSONArray("fav");
        // JSONArray.put returns the same array, so this stores it with the new record appended.
        LsCache.get(AppContext.getInstance()).put("fav", jsonArray.put(jsonFav));
        handler.onSucceed();
    }
}
