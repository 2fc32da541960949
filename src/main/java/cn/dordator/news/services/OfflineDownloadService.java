/*
 * Downloads one offline package as a zip, reports progress and the outcome through EventBus, and
 * passes a complete download to ZipExtractorTask for unpacking. Each intent runs onHandleIntent on
 * the IntentService worker thread, which streams the file into the temp dir and stops early if the
 * network type changes or a stop event arrives. The stop flag is set by onStopDownload on the main
 * thread, which only receives events between registration in onStart and onDestroy. The outcome
 * leads to extraction, to a cancel event, or to the unzip listener reporting failure, and that
 * listener also deletes the zip.
 */
package cn.dordator.news.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.OfflineManager;
import cn.dordator.news.task.ZipExtractorTask;
import cn.dordator.news.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.kymjs.kjframe.utils.SystemTool;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class OfflineDownloadService extends IntentService {
    public static final String BUNDLE_KEY_ALIAS = "bundle_key_alias";
    /**
     * Read buffer of 10 KB; progress is recomputed after every chunk.
     */
    private static final int BUFFER_SIZE = 1024 * 10;
    private int progress = 0;
    /**
     * Set by onStopDownload and read by the download loop, which clears it when it acts on it, so
     * one stop request cancels only the download in progress.
     */
    private boolean stopRequested = false;
    /**
     * Used by both the extraction path and the failed-download path: it posts the alias and the
     * result under the unzip-complete tag, then removes the downloaded zip whether or not
     * unpacking worked.
     */
    private ZipExtractorTask.UnZipListener unZipListener = new ZipExtractorTask.UnZipListener() {
        @Override
        public void onUnZipComplete(boolean zipResult, String alias, File zipFile) {
            HashMap map = new HashMap<>();
            map.put("alias", alias);
            map.put("zip_result", zipResult);
            EventBus.getDefault().post(map, "unzip_offline_file_complete");
            if (zipFile.exists()) {
                zipFile.delete();
            }
        }
    };

    public OfflineDownloadService() {
        super("OfflineDownloadService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        boolean networkChanged = false;
        boolean cancelEveNotify = false;
        // Reset for each intent because the field outlives a single download, and the decision
        // after the loop reads it.
        progress = 0;
        // Connection type at the start; if any chunk is read under a different type, the download
        // is aborted.
        int networktype = getNetworkType();
        String alias = intent.getStringExtra(BUNDLE_KEY_ALIAS);
        String urlPathRaw = URLs.buildApiUrl("fileupload/offline/%s", new String[]{alias});
        File targetDir = new File(OfflineManager.getTempDir());
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File file = new File(targetDir, alias + ".zip");
        // Any earlier zip for the same alias is removed, so the new download starts from an empty
        // file.
        if (file.exists()) {
            file.delete();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        InputStream is = null;
        FileOutputStream os = null;
        try {
            URL url = new URL(urlPathRaw);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("X-Wan-App-Key", "YOUR_APP_KEY");
            if (HttpUtils.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", HttpUtils.getUserAgent());
            }
            conn.connect();
            long passedSum = 0;
            // This is -1 when the server sends no length, and then progress can't be computed per
            // chunk.
            long size = conn.getContentLength();
            is = conn.getInputStream();
            os = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = is.read(buffer)) != -1) {
                // the connection type changed during the download
                if (networktype != getNetworkType()) {
                    networkChanged = true;
                    break;
                }
                if (stopRequested) {
                    stopRequested = false;
                    cancelEveNotify = true;
                    break;
                }
                passedSum += read;
                os.write(buffer, 0, read);
                // Example: a size of 2,000,000 and a passedSum of 500,000 give 25. With an unknown
                // size the previous value is kept, so progress stays 0 until the stream ends.
                int curProgress = size > 0 ? (int) ((passedSum * 100) / size) : progress;
                // Posts only when the whole-number percentage changes, not once per chunk.
                if (curProgress != progress) {
                    updateDownloadProgress(alias, curProgress);
                }
                progress = curProgress;
            }
            // A download of unknown length reaches 100 only by hitting end of stream; a break or
            // an exception skips this.
            if (read == -1 && size <= 0) {
                updateDownloadProgress(alias, 100);
                progress = 100;
            }
        } catch (Exception e) {


        } finally {


            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Reaching 100 is the only way to extraction; an exception mid-download leaves progress
        // below 100 and falls through to the branches below.
        if (progress >= 100) {
            File data = new File(OfflineManager.getDataDir());
            startExtraction(file.getAbsolutePath(), data, alias);
        } else if (networkChanged || !SystemTool.checkNet(getBaseContext())) {
            // onHandleIntent runs on a worker thread, so the Toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(OfflineDownloadService.this, "网络不稳定，下载结束", Toast.LENGTH_LONG).show();
                }
            });

            notifyDownloadCancelled(alias, "网络不稳定，下载结束");
        } else {
            if (cancelEveNotify) {
                notifyDownloadCancelled(alias, "下载已取消");
            } else {
                // This is neither a network problem nor a user stop, so it reports a failed result
                // through the extraction listener, which also deletes the partial zip.
                unZipListener.onUnZipComplete(false, alias, file);
            }
        }


    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Registering here lets the stop_download subscriber reach this instance; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void updateDownloadProgress(String alias, int percentage) {
        HashMap dataMap = new HashMap();
        dataMap.put("alias", alias);
        dataMap.put("progress", percentage);
        EventBus.getDefault().post(dataMap, "update_offline_download_progress");
    }

    private void notifyDownloadCancelled(String alias, String msg) {
        HashMap dataMap = new HashMap();
        dataMap.put("alias", alias);
        dataMap.put("cancel_msg", msg);
        EventBus.getDefault().post(dataMap, "cancel_offline_download");
    }

    private void startExtraction(String filePath, File downloadDir, String alias) {
        ZipExtractorTask task = new ZipExtractorTask(filePath, downloadDir.getAbsolutePath(), alias, getBaseContext(), true);
        task.setUnZipListener(unZipListener);
        task.execute();
    }

    private int getNetworkType() {
        // 0 means no network, 1 Wi-Fi and 2 any other connection; the download loop only compares
        // these for equality.
        return !SystemTool.checkNet(getBaseContext()) ? 0 : (SystemTool.isWiFi(getBaseContext()) ? 1 : 2);
    }

    /**
     * Delivered on the main thread; passing false clears a pending stop request.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "stop_download")
    public void onStopDownload(boolean cancel) {
        stopRequested = cancel;
    }
}
