/*
 * Logs broadcast traffic under its own tag. onSend and onReceive each write the declaring class of
 * the intercepted method, minus AppContext.PACKAGE_PREFIX, together with the call's arguments. The
 * single instance is created when the class loads and returned by aspectOf, which throws
 * NoAspectBoundException with the stored cause if creation failed.
 */
package cn.dordator.news.aspect;

import android.util.Log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import cn.dordator.news.AppContext;

import java.util.Arrays;

public class TrackBroadCast {
	public static TrackBroadCast instance;
	private static Throwable initFailureCause;
	public String LOG_TAG = "LSAPP-CAST-EVENT";

	static {
		try {
			postClinit();
		} catch (Throwable e) {
			initFailureCause = e;
		}
	}

	public static TrackBroadCast aspectOf() {
		if (instance == null) {
			throw new NoAspectBoundException(
					"cn_dordator_news_aspect_TrackBroadCast", initFailureCause);
		}
		return instance;
	}

	private static void postClinit() {
		instance = new TrackBroadCast();
	}

	public void onSend(JoinPoint.StaticPart thiz, JoinPoint joinPoint) {
		// The class comes from the static part's signature, so it is the type that declares the
		// method, not a subclass that inherited it; Arrays.toString prints a null argument as
		// "null".
		String name = thiz.getSignature().getDeclaringType().getName();
		Log.d(LOG_TAG,
				"Send: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								"")
						+ ", parms=" + Arrays.toString(joinPoint.getArgs()));
	}

	public void onReceive(JoinPoint.StaticPart thiz, JoinPoint joinPoint) {
		String name = thiz.getSignature().getDeclaringType().getName();
		Log.d(LOG_TAG,
				"Receive: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								"")
						+ ", parms=" + Arrays.toString(joinPoint.getArgs()));
	}
}
