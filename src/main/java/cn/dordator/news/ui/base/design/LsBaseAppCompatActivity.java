/*
 * Adds lifecycle bookkeeping, a reusable wait dialog, toasts, navigation and HTTP request helpers
 * on top of the frame activity. In onCreate, this class sets up its own state and joins
 * KJActivityStack, then hands off to the base onCreate, which calls setRootView() to inflate
 * getLayoutId(), binds annotated views, starts the background load and registers broadcasts.
 * activityState follows onResume, onPause, onStop and onDestroy, and the analytics and push hooks
 * are paired across resume and pause. Requests are built from an apiKey plus placeholder values
 * and sent through DataManage.request on a KJHttp client held by the instance.
 */
package cn.dordator.news.ui.base.design;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.dordator.news.R;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.ui.dialog.DialogControl;
import cn.dordator.news.ui.dialog.DialogHelper;
import cn.dordator.news.ui.dialog.WaitDialog;
import cn.dordator.news.utils.NightModeHelper;
import cn.dordator.news.utils.Utils;
import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.Request;
import org.kymjs.kjframe.ui.I_KJActivity;
import org.kymjs.kjframe.ui.KJActivityStack;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Subclasses must supply getLayoutId and can override the frame hooks such as initData,
 * initWidget, onBackgroundDone and widgetClick.
 */
public abstract class LsBaseAppCompatActivity extends
		BaseAppCompatFrameActivity implements DialogControl {
	/**
	 * 等待框是否可用
	 */
	private boolean waitDialogEnabled = true;
	private WaitDialog waitDialog;
	private NightModeHelper nightModeHelper;
	private KJHttp kjHttp;
	public Activity currentActivity;

	/**
	 * Only these four states are tracked, and the field starts at DESTROY until the first
	 * onResume. onStart and onRestart leave it unchanged, so after a restart it still reads STOP
	 * until onResume runs.
	 */
	public static enum ActivityState {
		RESUME, PAUSE, STOP, DESTROY
	}

	/**
	 * 获取当前Activity状态
	 */
	public ActivityState activityState = ActivityState.DESTROY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These run before super.onCreate, so the helper and the stack entry exist before
		// setRootView() and the background load start.
		currentActivity = this;
		nightModeHelper = new NightModeHelper(this, R.style.AppTheme_Light);
		// Registered here and removed in onDestroy.
		KJActivityStack.create().addActivity((I_KJActivity) this);
		KJLoger.state(this.getClass().getName(), "---------onCreat ");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		KJLoger.state(this.getClass().getName(), "---------onStart ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityState = ActivityState.RESUME;
		KJLoger.state(this.getClass().getName(), "---------onResume ");
		// Analytics and push sessions are opened here and closed in onPause, so each resumed
		// period is bracketed by a matching pair of calls.
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityState = ActivityState.PAUSE;
		KJLoger.state(this.getClass().getName(), "---------onPause ");
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		activityState = ActivityState.STOP;
		KJLoger.state(this.getClass().getName(), "---------onStop ");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		KJLoger.state(this.getClass().getName(), "---------onRestart ");
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy, so unRegisterBroadcast() in the base class already sees
		// DESTROY.
		activityState = ActivityState.DESTROY;
		KJLoger.state(this.getClass().getName(), "---------onDestroy ");
		super.onDestroy();
		// This runs after super.onDestroy, so the base class's unRegisterBroadcast() has already
		// run when the activity is handed to KJActivityStack.
		KJActivityStack.create().finishActivity(this);
	}

	/**
	 * The skipActivity() variants start the target through showActivity() and then finish aty,
	 * which need not be this activity.
	 */
	@Override
	public void skipActivity(Activity aty, Class<?> cls) {
		this.showActivity(aty, cls);
		aty.finish();
	}

	@Override
	public void skipActivity(Activity aty, Intent intent) {
		this.showActivity(aty, intent);
		aty.finish();
	}

	@Override
	public void skipActivity(Activity aty, Class<?> cls, Bundle bundle) {
		this.showActivity(aty, cls, bundle);
		aty.finish();
	}

	/**
	 * The showActivity() variants start from aty's context. The bundle variant copies the extras before
	 * setting the class.
	 */
	@Override
	public void showActivity(Activity aty, Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(aty, cls);
		aty.startActivity(intent);
	}

	@Override
	public void showActivity(Activity aty, Intent intent) {
		aty.startActivity(intent);
	}

	@Override
	public void showActivity(Activity aty, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(aty, cls);
		aty.startActivity(intent);
	}

	@Override
	public void setRootView() {
		setContentView(getLayoutId());
	}

	/**
	 * setRootView reads this during super.onCreate, so it must not depend on fields that a
	 * subclass assigns after calling super.onCreate.
	 */
	protected abstract int getLayoutId();

	/**
	 * 描述：显示 Toast
	 * 
	 * @param msg
	 * @return void
	 */
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 描述：显示 Toast.
	 * 
	 * @param resId
	 * @return void
	 */
	public void showToastRes(int resId, int duration, int gravity) {
		// Resolves resId through getString and forwards duration and gravity unchanged.
		showToast(getString(resId), duration, gravity);
	}

	/**
	 * 描述：显示 Toast.
	 * 
	 * @param msg
	 * @param duration
	 *            显示时间（当前未使用）
	 * @param gravity
	 *            方向（当前未使用）
	 * @return void
	 */
	public void showToast(String msg, int duration, int gravity) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void dismissWaitDialog() {
		// Does nothing when dialogs are disabled or none exists. On success the reference is
		// cleared, so the next showWaitDialog builds a fresh dialog. If dismiss throws, the
		// exception is printed and the old reference is kept.
		if (waitDialogEnabled && waitDialog != null) {
			try {
				waitDialog.dismiss();
				waitDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public WaitDialog showWaitDialog(String message) {
		if (waitDialogEnabled) {
			// One dialog per activity: it is created on the first call, and later calls reuse it
			// and only replace its message.
			if (waitDialog == null) {
				waitDialog = DialogHelper.createWaitDialog(this, message);
			}
			// createWaitDialog returns null if construction throws. In that case nothing is shown
			// and null is returned to the caller.
			if (waitDialog != null) {
				waitDialog.setMessage(message);
				waitDialog.show();
			}
			return waitDialog;
		}
		return null;
	}

	@Override
	public WaitDialog showLoadingDialog() {
		// Shorthand that goes through the int overload, which resolves the loading string with
		// getString.
		return showWaitDialog(R.string.loading);
	}

	@Override
	public WaitDialog showWaitDialog(int resid) {
		return showWaitDialog(getString(resid));
	}

	@Override
	public void finish() {
		// Utils.hideSoftInput runs before super.finish on every finish path, including the
		// skipActivity() variants.
		Utils.hideSoftInput(this);
		super.finish();
	}

	/**
	 * The three request variants differ only in the method code passed on to DataManage.request:
	 * 0, 1 and 3.
	 */
	protected Request<byte[]> requestData(
			String apiKey,
			Map<String, Object> params,
			boolean hasToken,
			HttpCallBack callBack,
			String... placeholderValues) {
		return doRequest(apiKey, toParamType(hasToken), params, 0, callBack, placeholderValues);
	}
	
	protected Request<byte[]> requestDataAlt(
			String apiKey,
			Map<String, Object> params,
			boolean hasToken,
			HttpCallBack callBack,
			String... placeholderValues) {
		return doRequest(apiKey, toParamType(hasToken), params, 1, callBack, placeholderValues);
	}

	protected Request<byte[]> requestDataOption(
			String apiKey,
			Map<String, Object> params,
			boolean hasToken,
			HttpCallBack callBack,
			String... placeholderValues) {
		return doRequest(apiKey, toParamType(hasToken), params, 3, callBack, placeholderValues);
	}
	
	/**
	 * hasToken true selects WITHTOKEN parameters and false selects SIMPLE.
	 */
	private HttpParamsFactory.HttpParamType toParamType(boolean hasToken) {
		return hasToken ? HttpParamsFactory.HttpParamType.WITHTOKEN : HttpParamsFactory.HttpParamType.SIMPLE;
	}

	private Request<byte[]> doRequest(
			String apiKey,
			HttpParamsFactory.HttpParamType paramType,
			Map<String, Object> params,
			int method,
			HttpCallBack callback,
			String... placeholderValues) {
		// The client is created on the first request and reused for every later request of this
		// activity instance.
		if (kjHttp == null) {
			kjHttp = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
		}
		// URLs.buildApiUrl expands apiKey and placeholderValues into the final URL, and the
		// Request returned is DataManage.request's result as is.
		return DataManage.request(
				URLs.buildApiUrl(apiKey, placeholderValues),
				paramType,
				kjHttp,
				params,
				method,
				callback);
	}
}
