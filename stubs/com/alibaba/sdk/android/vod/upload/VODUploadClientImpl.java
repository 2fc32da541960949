/*
 * Stand-in for the Alibaba Cloud VOD upload SDK (com.alibaba.sdk.android.vod.upload), which no
 * registry serves: it sends each queued file to the upload address it is given (the server
 * replacement's upload path) and reports the answer.
 */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the queue of files; start() reports each queued file on the main thread as started (the
 * caller then hands over its upload address), posts the file there as multipart form data and
 * reports success when the answer's code is 0 and it returns the video's id, else failure.
 */
public class VODUploadClientImpl implements VODUploadClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UploadFileInfo> files = new ArrayList<UploadFileInfo>();
    private VODUploadCallback callback;
    private String uploadAddress;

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
                for (final UploadFileInfo info : queued) {
                    target.onUploadStarted(info);
                    final String address = uploadAddress;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String failure = upload(info.getFilePath(), address);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (failure == null) {
                                        target.onUploadSucceed(info);
                                    } else {
                                        target.onUploadFailed(info, "UploadFailed", failure);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /** Posts the file to the address; null when the answer names the stored video, else why not. */
    private static String upload(String path, String address) {
        try {
            String boundary = "----VodUpload" + System.nanoTime();
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + new File(path).getName() + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            InputStream in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream answer = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder body = new StringBuilder();
            for (int n; (n = answer.read(buffer)) != -1; ) {
                body.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
            answer.close();
            JSONObject json = new JSONObject(body.toString());
            return json.optInt("code", -1) == 0 && json.optString("data").length() > 0 ? null : json.optString("msg");
        } catch (Exception e) {
            return String.valueOf(e);
        }
    }

    @Override
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        this.uploadAddress = uploadAddress;
    }

    @Override
    public void resumeWithAuth(String uploadAuth) {
    }
}
