/*
 * Shuts the daemon down by cancelling the daily splash-check alarm and stopping the service; this
 * needs the stored context to be the Service itself, which is what DaemonService passes.
 */
package cn.dordator.news.service.daemon;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import cn.dordator.news.service.ServiceCommand;

public class StopCommand extends ServiceCommand {

	public StopCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		CheckSplashCommand.cancelSplashCheck();
		Service s = (Service) this.context;
		s.stopSelf();
	}

}
