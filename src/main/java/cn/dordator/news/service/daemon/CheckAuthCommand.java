/*
 * Rechecks the stored login. onRunCommand clears a login whose saved username or password is
 * empty, reloads the login info and hands the check to AppContext.checkLogin with this object.
 * Both handlers pass their call to the TrackUIEvent aspect. The user is logged out when a
 * failure's text differs from the standard login-failure message, or when the returned uid is
 * missing, zero or different from the logged-in uid.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.service.ServiceCommand;

import java.util.Map;

public class CheckAuthCommand extends ServiceCommand {
	/**
	 * Static join points for the two handlers, built once in the static block and reused on each
	 * call.
	 */
	private static JoinPoint.StaticPart loginFailureJoinPoint = null;
	private static JoinPoint.StaticPart loginSuccessJoinPoint = null;

	static {
		initAuthJoinPoints();
	}

	private static void initAuthJoinPoints() {
		Factory factory = new Factory("CheckAuthCommand.java", CheckAuthCommand.class);
		loginFailureJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleLoginFailure", "cn.dordator.news.service.daemon.CheckAuthCommand", "java.lang.String",
						"error", "", "void"), 41);
		loginSuccessJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleLoginSuccess", "cn.dordator.news.service.daemon.CheckAuthCommand", "java.util.Map",
						"profile", "", "void"), 47);
	}

	public CheckAuthCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		if (AppContext.isLogin()) {
			// A login missing either saved credential is cleared: the user properties are removed
			// and the uid is set to "0" before initLoginInfo reloads the login state.
			if (TextUtils.isEmpty(AppContext.getProperty("app.data.user_username"))
					|| TextUtils.isEmpty(AppContext.getProperty("app.data.user_password"))) {
				AppContext.removeProperty("app.data.user_uid", "app.data.user_username",
						"app.data.user_password", "app.data.user_password");
				AppContext.setProperty("app.data.user_uid", "0");
			}
		}

		AppContext.initLoginInfo();

		AppContext.checkLogin(Q.createQuery(this.context), this);
	}

	public void onHandleLoginFailure(String error) {
		JoinPoint joinPoint = Factory.makeJP(loginFailureJoinPoint, this, this, error);
		TrackUIEvent.aspectOf().onHandle(loginFailureJoinPoint, joinPoint);
		// An error equal to the msg_login_fail string keeps the session; any other error text logs
		// the user out.
		if (!AppContext.context.getString(R.string.msg_login_fail).toString()
				.equals(error)) {
			AppContext.logout();
		}
	}

	public void onHandleLoginSuccess(Map<String, Object> profile) {
		JoinPoint joinPoint = Factory.makeJP(loginSuccessJoinPoint, this, this, profile);
		TrackUIEvent.aspectOf().onHandle(loginSuccessJoinPoint, joinPoint);
		Number uid = Q.getValue(profile, "uid", Number.class);
		// With a logged-in uid of 42, a profile uid of 42 keeps the login, while a missing uid, 0
		// or 43 logs out.
		if (uid == null || uid.intValue() == 0 || uid.intValue() != AppContext.getLoginUid()) {
			AppContext.logout();
		}
	}
}
