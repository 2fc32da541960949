/*
 * Stand-in for the Alibaba Cloud VOD upload SDK (com.alibaba.sdk.android.vod.upload), which no
 * registry serves: it sends each queued file to the upload address it is given and reports the answer.
 */
package com.alibaba.sdk.android.vod.upload.model;

/** The details of a video sent along with its upload. */
public class VodInfo {

    private String title;
    private Boolean isProcess;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIsProcess(Boolean isProcess) {
        this.isProcess = isProcess;
    }
}
