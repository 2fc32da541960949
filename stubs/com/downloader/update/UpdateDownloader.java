/*
 * Stand-in for the private update download helper (com.downloader.update), which no registry
 * serves: the member the app calls, written from its caller.
 */
package com.downloader.update;

import android.content.Context;

import com.apkupdate.download.ApkDownloader;

/** Downloads a new version of the app and opens its installer; the same job as ApkDownloader. */
public final class UpdateDownloader {

    private UpdateDownloader() {
    }

    /** See {@link ApkDownloader#download}. */
    public static void download(Context context, String fileName, String title, String url,
            ApkDownloader.DownloadListener listener) {
        ApkDownloader.download(context, fileName, title, url, listener);
    }
}
