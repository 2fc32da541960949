/*
 * Wraps a VOD upload client in a process-wide singleton that uploads one video at a time with
 * credentials supplied by the caller. getInstance builds the client on first use from that call's
 * context and overwrites the stored auth and address on every call. uploadVideo empties the
 * client's queue, reinitialises it with listeners that pass success and failure to the given
 * callback, then adds and starts the file. The stored credentials are read when an upload starts
 * and when the token expires, so the latest getInstance or setUploadAuth values are the ones used.
 */
package cn.dordator.news.utils;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

public class VedioUploadUtils {
    private static VedioUploadUtils instance;
    private String uploadAuth = "";
    private String uploadAddress = "";
    private Context context;
    private VODUploadClient uploadClient;
    private VedioUpdateCallBack updateCallBack;

    public abstract static class VedioUpdateCallBack {
        public abstract void onSucceed(UploadFileInfo uploadFileInfo);

        public abstract void onFailed(UploadFileInfo uploadFileInfo, String code, String message);
    }

    private VedioUploadUtils(Context context) {
        this.context = context;
        uploadClient = new VODUploadClientImpl(context);
    }

    public void setUpdateCallBack(VedioUpdateCallBack updateCallBack) {
        this.updateCallBack = updateCallBack;
    }

    public void setUploadAuth (String uploadAuth, String uploadAddress) {
        this.uploadAuth = uploadAuth;
        this.uploadAddress = uploadAddress;
    }

    public static VedioUploadUtils getInstance(Context context, String uploadAuth, String uploadAddress) {
        // Creation and the credential update happen under one lock; once the instance exists, the
        // context of later calls is ignored.
        synchronized (VedioUploadUtils.class) {
            if (null == instance) {
                instance = new VedioUploadUtils(context);
            }
            instance.setUploadAuth(uploadAuth,uploadAddress);
        }
        return instance;
    }

    public void uploadVideo(String path,VedioUpdateCallBack callBack){
        setUpdateCallBack(callBack);

        VODUploadCallback callback = new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo uploadFileInfo) {
                if (null != callBack) callBack.onSucceed(uploadFileInfo);

            }

            @Override
            public void onUploadFailed(UploadFileInfo uploadFileInfo, String s, String s1) {
                if (null != callBack) callBack.onFailed(uploadFileInfo, s, s1);
            }

            @Override
            public void onUploadProgress(UploadFileInfo uploadFileInfo, long l, long l1) {

            }

            @Override
            public void onUploadTokenExpired() {
                // Resumes with whatever auth is stored at this moment, so a fresh token must be
                // set through setUploadAuth before this fires.
                uploadClient.resumeWithAuth(uploadAuth);
            }

            @Override
            public void onUploadRetry(String s, String s1) {

            }

            @Override
            public void onUploadRetryResume() {

            }

            @Override
            public void onUploadStarted(UploadFileInfo uploadFileInfo) {
                // Each file receives the stored auth and address at the moment it starts.
                uploadClient.setUploadAuthAndAddress(uploadFileInfo, uploadAuth, uploadAddress);
            }
        };

        // The queue is emptied before init, so this call's file is the only one added.
        uploadClient.clearFiles();
        uploadClient.init(callback);
        VodInfo vodInfo = buildVodInfo();
        uploadClient.addFile(path, vodInfo);
        uploadClient.start();
    }

    public void clearUploadFiles() {
        uploadClient.clearFiles();
    }


    private VodInfo buildVodInfo() {
        VodInfo vodInfo = new VodInfo();
        vodInfo.setTitle(System.currentTimeMillis() + "-video");
        vodInfo.setIsProcess(true);
        return vodInfo;
    }
}
