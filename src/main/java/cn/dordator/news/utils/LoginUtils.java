package cn.dordator.news.utils;

import android.app.Activity;

import cn.dordator.news.AppContext;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.SimpleBackPage;

import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * 登录相关：需要登录的操作先经过这里，未登录时打开登录页，登录成功后由登录页回调
 * {@link #getLoginCallback()}
 */
public class LoginUtils {

	private static JumpLoginResultListener loginCallback;

	/**
	 * 服务器下发的 need_login 开关（UpdateCommonUnitedTask 保存）：发布、评论等是否必须登录
	 */
	public static boolean isLoginRequired() {
		String needLogin = PreferenceHelper.readString(AppContext.getInstance(),
				"need_login", "need_login", "");
		return "1".equals(needLogin) || "true".equalsIgnoreCase(needLogin);
	}

	/**
	 * 登录页登录成功后要执行的回调，没有时为 null
	 */
	public static JumpLoginResultListener getLoginCallback() {
		return loginCallback;
	}

	/**
	 * 已登录时立即执行 listener，否则打开登录页，登录成功后再执行
	 */
	public static void checkLogin(Activity activity, JumpLoginResultListener listener) {
		checkLogin(activity, listener, false);
	}

	/**
	 * 同 {@link #checkLogin(Activity, JumpLoginResultListener)}，forResult 见 {@link #jumpToLogin}
	 */
	public static void checkLogin(Activity activity, JumpLoginResultListener listener,
			boolean forResult) {
		if (UserManager.isLoggedIn()) {
			listener.setActivity(activity);
			listener.onLoginSuccess();
		} else {
			jumpToLogin(activity, listener, forResult);
		}
	}

	/**
	 * 打开登录页，登录成功后执行 listener
	 *
	 * @param forResult 为 true 时以 UserCenterFragment.loginRequestCode 打开，登录成功后调用方
	 *                  收到 UserCenterFragment.loginResultCode
	 */
	public static void jumpToLogin(Activity activity, JumpLoginResultListener listener,
			boolean forResult) {
		if (listener != null) {
			listener.setActivity(activity);
		}
		loginCallback = listener;
		if (forResult) {
			LsSimpleBackActivity.startActivityForResult(activity, null,
					SimpleBackPage.USER_LOGIN, UserCenterFragment.loginRequestCode);
		} else {
			LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.USER_LOGIN);
		}
	}
}
