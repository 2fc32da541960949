/*
 * Stand-in for the Alibaba Cloud VOD upload SDK (com.alibaba.sdk.android.vod.upload), which no
 * registry serves: a plain stand-in; nothing is uploaded and every upload reports failure.
 */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the queue of files; start() reports each queued file on the main thread as started, then
 * failed, and empties the queue.
 */
public class VODUploadClientImpl implements VODUploadClient {

    private static final String FAILURE_CODE = "UploadUnavailable";
    private static final String FAILURE_MESSAGE = "视频上传服务不可用";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UploadFileInfo> files = new ArrayList<UploadFileInfo>();
    private VODUploadCallback callback;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath, vodInfo));
    }

    @Override
    public void clearFiles() {
        files.clear();
    }

    @Override
    public void start() {
        final VODUploadCallback target = callback;
        final List<UploadFileInfo> queued = new ArrayList<UploadFileInfo>(files);
        files.clear();
        if (target == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UploadFileInfo info : queued) {
                    target.onUploadStarted(info);
                    target.onUploadFailed(info, FAILURE_CODE, FAILURE_MESSAGE);
                }
            }
        });
    }

    @Override
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
    }

    @Override
    public void resumeWithAuth(String uploadAuth) {
    }
}
