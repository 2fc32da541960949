/*
 * Thin wrappers over KJHttp: request sends a call whose parameters are built by HttpParamsFactory,
 * and uploadFile posts a file to the upload endpoint.
 */
package cn.dordator.news.datamanage;

import android.text.TextUtils;

import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.http.Request;

public class DataManage {
	public static Request<byte[]> request(String url, HttpParamsFactory.HttpParamType paramType,
			KJHttp http, Map<String, Object> params, int method,
			HttpCallBack callback) {
		Request<byte[]> r = null;
		if (http == null) {
			http = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
		}
		HttpParams p = HttpParamsFactory.create(paramType,
				params);
		// Method codes: 0 is GET, 1 is POST and 3 is DELETE; any other value, 2 included, falls
		// back to GET. A null http uses the SIMPLE client.
		switch (method) {
		case 0:
			r = http.get(url, p, false, callback);
			break;
		case 1:
			r = http.post(url, p, false, callback);
			break;
		case 3:
			r = http.delete(url, p, false, callback);
			break;
		default:
			r = http.get(url, p, false, callback);
		}
		return r;
	}

	public static void uploadFile(File file, String type, String path,
			HttpCallBack callback) {
		KJHttp http = KJHTTPFactory
				.getHttp(KJHTTPFactory.KJHttpType.UPLOADIMG);
		// "from" is added only for a non-empty path. The upload uses the UPLOADIMG client and
		// returns nothing, so results arrive only through the callback.
		Map<String, Object> uploadParams = new HashMap<String, Object>();
		uploadParams.put("type", type);
		uploadParams.put("file", file);
		if (!TextUtils.isEmpty(path)) {
			uploadParams.put("from", path);
		}
		http.post(URLs.buildApiUrl("service/uploadfile",new String[]{}),
				HttpParamsFactory.create(
						HttpParamsFactory.HttpParamType.SIMPLE, uploadParams),
				false, callback);
	}

}
