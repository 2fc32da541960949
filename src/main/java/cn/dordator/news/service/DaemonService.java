/*
 * Routes start intents to ServiceCommand objects. The command name comes from the intent's data
 * path, and the command class is loaded by reflection on first use and cached. Each command runs
 * on the main thread, or through Q.execute when runsInBackground is true. A null intent, as
 * delivered when the system restarts a sticky service, is handled as the startup command. Binding
 * is not supported.
 */
package cn.dordator.news.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Daemon service. It accepts command intents and runs
 * the matching command for each of them.
 */
public class DaemonService extends Service {
	public String eventTag = "LSAPP-SERVICE-EVENT";
	
	/**
	 * Command instances keyed by name; each is created once and reused, so any state a command
	 * holds carries over between intents.
	 */
	Map<String, ServiceCommand> commands = new HashMap<String, ServiceCommand>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent receivedIntent, int flags, int startId) {
		// Intents with any other action are ignored, and the service still returns START_STICKY.
		if (receivedIntent == null || "cn.dordator.cmd.service".equals(receivedIntent.getAction())) {
			Intent intent;
			if (receivedIntent != null) {
				intent = receivedIntent;
			} else {
				intent = Q.buildIntent("daemon", "startup", null, null);
			}
			final String query;
			final Bundle extras;
			Uri data = intent.getData();// path: /daemon/<command name>
			// For the path "/daemon/check_splash", substring(1) gives "daemon/check_splash" and
			// the next substring gives "check_splash"; the path is assumed to start with
			// "/daemon/".
			String schema = data.getPath().substring(1);
			String commandName = schema.substring("daemon/".length());
			extras = intent.getExtras();
			query = data.getQuery();
			final ServiceCommand command;
			// A failed creation is not cached, so it is tried again on the next intent with that
			// name.
			if (this.commands.get(commandName) == null) {
				command = createCommands(commandName);
				if (command != null) {
					this.commands.put(commandName, command);
				}
			} else {
				command = this.commands.get(commandName);
			}
			
			if (command != null) {
				// Background commands may still be running when later intents arrive; foreground
				// ones finish on the main thread before onStartCommand returns.
				if (command.runsInBackground()) {
					Q.execute(new Runnable() {
						@Override
						public void run() {
							command.onRunCommand(query, extras);
						}
					});
				} else {
					command.onRunCommand(query, extras);
				}
			}
		}
		// START_STICKY asks the system to restart the service after it is killed, which is where
		// the null intent handled above comes from.
		return START_STICKY;
	}
	
	/**
	 * Builds the class name from the camel-cased command name plus "Command" in the daemon
	 * package, so "startup" is expected to load StartupCommand; the class needs a public
	 * constructor taking a Context, and this service is passed in. Any failure is printed and
	 * returns null.
	 */
	private ServiceCommand createCommands(String commandName) {
		String p = StringUtils.toCamelCase(commandName, true);
		try {
			return (ServiceCommand) Class.forName("cn.dordator.news.service.daemon." + p + "Command")
				.getConstructor(Context.class)
				.newInstance(this);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} 
		
		return null;
	}
}
