/*
 * A Dialog whose content is built in code: a horizontal row of a ProgressBar and a message
 * TextView, both with 16dp padding. The two setMessage overloads update that TextView, either by
 * text or by string resource id.
 */
package cn.dordator.news.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * 等待对话框：一个转圈的进度条加一行提示文字。默认不可取消，需要时由调用方 setCancelable(true)。
 */
public class WaitDialog extends Dialog {

	private final TextView messageText;

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		int padding = DensityUtils.dip2px(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		messageText = new TextView(context);
		messageText.setPadding(padding, 0, 0, 0);
		layout.addView(messageText);
		setContentView(layout);
		// Set last, so Back and outside taps do not dismiss the dialog unless the caller
		// re-enables it.
		setCancelable(false);
	}

	public void setMessage(String message) {
		messageText.setText(message);
	}

	public void setMessage(int messageResId) {
		messageText.setText(messageResId);
	}
}
