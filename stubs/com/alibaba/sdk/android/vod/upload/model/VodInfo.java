/*
 * Stand-in for the Alibaba Cloud VOD upload SDK (com.alibaba.sdk.android.vod.upload), which no
 * registry serves: a plain stand-in; nothing is uploaded and every upload reports failure.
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
