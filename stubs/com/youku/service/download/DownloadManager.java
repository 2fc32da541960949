/*
 * Stand-in for the Youku player SDK (com.youku), which no registry serves: a plain stand-in; it
 * plays and downloads nothing.
 */
package com.youku.service.download;

/** Video downloads by id; none is created here, and the listener is not called. */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void createDownload(String vid, String title, OnCreateDownloadListener listener) {
    }
}
