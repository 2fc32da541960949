/*
 * Edits a single profile field, the user name or the address, chosen by the "changeType" extra.
 * `initWidget` fills the editor from intent extras and wires the title bar's right button to
 * validate and submit. `submitChange` sends only the chosen field through
 * `UserToken.updateProfile`. Promise callbacks forward the outcome to a `Handler`, which refreshes
 * the profile and returns the new value on success, or shows the failure message.
 */
package cn.dordator.news.feature.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import cn.dordator.news.R;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.task.UpdateUserProfileTask;
import cn.dordator.news.ui.base.LsBaseFragment;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

public class UserDetailFragment extends LsBaseFragment {

	/**
	 * Message codes that route promise results through the handler.
	 */
	private static final int MSG_SAVE_SUCCESS = 0x1003;
	private static final int MSG_SAVE_FAIL = 0x1004;
	@BindView(id = R.id.edt_detail)
	private EditText mEdtDetail;
	/**
	 * It must be set from the "changeType" extra before isAddressType or isUsernameType runs,
	 * because both call equals on it.
	 */
	private String changeType;

	private boolean isAddressType() {
		return changeType.equals("address");
	}

	private boolean isUsernameType() {
		return changeType.equals("username");
	}

	@Override
	protected void initWidget(View root) {
		super.initWidget(root);
		getTitleBuilder().setTitle(getActivityIntent().getStringExtra("title"));
		mEdtDetail.setHint(getActivityIntent().getStringExtra("hint"));
		changeType = getActivityIntent().getStringExtra("changeType");
		if (isUsernameType()) {
			mEdtDetail
					.setText(getActivityIntent().getStringExtra("username"));
			// The 10-character cap here matches the length check in validateInput.
			InputFilter[] filters = { new InputFilter.LengthFilter(10) };
			mEdtDetail.setFilters(filters);
		}
		else if (isAddressType()) {
			mEdtDetail.setText(getActivityIntent().getStringExtra("address"));

		}
		// Moves the cursor to the end of any prefilled text.
		if (!StringUtils.isEmpty(mEdtDetail.getText())) {
			mEdtDetail.setSelection(mEdtDetail.getText().length());
		}
		getTitleBuilder().setRightText("完成");
		getTitleBuilder().setRightClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					submitChange();
				}
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_edit_detail;
	}

	private void submitChange() {
		showLoadingDialog();
		// Only the field matching changeType is sent; the other arguments are null.
		UserToken
				.updateProfile(isUsernameType() ? mEdtDetail.getText()
						.toString() : null,
						isAddressType() ? mEdtDetail.getText()
								.toString() : null, null,null).done(new DoneCallback<UserToken>() {
					@Override
					public void onDone(UserToken result) {
						Message msg = handler
								.obtainMessage(MSG_SAVE_SUCCESS,result);
						handler.sendMessage(msg);
					}
				}).fail(new FailCallback<String>() {
					@Override
					public void onFail(String result) {
						Message msg = handler.obtainMessage(MSG_SAVE_FAIL,
								result);
						handler.sendMessage(msg);
					}
				}).always(new AlwaysCallback<UserToken,String>() {

					@Override
					public void onAlways(
							org.jdeferred.Promise.State resolved,UserToken user, String reject) {
						// The loading dialog is dismissed whatever the outcome; the handler also
						// dismisses it.
						dismissWaitDialog();
					}
				});
	}

	private boolean validateInput() {
		if (StringUtils.isEmpty(mEdtDetail.getText())) {
			showToast("修改字段不能为空");
			return false;
		} else if (isUsernameType() && mEdtDetail.getText().length() > 10) {
			showToast("姓名过长");
			return false;
		}
		return true;
	}

	/**
	 * The Handler is created without an explicit Looper, so it runs on the thread that constructs
	 * the fragment, and the promise results are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissWaitDialog();
			switch (msg.what) {
			case MSG_SAVE_SUCCESS:
				// On success the stored profile is refreshed. The result intent carries the edited
				// value and its type back with result code 9009.
				UpdateUserProfileTask updateuserInfo = new UpdateUserProfileTask();
				updateuserInfo.start();
				Intent intent = new Intent();
				intent.putExtra("value", mEdtDetail.getText().toString());
				intent.putExtra("type", changeType);
				activity.setResult(9009, intent);
				goBack();
				break;
			case MSG_SAVE_FAIL:
				// On failure, msg.obj holds the rejection string passed to the fail callback.
				showToast(msg.obj.toString());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};



}
