/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe;

import android.os.Handler;
import android.os.Looper;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.http.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP client over HttpURLConnection. Requests run on worker threads; the callback is called on
 * the main thread: onPreStart before the request is sent, then onSuccess (2xx answer) or
 * onFailure (HTTP status, or -1 when no answer came), then onFinish. The timeouts are
 * {@link HttpConfig#TIMEOUT}; the JVM's proxy settings apply.
 */
public class KJHttp {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "KJHttp");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The settings are HttpConfig's static fields, which every request reads as it is sent. */
    public void setConfig(HttpConfig config) {
    }

    /** GET, with the parameters appended to the query of url. The answer is not cached. */
    public Request<byte[]> get(String url, HttpParams params, boolean useCache, HttpCallBack callback) {
        String query = formBody(params.getUrlParams());
        if (query.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return send("GET", url, params, false, callback);
    }

    /** POST of the parameters as a form, as multipart/form-data when a File or byte[] is among them. */
    public Request<byte[]> post(String url, HttpParams params, boolean useCache, HttpCallBack callback) {
        // useCache is ignored here, as in get and delete, whereas KJFrameForAndroid's KJHttp can
        // cache the answer when it is true.
        return send("POST", url, params, true, callback);
    }

    /** DELETE, with the parameters sent in the body as {@link #post} sends them. */
    public Request<byte[]> delete(String url, HttpParams params, boolean useCache, HttpCallBack callback) {
        return send("DELETE", url, params, true, callback);
    }

    /**
     * Saves the answer of url to the file storePath, reporting onLoading as it arrives; onSuccess
     * gets the saved bytes. A failed download leaves no file.
     */
    public Request<byte[]> download(final String storePath, final String url, final HttpCallBack callback) {
        start(callback, new Runnable() {
            @Override
            public void run() {
                File file = new File(storePath);
                HttpURLConnection conn = null;
                try {
                    conn = open(url, "GET", null);
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        deliverFailure(callback, code, errorText(conn));
                        return;
                    }
                    long count = conn.getContentLength();
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long current = 0;
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            data.write(buf, 0, n);
                            current += n;
                            deliverLoading(callback, count, current);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    deliverSuccess(callback, headers(conn), data.toByteArray());
                } catch (IOException e) {
                    file.delete();
                    deliverFailure(callback, -1, String.valueOf(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        return new Request<byte[]>();
    }

    private Request<byte[]> send(final String method, final String url, final HttpParams params,
            final boolean withBody, final HttpCallBack callback) {
        start(callback, new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(url, method, params);
                    if (withBody) {
                        writeBody(conn, params);
                    }
                    int code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        byte[] data = readAll(conn.getInputStream());
                        deliverSuccess(callback, headers(conn), data);
                    } else {
                        deliverFailure(callback, code, errorText(conn));
                    }
                } catch (IOException e) {
                    deliverFailure(callback, -1, String.valueOf(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        return new Request<byte[]>();
    }

    /** Calls onPreStart on the main thread, then hands the request to a worker. */
    private static void start(final HttpCallBack callback, final Runnable request) {
        Runnable begin = new Runnable() {
            @Override
            public void run() {
                callback.onPreStart();
                EXECUTOR.execute(request);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            begin.run();
        } else {
            new Handler(Looper.getMainLooper()).post(begin);
        }
    }

    private static void deliverSuccess(final HttpCallBack callback, final Map<String, String> headers,
            final byte[] data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(headers, data);
                callback.onFinish();
            }
        });
    }

    private static void deliverFailure(final HttpCallBack callback, final int errorNo, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(errorNo, msg);
                callback.onFinish();
            }
        });
    }

    private static void deliverLoading(final HttpCallBack callback, final long count, final long current) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoading(count, current);
            }
        });
    }

    private static HttpURLConnection open(String url, String method, HttpParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(HttpConfig.TIMEOUT);
        conn.setReadTimeout(HttpConfig.TIMEOUT);
        if (params != null) {
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    private static void writeBody(HttpURLConnection conn, HttpParams params) throws IOException {
        byte[] body;
        if (params.getFileParams().isEmpty()) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            body = formBody(params.getUrlParams()).getBytes(UTF_8);
        } else {
            String boundary = "----KJHttp" + System.nanoTime();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            body = multipartBody(params, boundary);
        }
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /** key=value pairs joined by '&', the values as given. */
    private static String formBody(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(param.getKey()).append('=').append(param.getValue());
        }
        return sb.toString();
    }

    private static byte[] multipartBody(HttpParams params, String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> param : params.getUrlParams().entrySet()) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes(UTF_8));
        }
        for (Map.Entry<String, Object> param : params.getFileParams().entrySet()) {
            Object value = param.getValue();
            String fileName = value instanceof File ? ((File) value).getName() : param.getKey();
            String type = URLConnection.guessContentTypeFromName(fileName);
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + param.getKey() + "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(UTF_8));
            if (value instanceof File) {
                InputStream in = new FileInputStream((File) value);
                try {
                    body.write(readAll(in));
                } finally {
                    in.close();
                }
            } else {
                body.write((byte[]) value);
            }
            body.write("\r\n".getBytes(UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
        return body.toByteArray();
    }

    private static Map<String, String> headers(HttpURLConnection conn) {
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                StringBuilder value = new StringBuilder();
                for (String v : header.getValue()) {
                    value.append(value.length() > 0 ? ", " : "").append(v);
                }
                headers.put(header.getKey(), value.toString());
            }
        }
        return headers;
    }

    /** The error body of a failed answer, or its status text when it has none. */
    private static String errorText(HttpURLConnection conn) throws IOException {
        InputStream err = conn.getErrorStream();
        if (err == null) {
            return conn.getResponseMessage();
        }
        try {
            return new String(readAll(err), UTF_8);
        } finally {
            err.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
