/*
 * Fetches an ad description for a key and reports its height, width, click URL and image source to
 * a listener. fetchAd resolves the key to a URL through AppContext and, if the URL is non-empty,
 * sends a GET through DataManage. An empty URL returns without calling the listener at all.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;

import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;

public class BaiduAdManager {
	public static void fetchAd(String key, final OnAdFetchListener listener) {
		String baiduAdUrl = AppContext.getInstance().resolveAdLink(key);
		
		if (!StringUtils.isEmpty(baiduAdUrl)) {
			DataManage.request(baiduAdUrl, HttpParamsFactory.HttpParamType.SIMPLE,
					KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), null, 0,
					new HttpCallBack() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							JSONObject object;
							try {
								// the JSON object is wrapped in other text
								String decodeResult = t.substring(t.indexOf("{"),
										t.lastIndexOf("}")+1);
								object = new JSONObject(decodeResult);
								// Any missing level or field throws a JSONException and also ends
								// in onFail.
								object = object.getJSONObject("pdb_deliv");
								object = object.getJSONObject("deliv_des");
								object = object.getJSONObject("_html");
								int height = object
										.getInt("height");
								int width = object
										.getInt("width");
								String clickUrl = object
										.getString("clickUrl");
								String src = object.getString("src");
								KJLoger.debug("height =" + height);
								KJLoger.debug("width =" + width);
								KJLoger.debug("clickUrl =" + clickUrl);
								KJLoger.debug("src =" + src);
								listener.onSuccess(height, width, clickUrl, src);
							} catch (Exception e) {
								listener.onFail();
							}
						}

						@Override
						public void onFailure(int errorNo, String strMsg) {
							listener.onFail();
						}
					});
		}
	}
	


	public static interface OnAdFetchListener {
		void onSuccess(int height, int width, String clickUrl, String src);

		void onFail();
	}
}
