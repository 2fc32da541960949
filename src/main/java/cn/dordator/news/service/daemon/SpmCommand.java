/*
 * Sends an "spm" value from the command's query string to the stats endpoint together with the
 * device id, and the response is not handled; a null query, a null parse result or an empty spm
 * sends nothing.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.service.ServiceCommand;

import java.util.Map;

public class SpmCommand extends ServiceCommand {

	public SpmCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle bundle) {
		if (query != null) {
			Map<String, String> params = StringUtils.parseQuery(query);
			if (params != null) {
				String spm = params.get("spm");
				if (!TextUtils.isEmpty(spm)) {
					Q.ajax(Q.createQuery(context),
							StringUtils.concatShared(
									"http://api.", "news.example", "/common/mobile/stats.json?device=",
									AppContext.deviceId, "&spm=", spm), null, null, null, null);
				}
			}
		}
	}

}
