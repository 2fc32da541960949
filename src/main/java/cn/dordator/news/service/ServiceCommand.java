/*
 * Base for daemon commands: it keeps the Context it was created with, tells the service through
 * runsInBackground whether to run off the main thread, and receives the intent's query string and
 * extras in onRunCommand.
 */
package cn.dordator.news.service;

import android.content.Context;
import android.os.Bundle;

public abstract class ServiceCommand {
	protected Context context;
	public ServiceCommand(Context context) {
		this.context = context;
	}
	
	public abstract boolean runsInBackground();
	
	public abstract void onRunCommand(String query, Bundle bundle);
}
