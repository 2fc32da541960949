/*
 * Lets the user replace the stored mobile number after confirming it with an SMS verification
 * code. The title bar's right text works as a two-state switch: in view mode the number field is
 * locked and the code row is hidden; one tap enters edit mode, and the next tap validates and
 * submits. Network callbacks never touch views directly; they post messages to the shared handler,
 * which updates the screen. initData must run before the code button is used, because
 * requestIdCode starts the timer that initData creates.
 */
package cn.dordator.news.feature.user;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.task.UpdateUserProfileTask;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.utils.SecurityUtils;

import mehdi.sakout.fancybuttons.FancyButton;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

public class EditPhoneFragment extends LsBaseFragment {

	/**
	 * Length of the resend lockout in milliseconds; with ticks every 1000 ms the button counts
	 * down about sixty whole seconds.
	 */
	private final static int idCodeWaitMillis = 60000;
	private CountDownTimer idCodeTimer;
	/**
	 * Message codes passed in msg.what from the request callbacks to the handler; they only need
	 * to differ from each other.
	 */
	private static final int msgSendCodeOk = 0x1001;
	private static final int msgSendCodeFailed = 0x1002;
	private static final int msgChangePhoneOk = 0x1003;
	private static final int msgChangePhoneFailed = 0x1004;

	@BindView(id = R.id.edt_cell_phone)
	private EditText mEdtCellPhone;

	@BindView(id = R.id.edt_id_code)
	private EditText mEdtIdCode;

	@BindView(id = R.id.fb_get_id_code, click = true)
	FancyButton mFbGetIdCode;
	@BindView(id = R.id.ll_id_code)
	LinearLayout llIdCode;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so every view change caused
	 * by the asynchronous callbacks is routed through here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The timer is cleared in onDestroy, so late code replies are dropped.
			if (idCodeTimer == null && (msg.what == msgSendCodeOk || msg.what == msgSendCodeFailed)) {
				return;
			}
			// Each message that gets past the guard closes the loading dialog, whichever request
			// produced it.
			dismissWaitDialog();

			switch (msg.what) {
			// 获取验证码
			case msgSendCodeOk:
				try {
					CommonHttpPostResponse response = Parser
							.parseResponse(msg.obj.toString());
					// A non-zero code means the server did not send a code. cancel() alone never
					// calls onFinish, so onFinish is called explicitly to unlock the button at
					// once instead of after the full countdown. The server's data text is shown in
					// both cases.
					if (response.getCode() != 0) {
						idCodeTimer.cancel();
						idCodeTimer.onFinish();
					}
					showToast(response.getData().toString());
				} catch (JSONException e) {
					e.printStackTrace();
					idCodeTimer.cancel();
					idCodeTimer.onFinish();
					showToast("获取验证码失败！请稍候重试");
				}
				break;
			// 获取验证码 失败
			case msgSendCodeFailed:
				idCodeTimer.cancel();
				idCodeTimer.onFinish();
				showToast("获取验证码失败！请稍候重试");
				break;
			// 成功
			case msgChangePhoneOk:
				// Returns to locked view mode, refreshes the profile in the background, and hands
				// the new number back to the caller under result code 9009 with the keys value and
				// type.
				restoreViewMode();
				// 刷新个人资料数据
				new UpdateUserProfileTask().start();
				Intent intent = new Intent();
				intent.putExtra("value", mEdtCellPhone.getText().toString());
				intent.putExtra("type", "phone");
				activity.setResult(9009, intent);
				goBack();
				break;
			// 修改失败
			case msgChangePhoneFailed:
				showToast(msg.obj.toString());
				;
				break;

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.fb_get_id_code:
			requestIdCode();
			break;

		default:
			break;
		}

	}

	@Override
	protected void initWidget(View view) {
		super.initWidget(view);
		mEdtCellPhone.setText(UserManager.getMobile());
		mEdtCellPhone.setEnabled(false);
		// Starts in view mode: the number is locked, the code row is hidden, and the right text
		// offers editing.
		getTitleBuilder().setRightText("编辑");
		llIdCode.setVisibility(View.GONE);
		getTitleBuilder().setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label itself stores the mode, so this string and the ones passed to
				// setRightText must stay identical or the switch never reaches the save branch.
				if (getTitleBuilder().getRightTextView().getText().toString().equals("保存")) {
					// 调用update
					if (validateInput()) {
						submitPhoneChange();
					}
				} else {
					getTitleBuilder().setRightText("保存");
					mEdtCellPhone.setEnabled(true);
					// Puts the cursor after the existing number so it can be edited in place.
					mEdtCellPhone.setSelection(mEdtCellPhone.getText().length());
					llIdCode.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Undoes the edit-mode changes made by the title listener.
	 */
	private void restoreViewMode() {
		getTitleBuilder().setRightText("编辑");
		llIdCode.setVisibility(View.GONE);
		mEdtCellPhone.setEnabled(false);
	}

	@Override
	protected void initData() {
		idCodeTimer = new GetIdCodeCountDownTimer(idCodeWaitMillis, 1000);
		super.initData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_edit_phone;
	}

	/**
	 * The timer starts before the request, so the button is disabled at once and cannot fire
	 * repeated sends while a reply is pending; the handler rewinds it on failure. The request uses
	 * the type register and the number currently in the field.
	 */
	private void requestIdCode() {
		idCodeTimer.start();
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mEdtCellPhone.getText().toString());
			object.put("type", "register");
			SecurityUtils.securityPass("POST", "service/sendcode", object.toString(), false)
					.done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
						@Override
						public void onDone(SecurityUtils.SecurityPassResult result) {
							Message msg = handler.obtainMessage(msgSendCodeOk,
									result.body);
							handler.sendMessage(msg);
						}
					}).fail(new FailCallback<String>() {
						@Override
						public void onFail(String errMsg) {
							Message msg = handler.obtainMessage(msgSendCodeFailed);
							handler.sendMessage(msg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			showToast("获取验证码失败");
		}
	}

	/**
	 * The dialog is closed both by the always callback and by the handler when the result message
	 * arrives.
	 */
	private void submitPhoneChange() {
		showLoadingDialog();

		UserToken.updateProfile(null, null, mEdtCellPhone.getText()
				.toString(), mEdtIdCode.getText()
				.toString()).done(new DoneCallback<UserToken>() {
			@Override
			public void onDone(UserToken userToken) {
				Message msg = handler.obtainMessage(msgChangePhoneOk, userToken);
				handler.sendMessage(msg);
			}
		}).fail(new FailCallback<String>() {
			@Override
			public void onFail(String errMsg) {
				Message msg = handler.obtainMessage(msgChangePhoneFailed,
						errMsg);
				handler.sendMessage(msg);
			}
		}).always(new AlwaysCallback<UserToken, String>() {
			@Override
			public void onAlways(Promise.State state, UserToken resolved,
					String rejected) {
				dismissWaitDialog();
			}
		});
	}

	/**
	 * Checks stop at the first problem and show one toast, in order: empty number, malformed
	 * number, empty code. Returns true only when all three pass.
	 */
	private boolean validateInput() {
		boolean valid = false;
		if (StringUtils.isEmpty(mEdtCellPhone.getText())) {
			showToast("请输入手机号");
		} else if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
			showToast("请输入正确的手机号");
		} else if (StringUtils.isEmpty(mEdtIdCode.getText())) {
			showToast("请输入验证码");
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Drives the resend button: each tick shows whole seconds left (42500 ms gives "42s") and
	 * keeps it disabled in grey; onFinish restores the normal colours, the label and clicks.
	 */
	private class GetIdCodeCountDownTimer extends CountDownTimer {
		public GetIdCodeCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mFbGetIdCode.setText(millisUntilFinished / 1000 + "s");
			mFbGetIdCode.setEnabled(false);
			mFbGetIdCode
					.setBackgroundColor(AppContext.getInstance().getResources()
							.getColor(R.color.btn_unable_bg));
			mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance()
					.getResources().getColor(R.color.btn_unable_bg));
		}

		@Override
		public void onFinish() {
			mFbGetIdCode
					.setBackgroundColor(AppContext.getInstance().getResources()
							.getColor(R.color.btn_bg));
			mFbGetIdCode.setFocusBackgroundColor(AppContext.getInstance()
					.getResources().getColor(R.color.btn_click_bg));
			mFbGetIdCode.setText(AppContext.getInstance().getResources()
					.getString(R.string.register_get_id_code));
			mFbGetIdCode.setEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		if (idCodeTimer != null) {
			idCodeTimer.cancel();
			idCodeTimer = null;
		}
		super.onDestroy();
	}
}
