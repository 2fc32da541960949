/*
 * Signs a user in with a mobile number and an SMS code, and opens registration from the title bar.
 * Request callbacks post messages to a shared handler that updates the screen, and a sixty-second
 * countdown locks the code link after each request. Success is reported to any callback registered
 * in LoginUtils and to the launching activity through UserCenterFragment.loginResultCode. A
 * registration that returns that same code also closes this screen as a login. initData creates
 * the timer and must run before the code link is used.
 */
package cn.dordator.news.feature.user;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.common.URLs;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.BtnTextWatcher;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.SecurityUtils;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

public class FastLoginFragment extends LsBaseFragment {
	private final static int idCodeWaitMillis = 60000;
	private CountDownTimer idCodeTimer;
	private static final int msgSendCodeOk = 0x1001;
	private static final int msgLoginOk = 0x1002;
	private static final int msgLoginFailed = 0x1003;

	@BindView(id = R.id.edt_cell_phone)
	private EditText mEdtCellPhone;

	@BindView(id = R.id.edt_id_code)
	private EditText mEdtIdCode;

	@BindView(id = R.id.tv_get_id_code, click = true)
	TextView mTvGetIdCode;

	@BindView(id = R.id.fb_login, click = true)
	FancyButton mFbLogin;
	/**
	 * Every message closes the loading dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissWaitDialog();
			switch (msg.what) {
			case msgSendCodeOk:
				try {
					CommonHttpPostResponse response = Parser
							.parseResponse(msg.obj.toString());
					// The null check covers a code reply that arrives after onDestroy has cleared
					// the timer. A non-zero code means no code was sent, so cancel plus an
					// explicit onFinish unlocks the link at once. On a parse error the countdown
					// keeps running.
					if (response.getCode() != 0 && idCodeTimer != null) {
						idCodeTimer.cancel();
						idCodeTimer.onFinish();
					}
					showToast(response.getData().toString());
				} catch (JSONException e) {
					showToast("获取验证码失败！请稍候重试");
					e.printStackTrace();
				}
				break;
			// 成功
			case msgLoginOk:
				// The static login callback is optional; when it is set, it runs before this
				// screen closes.
				if(LoginUtils.getLoginCallback() != null) {
					LoginUtils.getLoginCallback().onLoginSuccess();
				}
				activity.setResult(UserCenterFragment.loginResultCode);
				goBack();
				break;
			// 登录失败
			case msgLoginFailed:
				showToast(msg.obj.toString());
				;
				break;

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void initData() {
		idCodeTimer = new GetIdCodeCountDownTimer(idCodeWaitMillis, 1000);
		super.initData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_fast_login;
	}

	@Override
	protected void initWidget(View view) {
		super.initWidget(view);

		// Ties the login button to the text of both input fields through BtnTextWatcher.
		new BtnTextWatcher(new ArrayList<EditText>() {
			{
				add(mEdtCellPhone);
				add(mEdtIdCode);
			}
		}, mFbLogin);
		
		// Recolours the title bar: white title, left and right text with a back icon over color_1.
		getTitleBuilder().getTitleBarView().setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
		getTitleBuilder().setLeftIcon(R.mipmap.action_bar_back);
		getTitleBuilder().getLeftTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		getTitleBuilder().getTitleView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		getTitleBuilder().getRightTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		getTitleBuilder().setRightText("注册");
		getTitleBuilder().setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the register page for a result under loginRequestCode; onActivityResult
				// handles the return.
				LsSimpleBackActivity.startFragmentForResult(FastLoginFragment.this,
						null, SimpleBackPage.USER_REGISTER,
						UserCenterFragment.loginRequestCode);
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only the result code is checked, so any child page returning loginResultCode makes this
		// screen pass the same code on and close.
		if(resultCode == UserCenterFragment.loginResultCode) {
			activity.setResult(UserCenterFragment.loginResultCode);
			goBack();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get_id_code:
			requestIdCode();
			break;

		case R.id.fb_login:
			attemptLogin();
			break;

		default:
			break;
		}
	}

	private void requestIdCode() {
		// The phone format is checked before the timer starts, so an invalid number never locks
		// the link.
		if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
			showToast("请输入正确的手机号");
		} else {
			idCodeTimer.start();

			try {
				JSONObject object = new JSONObject();
				object.put("mobile", mEdtCellPhone.getText().toString());
				// Uses the type login, unlike the register type in EditPhoneFragment; the path
				// goes through URLs.buildApiUrl with no extra arguments.
				object.put("type", "login");

				SecurityUtils.securityPass("POST",
						URLs.buildApiUrl("service/sendcode", new String[0]),
						object.toString(), false).done(
						new DoneCallback<SecurityUtils.SecurityPassResult>() {
							@Override
							public void onDone(SecurityUtils.SecurityPassResult result) {
								Message msg = handler.obtainMessage(
										msgSendCodeOk, result.body);
								handler.sendMessage(msg);
							}
						}).fail(new FailCallback<String>() {
					// A send failure is shown as received. It bypasses the handler and leaves the
					// countdown running.
					@Override
					public void onFail(String errMsg) {
						showToast(errMsg);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("请输入正确的手机号");
			}
		}
	}

	/**
	 * Checks stop at the first problem: empty number, malformed number, empty code; only when all
	 * pass is the login sent.
	 */
	private void attemptLogin() {
		if (StringUtils.isEmpty(mEdtCellPhone.getText())) {
			showToast("请输入手机号");
		} else if (!StringUtils.isPhone(mEdtCellPhone.getText())) {
			showToast("请输入正确的手机号");
		} else if (StringUtils.isEmpty(mEdtIdCode.getText())) {
			showToast("请输入验证码");
		} else {
			submitLogin();
		}
	}

	private void submitLogin() {
		showLoadingDialog();
		UserToken.loginByPhone(mEdtCellPhone.getText().toString(),
				mEdtIdCode.getText().toString())
				.done(new DoneCallback<UserToken>() {
					@Override
					public void onDone(UserToken userToken) {
						// The message carries the token's string form, but the handler does not
						// read obj for this case.
						Message msg = handler.obtainMessage(msgLoginOk,
								userToken.toString());
						handler.sendMessage(msg);
					}
				}).fail(new FailCallback<String>() {
					@Override
					public void onFail(String errMsg) {
						Message msg = handler.obtainMessage(msgLoginFailed,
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
	 * Drives the code link: each tick shows whole seconds left (42500 ms gives "42s") and disables
	 * it; onFinish restores the label and enables it.
	 */
	private class GetIdCodeCountDownTimer extends CountDownTimer {

		public GetIdCodeCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mTvGetIdCode.setText("" + millisUntilFinished / 1000 + "s");
			mTvGetIdCode.setEnabled(false);
		}

		@Override
		public void onFinish() {
			mTvGetIdCode.setText(AppContext.getInstance().getResources().getString(R.string.register_get_id_code));
			mTvGetIdCode.setEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		if(idCodeTimer != null) {
			idCodeTimer.cancel();
			idCodeTimer = null;
		}
		super.onDestroy();
	}
}
