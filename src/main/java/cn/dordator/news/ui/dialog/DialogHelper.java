/*
 * Builds WaitDialogs in the dialog_waiting style, with their text taken from a string resource or
 * a plain string. Any exception during construction is printed and null is returned, so callers
 * must check the result.
 */
package cn.dordator.news.ui.dialog;

import android.app.Activity;

import cn.dordator.news.R;

public class DialogHelper {

	public static WaitDialog createWaitDialog(Activity aty, int hintId) {
		WaitDialog dialog = null;
		try {
			dialog = new WaitDialog(aty, R.style.dialog_waiting);
			dialog.setMessage(hintId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	public static WaitDialog createWaitDialog(Activity aty, String msg) {
		WaitDialog dialog = null;
		try {
			dialog = new WaitDialog(aty, R.style.dialog_waiting);
			dialog.setMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}
	/**
	 * 可取消的
	 * @param aty
	 * @param msg
	 * @return
	 */
	public static WaitDialog createCancelableWaitDialog(Activity aty, String msg) {
		WaitDialog dialog = null;
		try {
			dialog = new WaitDialog(aty, R.style.dialog_waiting);
			dialog.setMessage(msg);
			// Only this variant sets cancelable; the other two leave the dialog's default.
			dialog.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

}
