/*
 * Collects static helpers used across the app: reads and toggles of single-key preference files,
 * parsing of URL query flags that decide how a link opens, network checks, date formatting, cache
 * sizing and clearing, and a batch image upload. Most settings go through PreferenceHelper, each
 * under its own file name and key from the constants below, so a getter and its setter must use
 * the same pair. The image upload chains copyImageToCache for compression, DataManage.uploadFile
 * for each file and UploadImgCallback for the joined ids. The only mutable static state is
 * lastClickTime, which isDoubleClick reads and updates.
 */
package cn.dordator.news.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.multiimagepicker.BitmapUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 实用小工具类,随时添加新的静态方法
 *
 */
public class Utils {

    /**
     * Fixed spans in seconds, where a month is taken as 30 days and a year as 365; only the day
     * and hour spans feed formatRelativeTime below.
     */
    private static final int SECONDS_PER_YEAR = 60 * 60 * 24 * 365;
    private static final int SECONDS_PER_MONTH = 60 * 60 * 24 * 30;
    private static final int SECONDS_PER_DAY = 60 * 60 * 24;
    private static final int SECONDS_PER_HOUR = 60 * 60;
    private static final int SECONDS_PER_MINUTE = 60;
    /**
     * Each feature keeps its value in its own preference file (the _NAME constant) under one key
     * (the _KEY constant); readers and writers that pass a different pair see only defaults.
     */
    public static final String FONT_PREF_NAME = "app_font_config";
    public static final String FONT_PREF_KEY = "app_font_config_key";
    public static final String PUSH_PREF_NAME = "app_push_config";
    public static final String PUSH_PREF_KEY = "app_push_config_key";
    public static final String IMG_PREF_NAME = "app_img_config";
    public static final String IMG_PREF_KEY = "app_img_config_key";
    public static final String DEVELOP_PREF_NAME = "app_develop_config";
    public static final String DEVELOP_PREF_KEY = "app_develop_config_key";
    public static final String NOTIFY_PREF_NAME = "app_notify_config";
    public static final String NOTIFY_PREF_KEY = "app_notify_config_key";
    public static final String PRIVACY_PREF_NAME = "app_privacy_config";
    public static final String PRIVACY_PREF_KEY = "app_privacy_config_key";
    /**
     * Maps the stored string to a WebView text size by exact, case-sensitive comparison; an unset
     * value (read as "") or any other string falls back to NORMAL, so setFontSize should be given
     * "LARGER" or "SMALLER" to change it.
     */
    public static WebSettings.TextSize getFontSize(Context ctx) {
        String size = PreferenceHelper.readString(ctx, FONT_PREF_NAME,
                FONT_PREF_KEY, "");
        if ("LARGER".equals(size)) {
            return WebSettings.TextSize.LARGER;
        } else if ("SMALLER".equals(size)) {
            return WebSettings.TextSize.SMALLER;
        } else {
            return WebSettings.TextSize.NORMAL;
        }
    }

    public static void setFontSize(Context ctx, String size) {
        PreferenceHelper.write(ctx, FONT_PREF_NAME, FONT_PREF_KEY, size);
    }

    /**
     * Push counts as on when the preference was never written.
     */
    public static boolean isPushEnabled(Context ctx) {
        return PreferenceHelper.readBoolean(ctx, PUSH_PREF_NAME, PUSH_PREF_KEY,
                true);
    }

    /**
     * Reads the current value, stores its negation and returns the new value; on a fresh install
     * the first call turns push off, because the default is true.
     */
    public static boolean togglePushEnabled(Context ctx) {
        boolean newVal = !Utils.isPushEnabled(ctx);
        PreferenceHelper.write(ctx, PUSH_PREF_NAME, PUSH_PREF_KEY,
                newVal);
        return newVal;
    }

    /**
     * Like push, image loading counts as enabled until it is toggled.
     */
    public static boolean isImgEnabled(Context ctx) {
        return PreferenceHelper.readBoolean(ctx, IMG_PREF_NAME, IMG_PREF_KEY,
                true);
    }

    public static boolean toggleImgEnabled(Context ctx) {
        boolean newVal = !Utils.isImgEnabled(ctx);
        PreferenceHelper.write(ctx, IMG_PREF_NAME, IMG_PREF_KEY,
                newVal);
        return newVal;
    }

    /**
     * 是否还需要显示隐私政策对话框
     */
    public static void setShowPrivacyPolicy(Context ctx, boolean show) {
        PreferenceHelper.write(ctx, PRIVACY_PREF_NAME, PRIVACY_PREF_KEY, show);
    }

    public static boolean isDevelopMode(Context ctx) {
        return PreferenceHelper.readBoolean(ctx, DEVELOP_PREF_NAME, DEVELOP_PREF_KEY);
    }

    /**
     * Flips the develop-mode flag and returns the value now stored.
     */
    public static boolean toggleDevelopMode(Context ctx) {
        boolean newVal = !Utils.isDevelopMode(ctx);
        PreferenceHelper.write(ctx, DEVELOP_PREF_NAME, DEVELOP_PREF_KEY, newVal);
        return newVal;
    }
/**
     * 是否为需要在APP中打开的URL，类似于： http://www.baidu.com/s?word=12&b=1&_app_browser=1
     *
     * @param url
     * @return
     */
    public static boolean isAppBrowserUrl(String url) {
        // parseUrlParams returns null only for an empty url, which the null check covers; the flag
        // counts only when its value converts to the integer 1, so "_app_browser=1" is true and
        // "_app_browser=2" is false.
        HashMap<String, String> paramsMap = parseUrlParams(url);
        if (paramsMap != null && paramsMap.containsKey("_app_browser")) {
            int openInApp = StringUtils.toInt((Object) paramsMap.get("_app_browser"));
            return openInApp == 1;
        }
        return false;
    }

    /**
     * 是否为需要在系统浏览器中打开的URL，类似于： http://www.baidu.com/s?word=12&b=1&_system_browser=1
     *
     * @param url
     * @return
     */
    public static boolean isSystemBrowserUrl(String url) {
        // Same rule as isAppBrowserUrl, applied to the system-browser flag.
        HashMap<String, String> paramsMap = parseUrlParams(url);
        if (paramsMap != null && paramsMap.containsKey("_system_browser")) {
            int openInSystem = StringUtils.toInt((Object) paramsMap.get("_system_browser"));
            return openInSystem == 1;
        }
        return false;
    }

    /**
     * Fixed precedence: an empty url (null map) gives true, a present _system_browser key gives
     * false whatever its value, and otherwise _browser_style must equal "old" ignoring case, so
     * "?_browser_style=OLD" is true and a url with neither key is false.
     */
    public static boolean isOldBrowserUrl(String url) {
        HashMap<String, String> paramsMap = parseUrlParams(url);
        if (paramsMap != null) {
            if (paramsMap.containsKey("_system_browser")) {
                return false;
            } else if (paramsMap.containsKey("_browser_style")) {
                return "old".equalsIgnoreCase(paramsMap.get("_browser_style"));
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * 是否需要登录才能使用的操作
     *
     * @param url
     * @return
     */
    public static boolean isLoginRequiredUrl(String url) {
        // Only a _need_login value converting to 1 marks the url as needing login; 0 is passed to
        // toInt as the fallback value.
        HashMap<String, String> paramsMap = parseUrlParams(url);
        if (paramsMap != null && paramsMap.containsKey("_need_login")) {
            int openInSystem = StringUtils.toInt(paramsMap.get("_need_login"), 0);
            return openInSystem == 1;
        }
        return false;
    }

    /**
     * Returns null for an empty url and otherwise a map, which stays empty when the url cannot be
     * parsed or has no query.
     */
    public static HashMap<String, String> parseUrlParams(String url) {
        if (StringUtils.isEmpty(url))
            return null;
        HashMap<String, String> paramMap = new HashMap<>();
        try {
            URI uri = new URI(url);

            // getQuery returns the decoded query, so an encoded '&' or '=' inside a value is
            // already literal here and takes part in the splitting below.
            String query = uri.getQuery();
            if (!StringUtils.isEmpty(query)) {
                String[] params = query.split("&");

                for (String param : params) {
                    // Only pieces that split into exactly two parts are kept: "a=1" is stored,
                    // while "flag", "a=" (split drops the trailing empty part) and "a=b=c" are
                    // skipped; a repeated key keeps its last value.
                    String[] p = param.split("=");
                    if (p.length == 2)
                        paramMap.put(p[0], p[1]);
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return paramMap;
    }

    /**
     * 是否程序内部的URL
     * @param url
     * @return
     */
    public static boolean isInternalUrl(String url ) {
        // A host matches when it equals one of these names or is a subdomain of one. URIs
        // without a host, such as relative or "mailto:" ones, return false.
        if(StringUtils.isEmpty(url))
            return false;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if(host != null)
                return isHostOrSubdomain(host, "community-portal.example") || isHostOrSubdomain(host, "news-portal.example")
                        || isHostOrSubdomain(host, "community-portal-dev.example") || isHostOrSubdomain(host, "news-portal-dev.example");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * The dot prefix lets "m.news-portal.example" match while "xnews-portal.example" does not,
     * since a bare endsWith would accept both.
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Hands the url to whichever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException if no app does.
     */
    public static void openUrlExternal(Activity from,String url){
        Intent intent= new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        from.startActivity(intent);
    }

    /**
     * 检查网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which these checks treat as
        // unavailable.
        NetworkInfo networkInfo = getActiveNetworkInfo3(context);
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * 当前可用的网络是否是Wifi
     *
     * @param context
     * @return
     */
    public static boolean isWifiNetwork(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo3(context);
        // Checks only the type of the active network, not whether it is connected.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo3(context);
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns the active network description, or null when there is none, so every caller must
     * handle null.
     */
    public static NetworkInfo getActiveNetworkInfo3(Context context) {
        ConnectivityManager manger = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manger.getActiveNetworkInfo();
        return info;
    }

    /**
     * 把unix时间戳转换成素如2013.08.08 08:08格式
     *
     * @param unixTimeStr
     * @return
     */
    public static String formatDateTimeDotted(String unixTimeStr) {
        // The argument is Unix time in seconds as text and is multiplied by 1000 for Date, e.g.
        // "1000" becomes 1,000,000 ms; a non-numeric string throws NumberFormatException, and the
        // output uses the device's default time zone.
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        // A new SimpleDateFormat per call avoids sharing one instance, which is not thread-safe;
        // the other format helpers below follow the same pattern.
        String time = new SimpleDateFormat("yyyy.MM.dd HH:mm")
                .format(new Date(unixTime));
        return time;
    }

    public static String formatDateTimeSlash(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm")
                .format(new Date(unixTime));
        return time;
    }

    public static String formatMonthDayTime(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("MM/dd HH:mm")
                .format(new Date(unixTime));
        return time;
    }

    public static String formatMonthDayTimeAlt(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("MM/dd HH:mm")
                .format(new Date(unixTime));
        return time;
    }

    public static String formatDateTimeSlashAlt(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm")
                .format(new Date(unixTime));
        return time;
    }

    public static String formatDateSlash(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("yyyy/MM/dd")
                .format(new Date(unixTime));
        return time;
    }

    public static String formatDateSlashAlt(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("yyyy/MM/dd")
                .format(new Date(unixTime));
        return time;
    }

    public static String formatMonthDay(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("MM/dd")
                .format(new Date(unixTime));
        return time;
    }
    public static String formatDateTimeSeconds(String unixTimeStr) {
        Long unixTime = Long.parseLong(unixTimeStr) * 1000;
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(new Date(unixTime));
        return time;
    }
    /**
     * Takes seconds, not milliseconds. A gap above one day shows month/day and a gap above one
     * hour shows whole hours, e.g. 7300 s gives "2小时前" and exactly 86400 s still gives "24小时前";
     * anything up to an hour, including a future time with a negative gap, shows "刚刚".
     */
    public static String formatRelativeTime(long unixTime) {
        long now = System.currentTimeMillis() / 1000;
        long timeGap = now - unixTime;
        System.out.println("timeGap: " + timeGap);
        if (timeGap > SECONDS_PER_DAY) {
            return formatMonthDay(unixTime + "");
        } else if (timeGap > SECONDS_PER_HOUR) {
            return timeGap / SECONDS_PER_HOUR + "小时前";
        } else {
            return "刚刚";
        }
    }

    /**
     * 将简短整数字符串变成长度固定的的两位字符串：如1 -> "01" 9->"09" 10->"10"
     *
     * @param number
     * @return
     */
    public static String padTwoDigits(int number) {
        // Pads only values below 10, e.g. 7 gives "07" while 123 stays "123".
        return number < 10 ? ("0" + number) : String.valueOf(number);
    }


    /**
     * Only a JSON object counts: "{}" is true, while an array such as "[1]" or a bare value throws
     * JSONException and gives false.
     */
    public static boolean isValidJson(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void showSoftInput(Context context, View view) {
        // The view is made focusable and asked for focus first, because the input method needs the
        // view to hold focus before it shows the keyboard.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) view
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, 0);
    }

    public static void hideSoftInput(Activity context) {
        // peekDecorView returns null before the window content exists, and the window token is
        // null until the view is attached; either case skips the input manager.
        View v = context.getWindow().peekDecorView();
        if (null != v && null != v.getWindowToken()) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Builds a new LinkedHashMap that iterates by value, largest first. Collections.sort is
     * stable, so equal values keep the order the source map's entrySet gave them, e.g. {a=3, b=5}
     * yields b then a. A null value throws NullPointerException in the comparator.
     */
    public static LinkedHashMap<String, Long> sortMapByValueDesc(Map<String, Long> unsortedMap) {

		/**
         * 将map转化成一个List,为其实现Comparator接口:逆序排列
         */
        List<Map.Entry<String, Long>> entries = new ArrayList<>(unsortedMap.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {

            @Override
            public int compare(Map.Entry<String, Long> entry, Map.Entry<String, Long> arg1) {
                if (entry.getValue().equals(arg1.getValue())) {
                    return 0;
                } else {
                    return (entry.getValue() - arg1.getValue() > 0) ? -1 : 1;
                }
            }
        });

        /**
         * 将list中的数据放入LinkedHashMap中，确保LinkedHashMap中的数据是有序的
         */
        Map<String, Long> linkedMap = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            linkedMap.put(entries.get(i).getKey(), entries.get(i).getValue());
        }

        // The cast holds because linkedMap was created as a LinkedHashMap above.
        return (LinkedHashMap<String, Long>) linkedMap;

    }

    /**
     * imgPath must have a '.' after its last '/', otherwise substring throws. The target keeps the
     * base name plus a hash of the full path and always ends in ".jpg", so "/x/a.png" and
     * "/y/a.gif" map to different files.
     * When abort is false, only the path is computed; on IOException the path is still returned.
     */
    public static String copyImageToCache(Context ctx, String imgPath, boolean abort) {
        String resultNew = imgPath.substring(imgPath.lastIndexOf("/") + 1, imgPath.lastIndexOf("."));
        resultNew += "_" + Integer.toHexString(imgPath.hashCode()) + ".jpg";
        // mkdir creates only this one "upload" level inside the app cache directory.
        String cacheDir = ctx.getCacheDir().getPath() + "/upload";
        String imgType = imgPath.substring(imgPath.lastIndexOf(".") + 1, imgPath.length());
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        String targetPath = cacheDir + "/" + resultNew;
        // The compressed bitmap from BitmapUtils.compressImage is written by
        // FileUtils.bitmapToFile, and any IOException is only logged.
        if (abort) {
            try {
                FileUtils.bitmapToFile(BitmapUtils
                                .compressImage(imgPath),
                        targetPath);
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        return targetPath;
    }

    /**
     * Compresses every image into the cache first, synchronously, then starts one upload per file;
     * synchronized covers only this setup, while the callbacks run later. Results are keyed by
     * list position, and onUploadSuccess fires from whichever upload's onFinish sees one recorded
     * id for every selected image.
     */
    public synchronized static void uploadImages(final Context ctx, final KJHttp mHttp, List<String> images, String serverUrl, final UploadImgCallback callback) {
        final HttpParams params = new HttpParams();
        final SparseArray<String> selectedImgs = new SparseArray<>();
        final SparseArray<Integer> uploadedImgIds = new SparseArray<>();
        for (int i = 0; i < images.size(); i++) {
            String imgPath = "" + images.get(i);
            String targetPath = Utils.copyImageToCache(ctx, imgPath, true);
            selectedImgs.append(i, targetPath);
        }
        for (int i = 0; i < selectedImgs.size(); i++) {
            final int position = i;
            // position is copied to a final local so each anonymous callback records its own
            // index.
            DataManage.uploadFile(new File(selectedImgs.valueAt(i)), "image", serverUrl, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {

                    try {
                        CommonHttpPostResponse response = Parser.parseResponse(t);
                        // A response code of 0 means success and its data is parsed as the image
                        // id; any other code records 0, which is skipped when the list is built.
                        int imgId = response.getCode() == 0 ? Integer.parseInt(response.getData()
                                .toString()) : 0;
                        uploadedImgIds.append(position, imgId);
                    } catch (Exception e) {
                        // This path records no id for its position, so the size comparison in
                        // onFinish will not match for this batch.
                        if(callback != null){
                            callback.onUploadFailed("图片上传异常");
                        }
                    }
                }

                @Override
                public void onFailure(int errorNo, String message) {
                    // A failed upload records 0 so the batch can still complete; onUploadFailed
                    // fires once per failing image, and onUploadSuccess may still follow with the
                    // remaining ids.
                    uploadedImgIds.append(position, 0);
                    if(callback != null){
                        callback.onUploadFailed("图片上传异常");
                    }
                    super.onFailure(errorNo, message);
                }

                @Override
                public void onFinish() {

                    // Every upload reaches onFinish, but only the call that finds each position
                    // filled builds the list.
                    if (selectedImgs.size() == uploadedImgIds.size()) {
                        String pics = "";
                        // SparseArray iterates keys in ascending order, so ids join in the
                        // original list order and zeros are dropped, e.g. ids 12, 0, 30 give
                        // "12,30"; if every id is 0 the result is "".
                        for (int i = 0; i < uploadedImgIds.size(); i++) {
                            int imgId = uploadedImgIds.valueAt(i);
                            if (imgId == 0)
                                continue;
                            pics = StringUtils.isEmpty(pics) ? imgId + "" : pics + "," + imgId;
                        }
                        params.put("pics", pics);
                        if(callback != null){
                            callback.onUploadSuccess(pics);
                        }
                    }
                    super.onFinish();
                }
            });
        }
    }

    public interface UploadImgCallback {
        public void onUploadSuccess(String pics);
        public void onUploadFailed(String errorMsg);
    }

    /**
     * Generates a random UUID on first use and stores it, so later calls return the same value
     * until the preference is cleared.
     */
    public static String getDeviceUuid(Context ctx) {
        String uuid = PreferenceHelper.readString(ctx, "device_default", "uuid");
        if (StringUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferenceHelper.write(ctx, "device_default", "uuid", uuid);
        }
        return uuid;
    }


    public static long getCacheSize() {
        // Size of the image loader's disk cache in kilobytes, truncated toward zero by the cast.
        return (long) Utils.calculateFileSizeKb(ImageLoader.getInstance().getDiskCache().getDirectory());
    }

    /**
     * Sums file lengths recursively as fractional kilobytes, e.g. a 1536-byte file counts 1.5; a
     * missing path counts 0.
     */
    public static double calculateFileSizeKb(File file) {
        double fileLen = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] childs = file.listFiles();
                for (File f : childs)
                    fileLen += Utils.calculateFileSizeKb(f);
            } else {
                fileLen = (double) file.length() / 1024;
            }
        }
        return fileLen;
    }

    public static void clearCache(Context ctx) {
        // Empties the cache folder that kjframe's HttpConfig.CACHEPATH names.
        Utils.deleteRecursively(FileUtils.getSaveFolder(HttpConfig.CACHEPATH));

    }

    /**
     * Deletes regular files at any depth but leaves every directory, so the folder tree remains
     * with no files in it; a missing path does nothing.
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    Utils.deleteRecursively(f);
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call;
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
     */
    public static void dialPhone(Context ctx, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * 反射执行方法
     *
     * @param c
     * @param methodname
     *            执行方法名称
     * @param paramsTypes
     *            方法参数类型
     * @param paramsValue
     *            方法参数类型对应值
     * @return
     */
    public static Object invokeMethod(Class c, Object object, String methodname,
                                      Class<?>[] paramsTypes, Object[] paramsValue) {
        // Returns null when object is null or when any lookup or call fails, so a null result
        // cannot tell a failure from a method that returns null or void.
        Object obj = null;
        if (object != null) {
            // Without an explicit class, the runtime class of object is searched.
            if (c == null) {
                c = object.getClass();
            }
            try {
                Method method = null;
                try {
                    // getMethod sees public methods, inherited ones included; on a miss
                    // getDeclaredMethod is tried for any visibility but only in c itself, and
                    // setAccessible then allows a private match to be called.
                    method = c.getMethod(methodname, paramsTypes);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (method == null) {
                    method = c.getDeclaredMethod(methodname, paramsTypes);
                }
                method.setAccessible(true);
                // paramsValue must line up with paramsTypes; a mismatch raises
                // IllegalArgumentException, and an exception thrown by the target arrives wrapped
                // in InvocationTargetException, both only logged.
                obj = method.invoke(object, paramsValue);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * 将字符串转化为驼峰格式。
     *
     * @param input
     * @param first
     *            第一个字母是否也大写。
     * @return
     */
    public static String toCamelCase(String input, boolean first) {
        // Letters are uppercased in place, so the builder keeps the input's length and the match
        // offsets stay valid; underscores are removed only at the end. E.g. "user_name" gives
        // "userName" with first false and "UserName" with first true.
        StringBuilder sb = new StringBuilder(input);
        Matcher m = CAMEL_CASE_PATTERN.matcher(input);
        int count = 0;
        // 首字母不大写
        while (m.find()) {
            MatchResult mtr = m.toMatchResult();
            int start = m.toMatchResult().start(2);
            // The first match is skipped unless first is true, whether it is the leading letter or
            // the first underscore-letter pair, so "_ab_cd" with first false gives "abCd"; an
            // uppercase letter after an underscore is not matched and stays as is.
            if (count++ != 0 || first)
                sb.replace(start, start + 1, mtr.group(2).toUpperCase());
        }
        return sb.toString().replaceAll("_", "");
    }

    /** 小驼峰命名 */
    private static final Pattern CAMEL_CASE_PATTERN =
            Pattern.compile("(_|^)([a-z])");


    public static void showNotification(int id, PendingIntent pendingIntent, String title,
                                        String content, String ticker,
                                        Context ctx) {

        if (pendingIntent != null) {

            // 仅获取通知服务，不发出通知
            NotificationManager notificationManager = (NotificationManager) AppContext.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * 判断小部件消息是否过时。
     *
     * @param obj
     * @return
     */
    private static boolean checkPushTimestamp(String obj) {
        int pushtime = 0;
        try {
            pushtime = new JSONObject(obj).optInt("pushtime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean res = false;// 默认没有过时，可以推送;
        if (pushtime == 0) {
            KJLoger.debug("推送没有时间戳不做判断");
        } else {
            int pushtimeinlocal = PreferenceHelper.readInt(
                    AppContext.getInstance(), "pushtime", "pushtime", -1);
            if (pushtimeinlocal == -1) {
                KJLoger.debug("本地没有时间戳不拦截,保存推送时间戳");
                PreferenceHelper.write(AppContext.getInstance(),
                        "pushtime", "pushtime", pushtime);
            } else if (Integer.valueOf(pushtimeinlocal) < pushtime) {
                KJLoger.debug("本地时间戳小于推送时间戳不拦截,更新本地时间戳");
                PreferenceHelper.write(AppContext.getInstance(),
                        "pushtime", "pushtime", pushtime);
            } else {
                KJLoger.debug("过时推送!");
                res = true;
            }
        }
        return res;
    }

    /**
     * Read ids are kept as one string of "_id_" markers, so 12 then 7 gives "_12__7_", and the
     * surrounding underscores keep 12 from matching inside 112. Non-positive ids and ids already
     * present change nothing; each new id is also written to the news_read preference.
     */
    public static void markNewsRead(int newsId) {
        if (!AppContext.getInstance().getUserLocation().contains("" + String.format("_%s_", newsId))) {
            if (newsId <= 0) {
                return;
            }
            AppContext.getInstance().setUserLocation(String.format(AppContext.getInstance().getUserLocation() + "_%s_", newsId));
            PreferenceHelper.write(AppContext.getInstance(), "news_read", "news_read_str", AppContext.getInstance().getUserLocation());
        }
    }

    /**
     * Compares each process name with the package name, which is the default name of an app's main
     * process; the first match returns true.
     */
    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(packageName)) {
                Log.i("NotificationLaunch",
                        String.format("the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        Log.i("NotificationLaunch",
                String.format("the %s is not running, isAppAlive return false", packageName));
        return false;
    }

    public static boolean isNightMode(Context context) {
        // Keeps only the night bits of uiMode, so night mode counts only when the configuration
        // says YES, not when it is undefined.
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void applyViewFilter(View view){
        applyColorFilter(view.getBackground());
    }

    /**
     * MULTIPLY tints the drawable by the app's filter color; a view without a background passes
     * null and is left alone.
     */
    public static void applyColorFilter(Drawable drawable){
        if(drawable != null){
            drawable.setColorFilter(new PorterDuffColorFilter(AppContext.getInstance().getResources().getColor(R.color.imageview_color_filter),
                    PorterDuff.Mode.MULTIPLY));
        }
    }

    /**
     * Time in ms of the last accepted click, shared by every caller of isDoubleClick.
     */
    private static long lastClickTime;

    public synchronized static boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;

        // A click within 500 ms of the last accepted one returns true without moving
        // lastClickTime, so clicks at t, t+300 and t+600 give false, true, false; a gap of 0 or
        // less counts as a new click.
        if (timeD < 500 && timeD > 0) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static boolean isTypeTwo(int type){
        return type == 2;
    }

    /**
     * Instance method with the same check as isNetworkAvailable, except that a null context
     * returns false.
     */
    public boolean isOnline(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetwork =mConnectivity.getActiveNetworkInfo();
            if (mNetwork != null) {
                return mNetwork.isAvailable();
            }
        }
        return false;
    }
}
