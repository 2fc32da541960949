/*
 * Stand-in for the Alibaba Cloud VOD upload SDK (com.alibaba.sdk.android.vod.upload), which no
 * registry serves: a plain stand-in; nothing is uploaded and every upload reports failure.
 */
package com.alibaba.sdk.android.vod.upload.model;

/** One file queued for upload: its path and its video details. */
public class UploadFileInfo {

    private final String filePath;
    private final VodInfo vodInfo;

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
        this.vodInfo = vodInfo;
    }
}
