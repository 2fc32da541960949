/*
 * Phone variant of registration: checks the number, requests an SMS check code for it, and runs a
 * countdown on the get-code button before it can be pressed again. isInputValid requires both the
 * phone and the code, which are sent as mobile_phone and check_code. countdownTask is shared by
 * the callback that starts it, the tick that cancels it at zero, and onDestroy.
 */
package cn.dordator.news.features.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.widget.GJSubtitleEditor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneRegisterActivity extends BaseRegisterActivity {

	private GJSubtitleEditor phoneEditor;
	private Button getCodeButton;
	private GJSubtitleEditor codeEditor;
	/**
	 * Handle of the repeating countdown; cancelled when the seconds reach zero or the activity is
	 * destroyed.
	 */
	private ScheduledFuture<?> countdownTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_register_phone);
		setTitle("手机注册");
		
		codeEditor = (GJSubtitleEditor) aq.id(R.id.checkcode).getView();
		phoneEditor = (GJSubtitleEditor) aq.id(R.id.phone).getView();

		getCodeButton = aq.id(R.id.get_code).getButton();
		Q.createQuery(getCodeButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPhoneValid already shows its own toast and focuses the phone field.
				if (!isPhoneValid()) {
					return;
				}

				// 请求获取验证码
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile_phone", phoneEditor.getText().trim());
				params.put("for", "user_register");
				// The handler passed is this click listener, where onHandleAjaxCallback is
				// declared.
				Q.ajax(aq,
						URLs.getApiUrl("inner/getMobileCheckCode"),
						params, this, "onHandleAjaxCallback", null);

				// The button stays disabled while the request is pending; a non-zero error code
				// re-enables it.
				getCodeButton.setText("正在获取...");
				getCodeButton.setEnabled(false);
			}

			private void onHandleAjaxCallback(String url, Result ret) {
				UIHelper.showToast(getContext(), ret.getErrorMessage());
				if (ret.getErrorCode() == 0) {
					codeEditor.getEditText().setText(""); // 清空输入框
					codeEditor.requestFocus();

					// 倒计时秒数保存在按钮的tag中
					getCodeButton.setTag(R.id.tag_1,
							60);
					// The first tick comes after 100 ms, then one every 1000 ms; each tick posts
					// its update to the button, which runs it on the UI thread.
					countdownTask = Q.schedule(
							new Runnable() {
								@Override
								public void run() {
									if (getCodeButton != null) {
										getCodeButton
												.post(new Runnable() {
													@Override
													public void run() {
														int seconds = Utils
																.toIntSafe(getCodeButton
																		.getTag(R.id.tag_1));

														if (seconds <= 0) {
															getCodeButton
																	.setText("获取验证码");
															getCodeButton
																	.setEnabled(true);

															Q
																	.cancel(countdownTask);
														} else {
															getCodeButton
																	.setText(seconds
																			+ "秒后重新获取");
														}

														// Also runs at zero, leaving -1 in the tag after the
														// reset.
														getCodeButton
																.setTag(R.id.tag_1,
																		seconds - 1);
													}
												});
									}
								}
							}, 100L, 1000L);

				} else {
					getCodeButton
							.setText("获取验证码");
					getCodeButton.setEnabled(true);
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks don't keep posting to a destroyed screen.
		if (countdownTask != null) {
			Q.cancel(countdownTask);
			countdownTask = null;
		}
		super.onDestroy();
	}

	private boolean isPhoneValid() {
		// Accepts exactly 11 digits starting with 1, e.g. "13800000000"; with ^ and $ anchors,
		// find acts as a full match.
		Pattern p = Pattern.compile("^1\\d{10}$");
		Matcher m = p.matcher(phoneEditor.getText().trim());
		if (!m.find()) {
			UIHelper.showToast(getContext(), "请输出正确的手机号码");
			phoneEditor.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected boolean isInputValid() {
		if (!isPhoneValid()) {
			return false;
		}

		String checkCode = codeEditor.getText().trim();
		if (TextUtils.isEmpty(checkCode)) {
			UIHelper.showToast(this, "请输入验证码");
			return false;
		}

		return true;
	}

	@Override
	protected String getRegisterParams() {
		String phone = phoneEditor.getText().trim();
		String checkCode = codeEditor.getText().trim();

		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(checkCode)) {
			return "";
		}
		// The base class appends this after the nickname and password, e.g.
		// "...&mobile_phone=13800000000&check_code=1234".
		return "mobile_phone=" + phone + "&check_code=" + checkCode;
	}
}
