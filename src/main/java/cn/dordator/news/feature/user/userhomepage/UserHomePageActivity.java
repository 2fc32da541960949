/*
 * Shows another user's homepage. It reads the user id, name, avatar and device id from the
 * launching intent. A collapsing header shows the name and a round avatar over a blurred avatar or
 * a random skin, above three paged fragments (comments, tips, questions) that each get the same
 * user arguments. Scrolling the app bar fades the toolbar title in as the header name and avatar
 * fade out. The more button passes a login check and opens a complaint sheet, then a report menu
 * whose chosen index is posted to the report endpoint.
 */
package cn.dordator.news.feature.user.userhomepage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.user.support.UserHomepagePagerAdapter;
import cn.dordator.news.ui.base.design.LsBaseAppCompatActivity;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.utils.ImageUtils;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.widget.HackyViewPager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class UserHomePageActivity extends LsBaseAppCompatActivity implements AppBarLayout.OnOffsetChangedListener, ActionSheetDialog.OnSheetItemClickListener {
    /**
     * 访问的用户ID
     */
    public static final String EXTRA_USER_ID = "bundle_key_user_id";
    public static final String EXTRA_USER_NAME = "bundle_key_user_name";
    public static final String EXTRA_AVATAR = "bundle_key_avatar";
    public static final String EXTRA_ANONYMOUS = "bundle_key_anonymous";

    public static final String EXTRA_DEVICE_ID = "bundle_key_device_id";

    /**
     * A userId equal to this value marks a guest: fragments then get user id 0, and reports are
     * keyed by device id instead of user id.
     */
    public static final int GUEST_USER_ID = 302685;
    private int userId = 0;
    private String userName;
    private String avatar;
    private String deviceId;
    /**
     * Width and height given to the thumbnail URL builder for the header avatar; the background
     * thumbnail uses 80 by 80 instead.
     */
    private float[] imageSize = new float[]{50, 50};

    @BindView(id = R.id.rv_user_avatar)
    private RoundImageView mRivUserAvatar;
    @BindView(id = R.id.tv_user_name)
    private TextView mTvUserName;
    @BindView(id = R.id.app_bar)
    private AppBarLayout mAppBarLayout;
    @BindView(id = R.id.tabs)
    private TabLayout mTabLayout;
    @BindView(id = R.id.hvp_fragment)
    private HackyViewPager mHvpFragment;
    @BindView(id = R.id.toolbar)
    private Toolbar mToolbar;
    @BindView(id = R.id.toolbar_layout)
    private CollapsingToolbarLayout mToolBarLayout;
    @BindView(click = true, id = R.id.iv_back)
    private ImageView mIvBack;
    @BindView(click = true, id = R.id.tv_back)
    private TextView mTvBack;
    @BindView(id = R.id.tv_title)
    private TextView mTvTitle;
    @BindView(id = R.id.iv_background)
    private ImageView mIvBackground;
    @BindView(click = true, id = R.id.iv_more)
    private ImageView mIvMore;
    @BindView(click = true, id = R.id.ll_more)
    private LinearLayout mLlMore;

    private UserHomepagePagerAdapter pagerAdapter;
    /**
     * Set once in initData and read by buildFragmentArgs and reportUser.
     */
    private boolean isGuest;

    private int[] skinImages = {
            R.mipmap.skin1, R.mipmap.skin2,
            R.mipmap.skin3, R.mipmap.skin4, R.mipmap.skin5,};

    @Override
    public void initData() {
        super.initData();
        // Missing extras leave userId at 0 and the string fields null.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        avatar = getIntent().getStringExtra(EXTRA_AVATAR);
        // The anonymous flag defaults to true, so the page stays open only when the caller passes
        // false explicitly; finish() does not return, so the remaining extras are still read.
        if (getIntent().getBooleanExtra(EXTRA_ANONYMOUS, true)) {
            finish();
        }
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        isGuest = userId == GUEST_USER_ID;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_home_page;

    }

    @Override
    public void initWidget() {
        super.initWidget();
        setSupportActionBar(mToolbar);
        mToolBarLayout.setTitle(getTitle());
        mTabLayout.addTab(mTabLayout.newTab().setText("评论"));
        mTabLayout.addTab(mTabLayout.newTab().setText("爆料"));
        mTabLayout.addTab(mTabLayout.newTab().setText("提问"));
        mTvTitle.setText(userName);
        //用户数据
        initFragments();
        //设置Tab
        mTabLayout.setupWithViewPager(mHvpFragment);
        mTvUserName.setText(userName);
        ImageLoaderUtil.displayImage(URLs.getThumbUrl(avatar, imageSize, 90.0F, 2), mRivUserAvatar);
        //没有头像时随机显示一个皮肤
        if (StringUtils.isEmpty(avatar) || "http://bbs.portal.example/uc_server/avatar.php?uid=302685&size=small&use_web=1&ver=".equalsIgnoreCase(avatar) || "http://bbs.portal.example/uc_server/avatar.php?uid=302685&size=middle&use_web=1&ver=".equalsIgnoreCase(avatar)) {
            setRandomBackground();
        } else {
            ImageLoaderUtil.displayWithListener(URLs.getThumbUrl(avatar, new float[]{80, 80}, 90.0F, 2), mIvBackground, 0, 0, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // A failed load falls back to a random skin, so a broken avatar URL looks the
                    // same as no avatar.
                    setRandomBackground();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The blur is posted on the view with a 300 ms delay after the bitmap arrives,
                    // rather than run inside this callback.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ImageUtils.blurView(mIvBackground, UserHomePageActivity.this);
                        }
                    }, 300);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
        // On the viewer's own homepage the more icon is hidden and its container disabled, so the
        // complaint flow cannot be opened against oneself.
        mIvMore.setVisibility(userId == UserManager.getUserId() ? View.INVISIBLE : View.VISIBLE);
        mLlMore.setEnabled(userId != UserManager.getUserId());
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset runs from 0 when expanded down to minus the total scroll range when
        // collapsed, so the ratio goes from 0 to 1. With a range of 300 and an offset of -150, the
        // title is at alpha 0.5 and the avatar and name at 1 - 0.5 = 0.5.
        mTvTitle.setAlpha(Math.abs(offset * 1.0f) / mAppBarLayout.getTotalScrollRange());
        mRivUserAvatar.setAlpha(1 - Math.abs(offset * 1.0f) / mAppBarLayout.getTotalScrollRange());
        mTvUserName.setAlpha(1 - Math.abs(offset * 1.0f) / mAppBarLayout.getTotalScrollRange());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the fades are driven only while the activity is
        // resumed.
        mAppBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAppBarLayout.removeOnOffsetChangedListener(this);
    }

    /**
     * 随机设置背景的皮肤
     */

    private void setRandomBackground() {
        // nextInt(5) yields 0 to 4, one index per entry in skinImages; the bound must change if
        // skins are added or removed.
        int rand = new Random().nextInt(5);
        mIvBackground.setImageDrawable(AppContext.getInstance().getResources().getDrawable(skinImages[rand]));
    }

    /**
     * 用户主页三个Fragment
     */
    private void initFragments() {
        // The fragment order must match the title list below and the three tabs added in
        // initWidget.
        ArrayList<Fragment> fragments = new ArrayList<>();
        Fragment fragment = new HompageCommentFragment();
        fragment.setArguments(buildFragmentArgs());
        fragments.add(fragment);

        fragment = new HomepageTrailFragment();
        fragment.setArguments(buildFragmentArgs());
        fragments.add(fragment);

        fragment = new HomepageLifeFragment();
        fragment.setArguments(buildFragmentArgs());
        fragments.add(fragment);

        // The first call creates the adapter with the three tab titles and attaches it to the
        // pager; a later call only swaps in the new fragment list.
        if (pagerAdapter == null) {
            pagerAdapter = new UserHomepagePagerAdapter(getSupportFragmentManager(), fragments, new ArrayList<String>() {
                {
                    add("评论");
                    add("爆料");
                    add("提问");
                }
            });
            mHvpFragment.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.setFragments(fragments);
        }
    }

    /**
     * Each fragment gets its own new Bundle. Guests are passed user id 0, and the device id is
     * passed for every user.
     */
    public Bundle buildFragmentArgs() {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_USER_ID, isGuest ? 0 : userId);
        bundle.putCharSequence(EXTRA_DEVICE_ID, deviceId);
        return bundle;
    }

    @Override
    public void widgetClick(View v) {
        int id = v.getId();
        // The back icon and the back text both close the page.
        if (id == mIvBack.getId() || id == mTvBack.getId()) {
            finish();
        } else if (id == mLlMore.getId()) {
            // The complaint sheet opens only after LoginUtils reports a successful login.
            LoginUtils.checkLogin(UserHomePageActivity.this, new JumpLoginResultListener() {
                @Override
                public void onLoginSuccess() {
                    showComplaintDialog();
                }
            });
        }
        // The base class still receives every click after the handling above.
        super.widgetClick(v);
    }

    @Override
    public void onClick(int which) {
        // Only which == 1 is handled, opening the report menu; any other index from the complaint
        // sheet does nothing.
        switch (which) {
            case 1:
                showReportDialog();
                break;
        }
    }

    /**
     * 显示举报菜单
     */
    private void showReportDialog() {
        ActionSheetDialog builder = new ActionSheetDialog(this).builder();
        builder.setCancelable(true).setCanceledOnTouchOutside(true);
        String[] complaints = {"低俗色情", "垃圾广告", "诈骗谣言", "侵权（冒名、诋毁、抄袭）"};
        // Each reason becomes one sheet item, and the index the sheet hands back is forwarded as
        // the report id. The order of this array therefore decides which id the server receives.
        for (String complaint : complaints) {
            builder.setItemColor(ActionSheetDialog.SheetItemColor.Black).addSheetItem(complaint, ActionSheetDialog.SheetItemColor.Black,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            reportUser(which);
                        }
                    });
        }
        builder.show();
    }

    private void reportUser(int which) {
        Map<String, Object> param = new HashMap<>();
        param.put("reportid", which);
        // Guests are reported by device id and everyone else by user id; the two keys are never
        // sent together.
        if (isGuest) {
            param.put("deviceid", deviceId);
        } else {
            param.put("id", userId);
        }
        requestDataAlt("user/report", param, true, new HttpCallBack() {
            @Override
            public void onPreStart() {
                // Shows the loading dialog, which onFinish dismisses.
                showLoadingDialog();
                super.onPreStart();
            }

            @Override
            public void onSuccess(String t) {
                try {
                    CommonHttpPostResponse httpPostResponse = Parser.parseResponse(t);
                    // Code 0 means success; any other code shows the response data as the message.
                    if (httpPostResponse.getCode() == 0) {
                        showToast("举报成功");
                    } else {
                        showToast(httpPostResponse.getData().toString());
                    }
                } catch (JSONException e) {
                    // Reached when the response body cannot be parsed as JSON.
                    showToast("举报失败，请稍候重试");
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                showToast("举报失败，请稍候重试");
                super.onFailure(errorNo, strMsg);
            }

            @Override
            public void onFinish() {
                // Closes the loading dialog that onPreStart opened, after either success or
                // failure.
                dismissWaitDialog();
                super.onFinish();
            }
        });
    }

    /**
     * 显示投诉对话框
     */
    private void showComplaintDialog() {
        // Offers a single item and passes this activity as its listener, so a tap lands in
        // onClick(int).
        new ActionSheetDialog(this).builder().setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("投诉", ActionSheetDialog.SheetItemColor.Black, this)
                .setItemColor(ActionSheetDialog.SheetItemColor.Black)
                .show();
    }
}
