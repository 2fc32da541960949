/*
 * Stand-in for the private APK download helper (com.apkupdate.download), which no registry serves:
 * the member the app calls, written from its callers, downloading through DownloadManager.
 */
package com.apkupdate.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

/**
 * Downloads an APK with the system DownloadManager, its progress shown as a notification under the
 * given title, and opens the installer when the file has arrived.
 */
public final class ApkDownloader {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /** Told how a download ended: the local file's URI on success, null otherwise. */
    public interface DownloadListener {
        void onDownloadFinished(boolean success, String localUri);
    }

    private ApkDownloader() {
    }

    /**
     * Starts the download of url into the app's download folder. fileName names the file there;
     * an empty one takes the last segment of the URL. The listener may be null.
     */
    public static void download(Context context, String fileName, String title, String url,
            final DownloadListener listener) {
        final Context appContext = context.getApplicationContext();
        final DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        String name = fileName;
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "download.apk";
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(title);
        request.setMimeType(APK_MIME_TYPE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, name);
        final long downloadId = manager.enqueue(request);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                appContext.unregisterReceiver(this);
                String localUri = finishedFile(manager, downloadId);
                if (localUri != null) {
                    openInstaller(appContext, manager.getUriForDownloadedFile(downloadId));
                }
                if (listener != null) {
                    listener.onDownloadFinished(localUri != null, localUri);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /** The local URI of a download that succeeded, or null. */
    private static String finishedFile(DownloadManager manager, long downloadId) {
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL) {
                return cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private static void openInstaller(Context context, Uri apk) {
        if (apk == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, APK_MIME_TYPE);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
