/*
 * Stand-in for the Umeng auto-update SDK (com.umeng.update), which no registry serves: the members
 * the app calls. In place of Umeng's service it asks the app's own server for the latest version
 * (common/appversion, the request of the app's own update check) and compares it with the
 * installed one, and its dialog hands the download of a found version on to the app's own
 * downloader (com.downloader.update).
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.UpdateUtils;

import com.downloader.update.UpdateDownloader;

import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;

/**
 * Update checks. Each check answers the listener with status 0 when the announced version code is
 * above the installed one, 1 when it is not, and 3 when the server cannot be asked.
 */
public final class UmengUpdateAgent {

    private static final int STATUS_UPDATE = 0;
    private static final int STATUS_NO_UPDATE = 1;
    private static final int STATUS_TIMEOUT = 3;

    private static boolean updateOnlyWifi = true;
    private static boolean updateAutoPopup = true;
    private static UmengUpdateListener updateListener;
    /** The context the check being answered was asked from; its offer is shown there. */
    private static Context checkContext;

    private UmengUpdateAgent() {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void update(final Context context) {
        final UmengUpdateListener listener = updateListener;
        if (listener == null) {
            return;
        }
        UpdateUtils.sendRequest(URLs.APP_VERSION, null, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                int status = STATUS_TIMEOUT;
                UpdateResponse found = null;
                try {
                    JSONObject answer = new JSONObject(t);
                    if (answer.getInt("code") == 0) {
                        found = new UpdateResponse(answer.getJSONObject("data"));
                        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        status = Integer.parseInt(found.version) > installed ? STATUS_UPDATE : STATUS_NO_UPDATE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkContext = context;
                listener.onUpdateReturned(status, status == STATUS_UPDATE ? found : null);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                listener.onUpdateReturned(STATUS_TIMEOUT, null);
            }
        });
    }

    /**
     * Asks whether to download the found version; yes hands its link on to the app's own
     * downloader, as the app's daemon command app_update does. The dialog is shown on the activity
     * that asked for the check (the context update was given), not on the listener's context.
     */
    public static void showUpdateDialog(Context listenerContext, final UpdateResponse updateInfo) {
        final Context context = checkContext;
        new AlertDialog.Builder(context).setTitle("发现新版本")
                .setMessage("最新版本：" + updateInfo.version + "\n" + updateInfo.updateLog)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateDownloader.download(context, "", context.getApplicationInfo().loadLabel(
                                context.getPackageManager()) + "V" + updateInfo.version, updateInfo.path, null);
                    }
                })
                .setNegativeButton("以后再说", null).show();
    }
}
