/*
 * Starts an update download when the extras carry a non-empty "url", passing the "name" extra and
 * an empty string to UpdateDownloader; with no extras or an empty url nothing happens.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.service.ServiceCommand;

import com.downloader.update.UpdateDownloader;

public class AppUpdateCommand extends ServiceCommand {
	public AppUpdateCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		if (extras != null) {
			String url = extras.getString("url");
			String version = extras.getString("version");
			String size = extras.getString("name");
			if (!TextUtils.isEmpty(url)) {
				UpdateDownloader.download(AppContext.context, "", size, url, null);
			}
		}
	}
}
