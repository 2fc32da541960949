/*
 * Shared registration screen logic. Once a subclass sets its layout, the username and password
 * editors are wired up. Submit checks the fields and posts a form body, and a register response
 * with error code 0 starts an automatic login with the same credentials. Subclasses add their own
 * checks through isInputValid and extra body parameters through getRegisterParams; both are
 * consulted only after the nickname and password are non-empty. A successful login stores the
 * password and pops the registration screens off the activity stack.
 */
package cn.dordator.news.features.register;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ScrollView;

import cn.dordator.news.AppContext;
import cn.dordator.news.AppManager;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.profile.LoginActivity;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleButton;
import cn.dordator.news.widget.GJSubtitleEditor;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;

import java.util.Map;

public abstract class BaseRegisterActivity extends BaseActivity {

	protected GJSubtitleEditor usernameEditor;
	protected GJSubtitleEditor passwordEditor;

	@Override
	public void setActionBarContentView(int layoutResId) {
		super.setActionBarContentView(layoutResId);

		// 关闭滚动区域的边缘渐隐效果
		final ScrollView scrollView = (ScrollView) this.getContentView().getChildAt(0);
		scrollView.setVerticalFadingEdgeEnabled(false);

		// The handler is bound by method name, so renaming onHandleSubmitClicked breaks the click
		// without a compile error.
		aq.id(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");

		usernameEditor = (GJSubtitleEditor) aq.id(R.id.txt_username).getView();

		passwordEditor = (GJSubtitleEditor) aq.id(R.id.txt_password).getView();

		// 设置密码框control
		passwordEditor.setRightButtonIcon(R.drawable.ico_eye);
		passwordEditor.setRightButtonAlwaysShow(true);
		passwordEditor.setOnActionListener(passwordToggleListener);

		// Prefills the username from the launching intent's string extra, so a nickname passed in
		// is kept.
		String nickname = this.getStringExtraOrEmptyDefault();
		if (!TextUtils.isEmpty(nickname)) {
			usernameEditor.setText(nickname);
		}
	}

	public void onHandleSubmitClicked() {
		// Every parameter is prefixed with '&' and the first one is dropped by substring(1) when
		// sending, e.g. "nickname=a&password=b&email=..." becomes the body.
		StringBuilder data = new StringBuilder();
		String nickname = usernameEditor.getText().toString();
		// Emptiness is checked on the untrimmed text, while the value sent is trimmed.
		if (TextUtils.isEmpty(nickname)) {
			UIHelper.showToast(this, "请输入昵称");
			return;
		}
		data.append("&").append("nickname=").append(Uri.encode(nickname.trim()));

		String password = passwordEditor.getText().toString();
		if (TextUtils.isEmpty(password)) {
			UIHelper.showToast(this, "请输入密码");
			return;
		}
		data.append("&").append("password=").append(Uri.encode(password.trim()));

		// Subclass validation runs last and shows its own toast; its parameters are appended only
		// when getRegisterParams returns non-empty text.
		if (this.isInputValid()) {
			if (!TextUtils.isEmpty(this.getRegisterParams())) {
				data.append("&").append(this.getRegisterParams());
			}

			String url = StringUtils
					.concatShared("http://", "news-portal.example",
							"/news/LsAccount/ajax/tap/register");

			AQuery aq = Q.createQuery(this);
			aq.progress(UIHelper.createProgressDialog(this, "正在注册, 请稍后..."));
			aq.auth(new BasicHandle("", ""));
			Q.ajax(aq, url, data.substring(1),
					this, "onHandleRegisterCallback", null);
		}
	}

	/**
	 * The username is stored right after registration, but the password only after login succeeds
	 * (see onHandleLoginSuccess).
	 */
	public void onHandleRegisterCallback(String url, Result ret) {
		if (ret.getErrorCode() == 0) {
			UIHelper.showToast(this, "恭喜, 注册成功!");
			AppContext.setProperty("app.data.user_username",
					usernameEditor.getText().trim());

			AQuery aq = Q.createQuery(this);
			aq.progress(UIHelper.createProgressDialog(this, "正在登录, 请稍后..."));
			aq.auth(new BasicHandle(usernameEditor.getText().trim(),
					passwordEditor.getText().trim()));
			AppContext.login(aq, this);
		} else {
			UIHelper.showToast(this, ret.getErrorMessage());
		}
	}

	public void onHandleLoginSuccess(Map<?, ?> profile) {
		AppContext.setProperty("app.data.user_password", passwordEditor
				.getText().trim());
		Q.sendBroadcast(this, "login_success");

		// Finishes this register screen, then a RegisterListActivity if it is now on top, then a
		// LoginActivity if that is now on top, unwinding the login, choose-method and register
		// chain.
		AppManager.getInstance().finishTopActivity();

		Activity topActivity = AppManager.getInstance()
				.getTopActivity();
		// 如果topActivity是注册选项列表
		if (topActivity instanceof RegisterListActivity) {
			AppManager.getInstance().finishTopActivity();
		}

		// 如果topActivity是登录页面
		if (AppManager.getInstance().getTopActivity() instanceof LoginActivity) {
			AppManager.getInstance().finishTopActivity();
		}

	}

	public void onHandleLoginFailure(String error) {
		UIHelper.showToast(this, error);
	}

	/**
	 * 输入是否有效
	 */
	protected abstract boolean isInputValid();

	/**
	 * 获取注册所需的URL参数
	 */
	protected abstract String getRegisterParams();

	/**
	 * Reuses the right button's delete callback as a visibility toggle. 129 is 0x81, the value set
	 * in the else branch, so each press alternates between 0x81 with the eye icon and 0x91 with
	 * the glass icon.
	 */
	GJSubtitleButton.OnActionListener passwordToggleListener = new GJSubtitleButton.OnActionListener() {
		@Override
		public boolean onDeleteRequested(GJSubtitleButton view) {
			// 切换密码可见性
			if (passwordEditor.getEditText().getInputType() == 129) {
				passwordEditor.getEditText().setInputType(0x00000091);
				passwordEditor
						.setRightButtonIcon(R.drawable.ico_glass);
			} else {
				passwordEditor.getEditText().setInputType(0x00000081);
				passwordEditor.setRightButtonIcon(R.drawable.ico_eye);
			}
			return true;
		}

	};
}
