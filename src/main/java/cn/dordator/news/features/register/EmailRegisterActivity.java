/*
 * Email variant of registration: adds an email field, blocks submission with a toast unless the
 * trimmed email matches Format.FMT_STRING_EMAIL, and adds a URI-encoded email parameter to the
 * register body.
 */
package cn.dordator.news.features.register;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.widget.GJSubtitleEditor;

public class EmailRegisterActivity extends BaseRegisterActivity {
	private GJSubtitleEditor emailEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getGDActionBar().setCustomLayout(
				R.layout.v_actionbar_normal);
		this.setActionBarContentView(R.layout.activity_register_email);
		this.setTitle("邮箱注册");

		// Looked up after setActionBarContentView, because the view exists only once that layout
		// is inflated.
		emailEditor = (GJSubtitleEditor) aq.id(R.id.txt_email).getView();
	}

	@Override
	protected boolean isInputValid() {
		boolean valid = true;
		String email = this.getValidEmail();
		if (TextUtils.isEmpty(email)) {
			valid = false;
			UIHelper.showToast(this, "请输入正确的电子邮箱地址");
		}
		return valid;
	}

	/**
	 * Returns the trimmed email when it matches, otherwise an empty string, which both
	 * isInputValid and getRegisterParams treat as invalid.
	 */
	private String getValidEmail() {
		String email = emailEditor.getText().trim();
		if (!TextUtils.isEmpty(email)
				&& Format.FMT_STRING_EMAIL.matcher(email)
						.matches()) {
			return email;
		}
		return "";
	}

	@Override
	protected String getRegisterParams() {
		String email = this.getValidEmail();
		if (TextUtils.isEmpty(email)) {
			return "";
		}
		
		return "email=" + Uri.encode(email);
	}
}
