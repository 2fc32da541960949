/*
 * Runs the screen shown after a third-party sign-in, where the user either binds it to an existing
 * account or registers a new one. initArguments reads the activity intent's "JSON" extra into
 * loginData, and for type 2, 3 or 7 it takes the avatar, nickname and openid from it. initWidget
 * needs loginData to be set by then: it shows the avatar and name, then puts a login form and a
 * register form into one container, both hidden. A choice button shows one form, and back returns
 * to the choice buttons. Binding success sets the activity result and finishes the activity.
 */
package cn.dordator.news.feature.user.ThreeLogin;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.feature.user.ThreeLogin.fragment.ThreeLoginContentFragment;
import cn.dordator.news.feature.user.ThreeLogin.fragment.ThreeRegisterContentFragment;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.ui.base.LsBaseFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class ThreeLoginFragment extends LsBaseFragment {
    @BindView(id = R.id.three_but_box)
    LinearLayout threeButBox;
    @BindView(id = R.id.three_fragment_box)
    LinearLayout threeFragmentBox;
    @BindView(id = R.id.three_iv_user)
    ImageView threeIvUser;
    @BindView(id = R.id.three_tv_user, click = true)
    TextView threeTvUser;
    private String avatarUrl;//头像url
    private String nickName;//昵称
    private String openId;//第三方用户id

    private FragmentManager fragmentManager;
    private ThreeLoginContentFragment loginContentFragment;//登录fragment
    private ThreeRegisterContentFragment registerContentFragment;//注册fragment
    public static final int RESULT_LOGIN_SUCCESS = 10001;//注册、登录成功回传码
    //第三方返回信息
    private JSONObject loginData;
    /**
     * Holds the payload's "type" value; optString gives "" when the key is missing, so no branch
     * in initArguments matches.
     */
    private String loginType;
    @BindView(id = R.id.threelogin_btn_olduser, click = true)
    TextView threeloginBtnOlduser;
    @BindView(id = R.id.threelogin_btn_newuser, click = true)
    TextView threeloginBtnNewuser;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_three_login;
    }


    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        // Filled by initArguments; null when the payload type is not 2, 3 or 7.
        ImageLoaderUtil.displayUrl(avatarUrl, threeIvUser);
        threeTvUser.setText(nickName);
        getTitleBuilder().setTitle("示例新闻-示例门户");
        getTitleBuilder().getRootView().setBackgroundResource(R.color.main_title_bar);
        getTitleBuilder().setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        // Uses the child fragment manager so that both forms live inside this fragment's container
        // and go away with it.
        fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        loginContentFragment = new ThreeLoginContentFragment();
        loginContentFragment.parseUserInfo(loginData.toString());
        loginContentFragment.setLoginFragment(this);
        registerContentFragment = new ThreeRegisterContentFragment();
        registerContentFragment.parseUserInfo(loginData.toString());
        registerContentFragment.setLoginFragment(this);
        // Both forms share three_fragment_box and both start hidden, so only the choice buttons
        // show at first. Switching hides one form and shows the other rather than replacing it, so
        // each form keeps what was typed into it.
        fragmentTransaction.add(R.id.three_fragment_box, loginContentFragment);
        fragmentTransaction.add(R.id.three_fragment_box, registerContentFragment);
        fragmentTransaction.hide(registerContentFragment);
        fragmentTransaction.hide(loginContentFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        // A click on either choice button hides the choice buttons; the switch then shows its form.
        if (v.getId() == R.id.threelogin_btn_olduser || v.getId() == R.id.threelogin_btn_newuser) {
            threeButBox.setVisibility(View.GONE);
        }
        switch (v.getId()) {
            case R.id.threelogin_btn_olduser:
                // Hide and show run as two separate transactions, with the other form hidden
                // before the chosen one is shown.
                fragmentManager.beginTransaction().hide(registerContentFragment).commit();
                fragmentManager.beginTransaction().show(loginContentFragment).commit();
                break;
            case R.id.threelogin_btn_newuser:
                fragmentManager.beginTransaction().hide(loginContentFragment).commit();
                fragmentManager.beginTransaction().show(registerContentFragment).commit();
                break;
        }
    }

    /**
     * Puts the screen back to its starting state: both forms hidden and the choice buttons visible
     * again.
     */
    public void showButtonBox() {
        fragmentManager.beginTransaction().hide(registerContentFragment).commit();
        fragmentManager.beginTransaction().hide(loginContentFragment).commit();
        threeButBox.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initArguments() {
        super.initArguments();
        Intent intent = getActivityIntent();
        try {
            loginData = new JSONObject(intent.getStringExtra("JSON"));
            loginType = loginData.optString("type");
            // The three accepted types read the same keys. Any other type leaves avatarUrl,
            // nickName and openId null.
            if ("2".equals(loginType)) {
                avatarUrl = loginData.optString("avatar");
                nickName = loginData.optString("nickname");
                openId = loginData.optString("openid");
            } else if ("3".equals(loginType)) {
                avatarUrl = loginData.optString("avatar");
                nickName = loginData.optString("nickname");
                openId = loginData.optString("openid");
            } else if ("7".equals(loginType)) {
                avatarUrl = loginData.optString("avatar");
                nickName = loginData.optString("nickname");
                openId = loginData.optString("openid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isTitleVisible() {
        return true;
    }

    /**
     * 绑定成功
     */
    public void onBindSuccess() {
        showToast("绑定成功");
        // Reports UserCenterFragment.loginResultCode to the caller, not RESULT_LOGIN_SUCCESS,
        // which is only the code this fragment expects from its own children.
        activity.setResult(UserCenterFragment.loginResultCode);
        activity.finish();
    }

    /**
     * 回传值监听
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any returning activity that reports RESULT_LOGIN_SUCCESS
        // counts as a completed bind.
        if (resultCode == RESULT_LOGIN_SUCCESS) {
            onBindSuccess();
        }
    }

    @Override
    public boolean handleBackPress() {
        // A GONE button box means a form is on screen, so back returns to the choice instead of
        // leaving. It returns true in both branches, so the back press is always consumed here.
        if (threeButBox.getVisibility() == View.GONE) {
            showButtonBox();
            hideSoftInput();
        } else {
            hideSoftInput();
            activity.finish();
        }
        return true;
    }
}
