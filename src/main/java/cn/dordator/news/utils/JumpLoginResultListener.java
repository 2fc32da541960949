/*
 * Login callback that, once setActivity has been called, runs onLoginSuccess on that activity's UI
 * thread.
 */
package cn.dordator.news.utils;

import android.app.Activity;

import java.io.Serializable;

public abstract class JumpLoginResultListener implements Serializable {
	private Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Throws NullPointerException if setActivity was never called.
	 */
	public void runOnUiThread() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onLoginSuccess();
			}
		});
	}

	public abstract void onLoginSuccess();
}
