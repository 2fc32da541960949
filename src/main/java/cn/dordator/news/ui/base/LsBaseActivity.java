/*
 * Base screen for the app's activities: it builds the content view in a fixed order, keeps one
 * shared wait dialog behind a readiness flag, and drops clicks that Utils.isDoubleClick flags.
 * setRootView runs readIntentExtras, creates the night-mode helper and sets the layout from
 * getLayoutId, then marks the content ready so the dialog methods start working. Hosted fragments
 * reach the dialog and toast helpers through DialogControl and showToast.
 */
package cn.dordator.news.ui.base;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.ui.dialog.DialogControl;
import cn.dordator.news.ui.dialog.DialogHelper;
import cn.dordator.news.ui.dialog.WaitDialog;
import cn.dordator.news.utils.NightModeHelper;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import org.kymjs.kjframe.SupportActivity;

public abstract class LsBaseActivity extends SupportActivity implements
		DialogControl {
	private NightModeHelper nightModeHelper;
	private boolean contentReady; // 主要是用于对话框等上下文容易造成异常的操作
	/**
	 * The single wait dialog of this screen; showWaitDialog reuses it and dismissWaitDialog nulls
	 * it so the next show builds a new one.
	 */
	private WaitDialog waitDialog;
	private GestureDetector gestureDetector;

	private PopupWindowUtil popupWindowUtil;

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public void setRootView() {
		readIntentExtras();

		nightModeHelper = new NightModeHelper(this, R.style.AppTheme_Light);
		setContentView(getLayoutId());

		// Set only after setContentView returns; until then showWaitDialog returns null and
		// dismissWaitDialog does nothing.
		contentReady = true;
	}

	protected abstract int getLayoutId();

	/**
	 * Reads the screen's intent extras into fields. Runs first in onCreate, before the content
	 * view is set and before initData.
	 */
	public void readIntentExtras() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, but its return value is ignored, so the event is
		// still dispatched as usual.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View view) {
		if (!Utils.isDoubleClick()) {
			super.onClick(view);
		}
	}

	@Override
	public void dismissWaitDialog() {
		if (contentReady) {
			if (waitDialog != null) {
				try {
					waitDialog.dismiss();
					// Cleared only when dismiss did not throw; on an exception the trace is
					// printed and the old reference stays.
					waitDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public WaitDialog showWaitDialog(String tips) {
		if (contentReady) {
			if (waitDialog == null) {
				waitDialog = DialogHelper.createWaitDialog(this, tips);
			}
			if (waitDialog != null) {
				// The message is set on every call, so a reused dialog shows the latest tips.
				waitDialog.setMessage(tips);
				waitDialog.show();
			}
			return waitDialog;
		}
		return null;
	}

	protected void finishActivity() {
		finish();
	}

	protected void showToast(String message) {
		// Uses the application context, so the toast does not depend on this activity still being
		// alive.
		Toast.makeText(AppContext.getInstance(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public WaitDialog showLoadingDialog() {
		return showWaitDialog(R.string.loading);
	}

	@Override
	public WaitDialog showWaitDialog(int tipsId) {
		return showWaitDialog(getString(tipsId));
	}

	public NightModeHelper getNightModeHelper() {
		return nightModeHelper;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

}
