/*
 * Runs on the IntentService worker thread: it builds the target file, streams the HTTP body into
 * it through a 10 KB buffer, then starts an install view intent. Toasts are posted through a
 * main-looper Handler because this thread has no looper of its own. A non-200 response or an IO
 * error ends with a failure toast, but only the IO error path deletes the partial file.
 */
package cn.dordator.news.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.dordator.news.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version's APK (started by UpdateUtils): the extra APK_DOWNLOAD_URL is its address,
 * APK_DOWNLOAD_VERSION its version. It is saved as update/news_&lt;version&gt;.apk under the external
 * cache directory (the internal one when there is none), then the installer is opened.
 */
public class DownloadService extends IntentService {
    public static final String APK_DOWNLOAD_URL = "APK_DOWNLOAD_URL";
    public static final String APK_DOWNLOAD_VERSION = "APK_DOWNLOAD_VERSION";
    private static final int BUFFER_SIZE = 1024 * 10;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String apkUrl = intent.getStringExtra(APK_DOWNLOAD_URL);
        String version = intent.getStringExtra(APK_DOWNLOAD_VERSION);
        // getExternalCacheDir can return null when external storage is unavailable, hence the
        // fallback to internal cache.
        File dir = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "update");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // E.g. version 2.1 gives news_2.1.apk; a missing version extra gives news_null.apk.
        File apkFile = new File(dir, "news_" + version + ".apk");
        showToast("正在下载新版本...");
        InputStream is = null;
        FileOutputStream os = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setRequestMethod("GET");
            // 30 seconds each for connecting and for every read.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            HttpUtils.addUserAgent(conn);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                showToast("新版本下载失败");
                return;
            }
            is = conn.getInputStream();
            os = new FileOutputStream(apkFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // Closed and nulled before the installer starts, so the file is complete on disk and
            // the finally block does not close it a second time.
            os.close();
            os = null;
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partial file so that a truncated APK is not left behind.
            apkFile.delete();
            showToast("新版本下载失败");
        } finally {
            // Close errors are ignored, and the connection is disconnected either way.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void showToast(final String message) {
        // Posts to the main thread; message is final so the Runnable can capture it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
