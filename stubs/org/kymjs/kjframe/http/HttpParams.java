/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers and parameters of one request. Text values are sent as given (no encoding is added);
 * a File or byte[] value makes the body multipart/form-data.
 */
public class HttpParams {

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, Object> fileParams = new LinkedHashMap<String, Object>();

    public void putHeaders(String key, String value) {
        headers.put(key, value);
    }

    public void put(String key, String value) {
        urlParams.put(key, value);
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, File file) {
        fileParams.put(key, file);
    }

    public void put(String key, byte[] content) {
        fileParams.put(key, content);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    /** The File and byte[] values. */
    public Map<String, Object> getFileParams() {
        return fileParams;
    }
}
