/*
 * Sends a POST (method code 1) to the stats URL built from subpath. The reply and any failure
 * message are only written to the debug log, so the caller gets no result.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.KJLoger;

public class CountManager {
	public static void reportStat(String subpath) {
		DataManage.request(URLs.buildApiUrl("news/stats/%s", new String[] {subpath}),
				HttpParamsFactory.HttpParamType.SIMPLE, KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), null,
				1, new HttpCallBack() {
					@Override
					public void onSuccess(final String t) {
						KJLoger.debug("t = " + t);
						super.onSuccess(t);
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						KJLoger.debug("strMsg = " + strMsg);
					}
				});
	}
}
