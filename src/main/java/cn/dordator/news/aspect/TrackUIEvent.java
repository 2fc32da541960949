/*
 * Logs UI handler calls under one tag as "Handle: " plus the declaring class without
 * AppContext.PACKAGE_PREFIX, the method name and the argument list. The instance comes from the
 * static initializer through aspectOf.
 */
package cn.dordator.news.aspect;

import android.util.Log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import cn.dordator.news.AppContext;

import java.util.Arrays;

public class TrackUIEvent {
	public static TrackUIEvent instance;
	private static Throwable initFailureCause;
	public String LOG_TAG = "LSAPP-UI-EVENT";

	static {
		try {
			postClinit();
		} catch (Throwable e) {
			initFailureCause = e;
		}
	}

	public static TrackUIEvent aspectOf() {
		if (instance == null) {
			throw new NoAspectBoundException(
					"cn_dordator_news_aspect_TrackUIEvent", initFailureCause);
		}
		return instance;
	}

	private static void postClinit() {
		instance = new TrackUIEvent();
	}

	public void onHandle(JoinPoint.StaticPart thiz, JoinPoint joinPoint) {
		// Example: onClick(v) on a handler declared in PACKAGE_PREFIX followed by ui.Home logs
		// "Handle: ui.Home.onClick, parms=[...]".
		String name = thiz.getSignature().getDeclaringType().getName();
		Log.d(LOG_TAG,
				"Handle: "
						+ name.replace(AppContext.PACKAGE_PREFIX,
								"")
						+ "."
						+ joinPoint.getSignature().getName()
						+ ", parms="
						+ Arrays.toString(joinPoint.getArgs()));
	}
}
