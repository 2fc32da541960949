/*
 * Builds kjframe HttpParams for outgoing requests: create picks a builder by HttpParamType, and
 * each builder sets a User-Agent and an app key header, then copies the caller's map into params
 * by value type. The WITHTOKEN path reuses the simple builder and then adds an access-token header
 * from UserManager. The device and simple builders differ only in the name of the app key header.
 */
package cn.dordator.news.common;

import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.utils.HttpUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.StringUtils;

public class HttpParamsFactory {

    public static enum HttpParamType {
        SIMPLE, WITHTOKEN, ACTIVEDEVICE
    }

    /**
     * A null type makes the switch throw NullPointerException; every enum constant has its own
     * case, so the default branch serves only constants added later.
     */
    public static HttpParams create(HttpParamType type, Map<String, Object> params) {
        HttpParams httpParams = null;
        switch (type) {
            case SIMPLE:
                httpParams = createSimpleParams(params);
                break;
            case ACTIVEDEVICE:
                httpParams = createDeviceParams(params);
                break;
            case WITHTOKEN:
                httpParams = createTokenParams(params);
                break;
            default:
                httpParams = createSimpleParams(params);
                break;
        }
        return httpParams;
    }

    /**
     * 激活设备时使用
     */
    private static HttpParams createDeviceParams(Map<String, Object> params) {
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("User-Agent", HttpUtils.getUserAgent());
        httpParams.putHeaders("APP-KEY", "YOUR_APP_KEY");
        // A null or empty map yields params carrying only the two headers.
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Values are dispatched by runtime type: Integer goes through StringUtils.toInt,
                // String is URL-encoded as UTF-8 (e.g. "a b" becomes "a+b"), File and byte[] go to
                // their own put overloads, anything else is put as its toString.
                if (params.get(key) instanceof Integer) {
                    httpParams.put(key, StringUtils.toInt(params.get(key)));
                } else if (params.get(key) instanceof String) {
                    try {
                        httpParams.put(key, URLEncoder.encode(params.get(key).toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (params.get(key) instanceof File) {
                    httpParams.put(key, (File) params.get(key));
                } else if (params.get(key) instanceof byte[]) {
                    httpParams.put(key, (byte[]) params.get(key));
                } else {
                    // A null map value matches no instanceof test and reaches toString, throwing
                    // NullPointerException.
                    httpParams.put(key, params.get(key).toString());
                }
            }
        }
        return httpParams;
    }

    /**
     * 不需要token的params
     */
    private static HttpParams createSimpleParams(Map<String, Object> params) {
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("User-Agent", HttpUtils.getUserAgent());
        httpParams.putHeaders("X-Wan-App-Key", "YOUR_APP_KEY");
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Same type dispatch as createDeviceParams; only the app key header name differs.
                if (params.get(key) instanceof Integer) {
                    httpParams.put(key, StringUtils.toInt(params.get(key)));
                } else if (params.get(key) instanceof String) {
                    try {
                        httpParams.put(key, URLEncoder.encode(params.get(key).toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (params.get(key) instanceof File) {
                    httpParams.put(key, (File) params.get(key));
                } else if (params.get(key) instanceof byte[]) {
                    httpParams.put(key, (byte[]) params.get(key));
                } else {
                    httpParams.put(key, params.get(key).toString());
                }
            }
        }
        return httpParams;
    }

    /**
     * 需要token的params
     */
    private static HttpParams createTokenParams(Map<String, Object> params) {
        // Token requests carry everything a simple request does, plus the token. When the
        // StringUtils.isEmpty check on the token holds, the request goes out without it.
        HttpParams httpParams = createSimpleParams(params);
        if (!StringUtils.isEmpty(UserManager.getTokenString()))
            httpParams.putHeaders("X-Wan-Access-Token", UserManager.getTokenString());
        return httpParams;
    }

}
