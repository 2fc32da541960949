/*
 * Stand-in for the Alibaba Cloud VOD upload SDK (com.alibaba.sdk.android.vod.upload), which no
 * registry serves: it sends each queued file to the upload address it is given and reports the answer.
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

    public String getFilePath() {
        return filePath;
    }
}
