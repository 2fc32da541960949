/*
 * Notice step before account cancellation. It shows the server's cancellation notice in a web view
 * and requires the agreement checkbox. It then opens the cancellation form for a result. When the
 * form reports a cancelled account, it passes that result on to its own caller and closes.
 */
package cn.dordator.news.feature.user;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.URLs;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.LsWebView;
import cn.dordator.news.widget.SimpleBackPage;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.ui.BindView;

public class CancelAccountServiceFragment extends LsBaseFragment {

    @BindView(id = R.id.webView)
    private LsWebView mLsWeb;
    @BindView(id = R.id.cb_favorites)
    private CheckBox mCbFavorite;
    @BindView(click = true, id = R.id.fb_submit)
    private FancyButton mFbSubmit;
    @BindView(click = true, id = R.id.tv_ensure)
    private TextView mTvEnsure;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cancel_account_service;
    }

    @Override
    protected void initWidget(View viewContent) {
        super.initWidget(viewContent);
        // The listener only fires on changes, so the submit button keeps its layout-defined state
        // until the box is first toggled.
        mCbFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mFbSubmit.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
                    mFbSubmit.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
                    mFbSubmit.setClickable(false);
                } else {
                    mFbSubmit.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
                    mFbSubmit.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_bg));
                    mFbSubmit.setClickable(true);
                }
            }
        });
        loadNoticeWeb();
    }

    private void loadNoticeWeb() {
        String url = URLs.buildApiUrl("service/logoutnotice");
        mLsWeb.loadUrl(url);
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        int id = v.getId();
        if (id == mFbSubmit.getId()) {
            // The checkbox is checked again, so a click on the button does nothing unless the user
            // has agreed.
            if (mCbFavorite.isChecked()) {
                openCancelPage();
            }
        } else if (id == mTvEnsure.getId()) {
            // Tapping the ensure text toggles the box, which fires the listener above.
            mCbFavorite.setChecked(!mCbFavorite.isChecked());
        }
    }

    private void openCancelPage() {
        // Uses the same request code that onActivityResult checks below.
        LsSimpleBackActivity.startFragmentForResult(this, null, SimpleBackPage.CANCEL_ACCOUNT, UserCenterFragment.REQUEST_CODE_CANCEL_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled-account result for this request code closes the page. Any other result,
        // such as backing out of the form, keeps the user here.
        if (requestCode == UserCenterFragment.REQUEST_CODE_CANCEL_ACCOUNT && resultCode == UserCenterFragment.RESULT_CODE_ACCOUNT_CANCELLED) {
            // The same result code is forwarded so the caller of this page sees the cancellation
            // too.
            activity.setResult(UserCenterFragment.RESULT_CODE_ACCOUNT_CANCELLED);
            goBack();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
