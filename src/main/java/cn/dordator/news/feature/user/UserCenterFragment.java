/*
 * Runs the user center screen, showing a header for the signed-in user or a guest, counters for
 * coins, medals, messages, related items, publications and favorites, and a menu that opens other
 * pages, toggles night mode or starts the feedback screen. Each onResume runs initViews, which
 * fills the header from UserManager and sends a GET to my/home. Its success callback hands the
 * body to the inherited loadData, and the parseResponse and onDataLoaded overrides are the hooks
 * that build a UserHome into userHome and bind it to the views. The medal and related badges
 * compare server counts with baselines kept in CacheUtils. Those baselines are reset when the user
 * opens the matching page or a refresh_RelatedCount event arrives. EventBus registration follows
 * onPageStart and onPageStop, so the subscriber runs only between them.
 */
package cn.dordator.news.feature.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.user.UserHome;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.ui.base.LsBaseSimpleDispayFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.CacheUtils;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.BadgeView;
import cn.dordator.news.widget.SimpleBackPage;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.ui.I_KJActivity;
import org.kymjs.kjframe.ui.KJActivityStack;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;
import org.kymjs.kjframe.widget.RoundImageView;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class UserCenterFragment extends LsBaseSimpleDispayFragment {
    /**
     * Static one-shot flag read by updateRelatedCount. When it is true, the next bind takes the
     * server related count as the new baseline, clears the stored delta, hides the badge and
     * resets the flag to false. Because it is static, it is shared by every instance and can be
     * set before this page loads.
     */
    public static boolean refreshRelatedCount = false;
    @BindView(id = R.id.ll_top, click = true)
    private LinearLayout mLlTop;
    @BindView(id = R.id.ll_bottom)
    private ViewGroup mLlBottom;
    @BindView(id = R.id.ll_second_view_group)
    private ViewGroup mLLSecondViewGroup;

    @BindView(click = true, id = R.id.rv_user_avatar)
    RoundImageView rvUserAvatar;
    /**
     * Placeholder avatar shown to guests and hidden once signed in. The round avatar above
     * receives the loaded image, and both are clickable header targets in widgetClick.
     */
    @BindView(click = true, id = R.id.rv_user_avatar_white)
    ImageView rvUserAvatarWhite;
    @BindView(click = true, id = R.id.tv_user_name)
    TextView tvUserAvatar;
    @BindView(id = R.id.tv_click_login)
    TextView tvClickLogin;
    @BindView(id = R.id.bc_medals_count)
    private BadgeView mBcMedalsCount;
    @BindView(id = R.id.bc_msg_count)
    private BadgeView mBvMsgCount;
    @BindView(click = true, id = R.id.ll_msg)
    private LinearLayout mLlMsg;
    @BindView(click = true, id = R.id.ll_medals)
    private LinearLayout mLlMedals;
    @BindView(click = true, id = R.id.ll_coin)
    private LinearLayout mLlCoin;
    @BindView(id = R.id.tv_msg)
    private TextView mTvMsg;
    @BindView(id = R.id.tv_msg_tip)
    private TextView mTvMsgTip;
    @BindView(id = R.id.tv_medals)
    private TextView mTvMedals;
    @BindView(id = R.id.tv_medals_tip)
    private TextView mTvMedalsTip;
    @BindView(id = R.id.tv_coins)
    private TextView mTvCoins;
    @BindView(id = R.id.tv_coin_unlogin_tip)
    private TextView mTvCoinsUnloginTip;
    @BindView(id = R.id.iv_gender)
    private ImageView mIvGender;

    @BindView(click = true, id = R.id.ll_coin_unlogin)
    private LinearLayout mLlCoinUnLogin;
    @BindView(click = true, id = R.id.ll_shop)
    private LinearLayout mLlShop;
    @BindView(id = R.id.iv_shop_center)
    private ImageView mIvShopCenter;
    @BindView(id = R.id.tv_coins_tip)
    private TextView mTvCoinsTip;

    @BindView(click = true, id = R.id.ll_related)
    private LinearLayout mLlRelated;
    @BindView(id = R.id.iv_about_me)
    private ImageView mIvAboutMe;
    @BindView(id = R.id.tv_related)
    private TextView mTvRelated;
    /**
     * The related badge is a plain TextView controlled through its visibility and left margin. The
     * medal and message badges are BadgeViews hidden with hide().
     */
    @BindView(id = R.id.bc_related_count)
    private TextView mTvRelatedCount;

    @BindView(click = true, id = R.id.ll_mypublish)
    private LinearLayout mLlMypubish;
    @BindView(id = R.id.iv_publish)
    private ImageView mIvPulish;
    @BindView(id = R.id.tv_mypublish)
    private TextView mTvMyPublish;

    @BindView(click = true, id = R.id.ll_favorite)
    private LinearLayout mLlFavorite;
    @BindView(id = R.id.iv_my_favorite)
    private ImageView mIvMyFavorite;
    @BindView(id = R.id.tv_favorite)
    private TextView mTvFavorite;

    @BindView(click = true, id = R.id.ll_news_search)
    private LinearLayout mLlNewsSearch;
    @BindView(id = R.id.iv_news_search)
    private ImageView mIvNewsSearch;
    @BindView(id = R.id.tv_news_search)
    private TextView mTvNewsSearch;

    @BindView(click = true, id = R.id.ll_night_mode)
    private LinearLayout mllNightMode;
    @BindView(id = R.id.iv_night_mode)
    private ImageView mIvNightMode;
    @BindView(id = R.id.tv_night_mode)
    private TextView mTvNightMode;

    @BindView(click = true, id = R.id.ll_feedback)
    private LinearLayout mLlFeedback;
    @BindView(id = R.id.iv_feedback)
    private ImageView mIvFeedBack;
    @BindView(id = R.id.tv_feedback)
    private TextView mTvFeedBack;

    @BindView(click = true, id = R.id.ll_app_recommend)
    private LinearLayout mLlAppRecommend;
    @BindView(id = R.id.iv_app)
    private ImageView mIvApp;
    @BindView(id = R.id.tv_app)
    private TextView mTvApp;

    @BindView(id = R.id.divider_1)
    private View mDivider1;
    @BindView(id = R.id.divider_2)
    private View mDivider2;
    @BindView(id = R.id.divider_3)
    private View mDivider3;
    @BindView(id = R.id.divider_4)
    private View mDivider4;

    @BindView(id = R.id.divider_5)
    private View mDivider5;
    @BindView(id = R.id.divider_6)
    private View mDivider6;
    @BindView(id = R.id.divider_7)
    private View mDivider7;
    @BindView(id = R.id.ll_bottom_sub)
    private ViewGroup mLlBottomSub;

    @BindView(id = R.id.tv_shop_center_tip)
    private TextView tvShopCenterTip;
    @BindView(id = R.id.tv_releted_tip)
    private TextView tvReletedTip;
    @BindView(id = R.id.tv_publish_tip)
    private TextView tvPublishTip;
    @BindView(id = R.id.tv_my_favorite_tip)
    private TextView tvMyFavoriteTip;

    /**
     * Request code used for both the login page and the settings page when they are started for
     * result from widgetClick. loginResultCode is the result value compared with it in
     * onActivityResult.
     */
    public static int loginRequestCode = 1001;
    public static int loginResultCode = 1002;
    /**
     * 注销账号页面的请求码，以及注销成功时该页面返回的结果码
     */
    public static int REQUEST_CODE_CANCEL_ACCOUNT = 1003;
    public static int RESULT_CODE_ACCOUNT_CANCELLED = 1004;

    /**
     * The last UserHome passed to onDataLoaded. It stays null until a my/home load succeeds, so
     * until then the click handlers fall back to the on-screen counter text or open settings
     * without user data.
     */
    private UserHome userHome;

    /**
     * The night mode icon is chosen here and again after each toggle in applyNightModeTheme, so it
     * matches the active mode the first time the page is shown.
     */
    @Override protected void initWidget(View view) {
        // 设置夜间模式图标
        updateNightModeIcon();
        super.initWidget(view);
    }

    /**
     * Subscribes this fragment to EventBus while the page is started. onPageStop unregisters it,
     * so refreshView receives refresh_RelatedCount events only in that window.
     */
    @Override public void onPageStart() {
        super.onPageStart();
        EventBus.getDefault().register(this);
    }

    @Override public void onPageStop() {
        EventBus.getDefault().unregister(this);
        super.onPageStop();
    }

    /**
     * Handles every registered click by comparing the view id with each bound clickable view, and
     * with the title bar's right icon registered in applyActionBarTheme. Branches guarded by
     * isLoggedIn and LoginUtils.isLoginRequired send guests to login only when login is required.
     * Otherwise the target page opens for guests too.
     */
    @Override protected void widgetClick(View v) {
        int id = v.getId();

        // A tap anywhere in the header (the row, either avatar or the name) opens profile editing
        // for a signed-in user. For a guest it opens the login page for result under
        // loginRequestCode.
        if (id == mLlTop.getId() || id == rvUserAvatar.getId()
                || id == rvUserAvatarWhite.getId()
                || id == tvUserAvatar.getId()) {
            // 如果用户登陆
            if (UserManager.isLoggedIn()) {
                // 跳转到用户信息界面
                LsSimpleBackActivity.startActivity(activity, null,
                        SimpleBackPage.USER_INFO_EDIT);
            } else {
                // 否则跳到登陆界面
                LsSimpleBackActivity.startFragmentForResult(this, null,
                        SimpleBackPage.USER_LOGIN, loginRequestCode);
            }
        } else if (id == mLlMypubish.getId()) {
            if (!UserManager.isLoggedIn() && LoginUtils.isLoginRequired()) {
                // 跳到登陆界面
                cancelParser();
            } else {
                // 跳转到我的发布
                LsSimpleBackActivity.startActivity(activity, null,
                        SimpleBackPage.USER_MY_PUBLISH);
            }
        } else if (id == getTitleBuilder().getRightIconId()) {
            // 如果userHome==null;原因为用户未登录状态
            if (userHome == null) {
                // userHome is null until the first my/home response is bound, so here settings
                // opens with no arguments. Once data is loaded, settings receives the nickname and
                // the editor flag in a map.
                LsSimpleBackActivity.startFragmentForResult(this, null,
                        SimpleBackPage.SOFT_SET_CENTER, loginRequestCode);
                return;
            }
            Map<String, Object> mapUser = new HashMap<>();
            mapUser.put("user_name", userHome.getNickname());
            mapUser.put("is_editor", userHome.isEditor());
            LsSimpleBackActivity.startFragmentForResult(this, mapUser,
                    SimpleBackPage.SOFT_SET_CENTER, loginRequestCode);
        } else if (id == mLlMedals.getId()) {
            if (!UserManager.isLoggedIn() && LoginUtils.isLoginRequired()) {
                // 跳到登陆界面
                cancelParser();
            } else {
                // 跳转到我的勋章页面
                CacheUtils.setMedalDeltaCount(0);
                // Opening medals clears the stored delta and hides the badge, then makes the
                // current count the cached baseline so the next bind computes a zero delta.
                // Example: the badge showed +3 with a server count of 8, so the baseline becomes 8
                // and a later load returning 8 shows no badge. Without loaded stats, the count is
                // parsed from the medals text view.
                mBcMedalsCount.hide();
                CacheUtils.setMedalCount(userHome != null && userHome.getStat() != null
                        ? userHome.getStat().getMedals() : StringUtils.toInt((Object) mTvMedals.getText()));
                LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.MY_MEDAL);
            }
        } else if (id == mLlNewsSearch.getId()) {
            LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.READ_OFFLINE);
        } else if (id == mLlShop.getId()) {
            // After checkLogin reports success, the shop opens the points URL from UserHome. If
            // UserHome.isJifenOff returns true, it opens the in-app GIFT page instead.
            LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                @Override public void onLoginSuccess() {
                    if (!UserHome.isJifenOff()) {
                        LinkUtils.openLink(activity, UserHome.getJifenUrl());
                    } else {
                        LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.GIFT);
                    }
                }
            });

        } else if (id == mLlCoin.getId() || id == mLlCoinUnLogin.getId()) {
            // Both the signed-in coin row and the guest coin row lead to the coin record page,
            // behind the same login check.
            LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                @Override public void onLoginSuccess() {
                    LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.COIN_RECORD);
                }
            });
        } else if (id == mLlMsg.getId()) {
            LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.SYS_MSG);
        } else if (id == mLlRelated.getId()) {
            if (!UserManager.isLoggedIn() && LoginUtils.isLoginRequired()) {
                // 跳到登陆界面
                cancelParser();
            } else {
                // 跳转到我的相关
                mTvRelatedCount.setVisibility(View.GONE);
                // Same baseline reset as for medals: the loaded related count becomes the cached
                // count, so the badge restarts from what was shown.
                CacheUtils.setRelatedCount(userHome != null && userHome.getStat() != null
                        ? userHome.getStat().getRelated() : StringUtils.toInt((Object) mTvRelated.getText()));
                LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.MY_RELATIVES);
            }
        } else if (id == mllNightMode.getId()) {
            // 夜间模式
            recreateActivities();
            // recreateActivities toggles the mode and recreates the other activities first.
            // applyNightModeTheme then repaints this fragment's own views from resources.
            // Activities of type LsSimpleBackActivity are skipped by the recreate loop, so if this
            // fragment is hosted in one, its views change only through these calls.
            applyNightModeTheme();
        } else if (id == mLlFavorite.getId()) {
            LsSimpleBackActivity.startActivity(activity, null,
                    SimpleBackPage.MY_FAVORTIES);
        } else if (id == mLlFeedback.getId()) {
            // Feedback opens only when SystemTool reports a network connection. Otherwise a toast
            // is shown and nothing is started.
            if (SystemTool.checkNet(activity)) {
                // 启动阿里百川反馈
                HashMap<String, String> customUIConfigMap = new HashMap<String, String>();
                customUIConfigMap.put("enableAudio", "0");
                customUIConfigMap.put("themeColor", "#ef4343");
                // Signed-in users pass their CDN avatar URL, name and phone as extra info. Guests
                // pass only the name currently shown in the header. If building the JSON throws,
                // setAppExtInfo is skipped for this tap, but the UI settings are still applied and
                // the feedback screen still opens.
                try {
                    if (UserManager.isLoggedIn()) {
                        customUIConfigMap.put("avatar",
                                URLs.toCdnUrl(UserManager.getAvatarUrl()));

                        JSONObject obj = new JSONObject();
                        obj.put("user_name", UserManager.getUserName());
                        obj.put("phone", UserManager.getMobile());

                        FeedbackAPI.setAppExtInfo(obj);// 已登录
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("user_name", tvUserAvatar.getText());
                        FeedbackAPI.setAppExtInfo(obj);
                    }
                } catch (JSONException e) {
                }
                customUIConfigMap.put("toAvatar", "http://portal.example/images/app/newslogo.png");
                FeedbackAPI.setUICustomInfo(customUIConfigMap);
                FeedbackAPI.openFeedbackActivity(activity);
            } else {
                showToast("当前无可用网络");
            }

        } else if (id == mLlAppRecommend.getId()) {
            // Opens the app recommendation page at the API URL built for news/wanjiaapp with an
            // empty parameter array.
            openLink(URLs.buildApiUrl("news/wanjiaapp", new String[0]));
        }

    }

    /**
     * 跳转到登陆界面
     */
    private void cancelParser() {
        // Starts login with a listener whose onLoginSuccess does nothing, passing false as the
        // last argument. When the user comes back, onResume reruns initViews, which refreshes the
        // header and counters.
        LoginUtils.jumpToLogin(activity, new JumpLoginResultListener() {
            @Override public void onLoginSuccess() {

            }
        }, false);
    }

    /**
     * The badges start hidden and appear only when bindHomeData or the count helpers find new
     * items. The title bar is themed here so the settings icon's clicks reach widgetClick.
     */
    @Override protected void initSubViews(View view) {
        applyActionBarTheme();
        mBvMsgCount.hide();
        mBcMedalsCount.hide();
        mTvRelatedCount.setVisibility(View.GONE);
    }

    /**
     * Paints the title bar with colors read through AppContext's resources and registers this
     * fragment as the right icon's listener, which widgetClick matches through getRightIconId.
     * applyNightModeTheme calls it again after a toggle.
     */
    private void applyActionBarTheme() {
        getTitleBuilder().getTitleBarView().setBackgroundColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.color_1));
        getTitleBuilder().setRightIcon(R.mipmap.icon_set).setRightClickListener(this);
        getTitleBuilder()
                .setLeftIcon(R.mipmap.action_bar_back);
        getTitleBuilder().getTitleView().setTextColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.white));
        getTitleBuilder().getRightTextView().setTextColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.white));

    }

    /**
     * The API 11 guard matches the level where Activity.recreate exists; below it, no toggle and
     * no recreate happen. The helper's toggle runs only when the host is an LsBaseActivity. The
     * loop variable shadows the activity field, and each stack entry is cast to Activity, so every
     * I_KJActivity in the stack must be an Activity.
     */
    private void recreateActivities() {
        if (Build.VERSION.SDK_INT >= 11) {
            if (activity instanceof LsBaseActivity){
                ((LsBaseActivity) activity).getNightModeHelper().toggle();
            }
            //夜间模式会执行recreate方法。自身 在后台可以接受到广播 
            // 这样处理会造成2次recreate方法调用，因此需要过滤字自身处理
            for (I_KJActivity activity : KJActivityStack.create().getActivities()) {
                if (!(activity instanceof LsSimpleBackActivity) ) {
                    ((Activity) activity).recreate();
                }
            }
        }
    }

    /**
     * Shows the icon for the mode a tap switches to: the night icon while the day theme is active,
     * and the day icon while night mode is on.
     */
    private void updateNightModeIcon() {
        if (!Utils.isNightMode(activity)) {
            mIvNightMode.setBackgroundResource(R.mipmap.icon_night_mode);
        } else {
            mIvNightMode.setBackgroundResource(R.mipmap.icon_day_mode);
        }
    }

    /**
     * Reapplies every themed color, drawable and filter on this fragment's views, plus the mode
     * label. The three helpers at the end cover the dividers, the menu items and the bottom block.
     * A view added to the layout with a themed look must also be repainted here, or it keeps the
     * previous mode's look until the page is rebuilt.
     */
    private void applyNightModeTheme() {
        applyActionBarTheme();
        updateNightModeIcon();

        // top
        mLlTop.setBackgroundColor(AppContext.getInstance().getResources()
                .getColor(R.color.color_1));
        // 头像
        rvUserAvatar.setColorFilter(new PorterDuffColorFilter(
                AppContext.getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        // MULTIPLY combines each pixel with the imageview_color_filter color, so both avatar
        // images are tinted while keeping their shapes.
        rvUserAvatarWhite
                .setColorFilter(new PorterDuffColorFilter(AppContext
                        .getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        tvClickLogin.setTextColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.btn_click_bg));
        tvUserAvatar.setTextColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.white));
        // 第二层布局
        mLLSecondViewGroup.setBackgroundDrawable(AppContext
                .getInstance().getResources()
                .getDrawable(R.drawable.edt_bottom_line));
        mTvCoins.setTextColor(AppContext.getInstance().getResources()
                .getColor(R.color.color_1));
        mTvMedals.setTextColor(AppContext.getInstance().getResources()
                .getColor(R.color.color_1));
        mTvMsg.setTextColor(AppContext.getInstance().getResources()
                .getColor(R.color.color_1));

        mTvCoinsTip.setTextColor(AppContext.getInstance().getResources()
                .getColor(R.color.color_5));
        mTvMedalsTip.setTextColor(AppContext.getInstance().getResources()
                .getColor(R.color.color_5));
        mTvMsgTip.setTextColor(AppContext.getInstance().getResources()
                .getColor(R.color.color_5));
        mTvCoinsUnloginTip.setTextColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_5));

        // These four menu rows and the second group reload the edt_bottom_line drawable from
        // resources, which redraws their bottom line in the current mode.
        mLlShop.setBackgroundDrawable(AppContext
                .getInstance().getResources()
                .getDrawable(R.drawable.edt_bottom_line));
        mLlRelated.setBackgroundDrawable(AppContext
                .getInstance().getResources()
                .getDrawable(R.drawable.edt_bottom_line));
        mLlMypubish.setBackgroundDrawable(AppContext
                .getInstance().getResources()
                .getDrawable(R.drawable.edt_bottom_line));
        mLlFavorite.setBackgroundDrawable(AppContext
                .getInstance().getResources()
                .getDrawable(R.drawable.edt_bottom_line));
        mTvRelatedCount.setTextColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_1));
        applyDividerColors();
        applyItemColors();
        applyBottomColors();
    }

    private void updateUserInfo() {
        if (UserManager.isLoggedIn()) {
            rvUserAvatarWhite.setVisibility(View.GONE);
            ImageLoaderUtil.displayUrl(UserManager.getAvatarUrl(), rvUserAvatar);
            tvUserAvatar.setText(UserManager.getUserName());
            tvClickLogin.setVisibility(View.GONE);
        } else {
            rvUserAvatarWhite.setVisibility(View.VISIBLE);
            tvUserAvatar.setText("游客");
            tvClickLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colors the lower block and its labels and icons. mTvFavorite is also colored in
     * applyItemColors with the same color_8 value. The mode label text is reloaded from
     * current_mode_str at the end.
     */
    private void applyBottomColors() {
        mLlBottom.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_4));
        mLlBottomSub.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.bg));
        mTvNightMode.setTextColor(AppContext.getInstance()
                .getResources().getColor(R.color.color_8));
        mTvNewsSearch.setTextColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_8));
        mTvFavorite.setTextColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.color_8));
        mTvApp.setTextColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.color_8));
        mTvFeedBack.setTextColor(
                AppContext.getInstance().getResources()
                        .getColor(R.color.color_8));
        // 图标
        mIvNewsSearch
                .setColorFilter(new PorterDuffColorFilter(AppContext
                        .getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        mIvFeedBack
                .setColorFilter(new PorterDuffColorFilter(AppContext
                        .getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        mIvApp.setColorFilter(new PorterDuffColorFilter(
                AppContext.getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        mTvNightMode.setText(AppContext.getInstance()
                .getResources().getString(R.string.current_mode_str));
    }

    /**
     * Colors the tip texts, row labels and icons of the middle menu rows (shop, related, publish,
     * favorite) with the same filter color used for the bottom icons.
     */
    private void applyItemColors() {
        tvShopCenterTip.setTextColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_5));
        tvReletedTip.setTextColor(AppContext.getInstance()
                .getResources().getColor(R.color.color_5));
        tvPublishTip.setTextColor(AppContext.getInstance()
                .getResources().getColor(R.color.color_5));
        tvMyFavoriteTip.setTextColor(AppContext.getInstance()
                .getResources().getColor(R.color.color_5));

        mTvRelated.setTextColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_8));
        mTvMyPublish.setTextColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_8));
        mTvFavorite.setTextColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_8));

        // 图标
        mIvShopCenter
                .setColorFilter(new PorterDuffColorFilter(AppContext
                        .getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        mIvPulish
                .setColorFilter(new PorterDuffColorFilter(AppContext
                        .getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        mIvAboutMe.setColorFilter(new PorterDuffColorFilter(
                AppContext.getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
        mIvMyFavorite
                .setColorFilter(new PorterDuffColorFilter(AppContext
                        .getInstance().getResources()
                        .getColor(R.color.imageview_color_filter), PorterDuff.Mode.MULTIPLY));
    }

    /**
     * The first two dividers use btn_unable_bg, the next two color_4 and the last three
     * divider_color. Each of the seven divider views must exist in the layout.
     */
    private void applyDividerColors() {
        mDivider1.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.btn_unable_bg));
        mDivider2.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.btn_unable_bg));
        mDivider3.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_4));
        mDivider4.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.color_4));

        mDivider5.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.divider_color));
        mDivider6.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.divider_color));
        mDivider7.setBackgroundColor(AppContext
                .getInstance().getResources()
                .getColor(R.color.divider_color));
    }

    /**
     * Builds a new UserHome from the raw my/home body through Parser.parseEntity. A
     * HttpResponseResultException thrown while parsing propagates to the caller. The result is
     * returned as a local, so the userHome field is assigned only in onDataLoaded.
     */
    @Override protected Object parseResponse(String response)
            throws HttpResponseResultException {
        UserHome userHome = Parser.parseEntity(new UserHome(), response);
        return userHome;
    }

    /**
     * Ignores any data that is not a UserHome, leaving the previous userHome and views as they
     * were. Otherwise it stores the data and updates gender and name before binding the counters.
     */
    @Override protected void onDataLoaded(Object data) {
        if (data instanceof UserHome) {
            userHome = (UserHome) data;
            updateGenderAndName(userHome);
            bindHomeData(userHome);
        }
    }

    /**
     * Runs on every onResume, so each return to the page reloads the header from UserManager and
     * fetches my/home again. Guests also get the message badge hidden before the request is sent.
     */
    @Override protected void initViews() {
        if (UserManager.isLoggedIn()) {
            rvUserAvatarWhite.setVisibility(View.GONE);
            ImageLoaderUtil.displayUrl(UserManager.getAvatarUrl(), rvUserAvatar);
            tvUserAvatar.setText(UserManager.getUserName());
            tvClickLogin.setVisibility(View.GONE);
        } else {
            rvUserAvatarWhite.setVisibility(View.VISIBLE);
            tvUserAvatar.setText("游客");
            tvClickLogin.setVisibility(View.VISIBLE);
            mBvMsgCount.hide();
        }
        // On success the body goes to loadData before the base callback runs. On failure a toast
        // is shown and the base failure callback still runs.
        requestGet("my/home", null, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                loadData(t);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                showToast("获取信息失败");
                super.onFailure(errorNo, strMsg);
            }
        });

    }

    // 绑定数据
    private void bindHomeData(UserHome userHome) {

        // 是否显示缈币
        mLlCoin.setVisibility(UserManager.isLoggedIn() ? View.VISIBLE
                : View.GONE);
        // Exactly one coin row is made visible: the counter row for a signed-in user and the guest
        // row otherwise. This is set before the stats check, so it updates even when the response
        // has no stats.
        mLlCoinUnLogin
                .setVisibility(!UserManager.isLoggedIn() ? View.VISIBLE
                        : View.GONE);
        // The counters change only when the response carries stats; otherwise they keep their
        // previous text. Messages, medals and related show N+ above 999, while coins, favorites
        // and releases show the raw number. The unread badge shows +n only when n is above 0: 3
        // unread gives +3, and 0 hides it.
        if (userHome != null && userHome.getStat() != null) {

            // 缈币
            mTvCoins.setText(
                    userHome.getStat().getCoins() + "");
            // 勋章
            updateMedalsCount(userHome);
            // 相关
            updateRelatedCount(userHome);

            // 收藏
            mTvFavorite.setText(userHome.getStat().getFavorites() +
                    "");
            // 消息
            mTvMsg.setText(userHome.getMessages() > 999 ? "N+" : userHome.getMessages() + "");
            // 我的发布
            mTvMyPublish
                    .setText(userHome.getStat().getReleases() + "");
            // 未读消息数
            mBvMsgCount.setText("+" + userHome.getStat().getUnreadMsg());
            if (userHome.getStat().getUnreadMsg() > 0) {
                mBvMsgCount.setVisibility(View.VISIBLE);
            } else {
                mBvMsgCount.hide();
            }
        }
        // For guests, the favorite count comes from the locally stored guest favorites and
        // replaces any server value set above.
        if (!UserManager.isLoggedIn()) {
            mTvFavorite.setText(FavoriteManager.countGuestFavorites() + "");
        }

    }

    /**
     * Compares the server medal count with the cached baseline, where a negative cached value
     * means there is no baseline yet. On a first load it stores the current count and shows no
     * badge. Later, a positive delta shows +delta (N+ above 999) and is saved as the medal delta,
     * while a delta of zero or less hides the badge and leaves the baseline alone. Example:
     * baseline 5 and server 8 gives +3; server 4 gives no badge and the baseline stays 5.
     */
    private void updateMedalsCount(UserHome userHome) {
        // 如果勋章数大于999 显示N+
        mTvMedals.setText(userHome.getStat().getMedals() > 999 ? "N+"
                : userHome.getStat().getMedals() + "");
        int lastMedalCount = CacheUtils.getMedalCount();
        int deltaMeGift = userHome.getStat().getMedals() - lastMedalCount;
        // 如果缓存为空或没有新增
        if ((lastMedalCount < 0) || (deltaMeGift <= 0)) {
            // 无数量
            mBcMedalsCount.hide();
            if (lastMedalCount < 0) {
                CacheUtils.setMedalCount(userHome.getStat().getMedals());
            }
        } else {
            // 显示
            mBcMedalsCount.setText(deltaMeGift > 999 ? "N+" : "+" + deltaMeGift);
            mBcMedalsCount.setVisibility(View.VISIBLE);
            // 保存增量
            CacheUtils.setMedalDeltaCount(deltaMeGift);
        }
    }

    /**
     * Uses the same baseline scheme as medals, with two differences. The static
     * refreshRelatedCount flag resets the baseline to the server value and clears the delta. A
     * first load without a baseline stores one less than the count, so that a +1 badge appears.
     */
    private void updateRelatedCount(UserHome userHome) {
        // 如果相关数量大于999 显示N+
        mTvRelated.setText(userHome.getStat().getRelated() > 999 ? "N+" : userHome.getStat().getRelated() + "");
        // 刷新相关
        if (refreshRelatedCount) {

            CacheUtils.setRelatedCount(userHome.getStat().getRelated());
            CacheUtils.setRelatedDeltaCount(0);
            // 无数量
            mTvRelatedCount.setVisibility(View.GONE);
            refreshRelatedCount = false;
        } else
        // 用户中心界面的 相关
        {
            // Example: with no cache and 4 related items, it stores 3 and shows +1 with a 15dp
            // left margin. The next load computes 4 - 3 = 1 and shows +1 again with an 8dp margin,
            // until opening the row, an event or the refresh flag resets the baseline to 4.
            int lastReleatedCount = CacheUtils.getRelatedCount();
            int deltaMeRelated = userHome.getStat().getRelated()
                    - lastReleatedCount;

            // 如果缓存为空或没有新增
            if ((lastReleatedCount < 0) || (deltaMeRelated <= 0)) {
                // 无数量
                mTvRelatedCount.setVisibility(View.GONE);
                if (lastReleatedCount < 0) {
                    // 缓存的相关数为空
                    CacheUtils.setRelatedCount(userHome.getStat().getRelated() > 0 ? userHome
                            .getStat().getRelated() - 1 : userHome.getStat().getRelated());
                    // 相关数大于0时显示+1
                    if (userHome.getStat().getRelated() > 0) {
                        mTvRelatedCount.setText("+1");
                        // The cast requires the badge's parent to be a FrameLayout. Margins are
                        // given in dp and converted to pixels by DensityUtils.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTvRelatedCount
                                .getLayoutParams();
                        layoutParams.setMargins(DensityUtils.dip2px(AppContext.getInstance(), 15.0F), 0, 0, 0);
                        mTvRelatedCount.setLayoutParams(layoutParams);
                        mTvRelatedCount.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // 显示
                mTvRelatedCount.setText(deltaMeRelated > 999 ? "N+" : "+"
                        + deltaMeRelated);
                CacheUtils.setRelatedDeltaCount(deltaMeRelated);
                mTvRelatedCount.setVisibility(View.VISIBLE);
                // The margin depends on the cached baseline, not on the delta: above 9 the badge
                // shifts by 15dp, otherwise by 8dp. Example: baseline 12 and server 15 shows +3 at
                // 15dp.
                if (lastReleatedCount > 9) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTvRelatedCount
                            .getLayoutParams();
                    layoutParams.setMargins(DensityUtils.dip2px(AppContext.getInstance(), 15.0F), 0, 0, 0);
                    mTvRelatedCount.setLayoutParams(layoutParams);
                } else {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTvRelatedCount
                            .getLayoutParams();
                    layoutParams.setMargins(DensityUtils.dip2px(AppContext.getInstance(), 8.0F), 0, 0, 0);
                    mTvRelatedCount.setLayoutParams(layoutParams);
                }
            }

        }
    }

    /**
     * Does nothing for a null home. Signed-in users see the gender icon when sex matches one of
     * the two compared values, and the icon is hidden for any other value. Guests have the icon
     * hidden and the header replaced by the guest label joined with the server nickname, which
     * overwrites the text that initViews set.
     */
    private void updateGenderAndName(UserHome userHome) {
        if (userHome != null) {
            // 更新数据
            if (UserManager.isLoggedIn()) {

                if (!StringUtils.isEmpty(userHome.getAvatar())) {
                }

                if ("男".equalsIgnoreCase(userHome.getSex())) {
                    mIvGender.setVisibility(View.VISIBLE);
                    mIvGender.setBackgroundResource(R.mipmap.sex_male_white);
                } else if ("女".equalsIgnoreCase(userHome.getSex())) {
                    mIvGender.setVisibility(View.VISIBLE);
                    mIvGender.setBackgroundResource(R.mipmap.sex_female_white);
                } else {
                    mIvGender.setVisibility(View.GONE);
                }
            } else {
                mIvGender.setVisibility(View.GONE);
                tvUserAvatar.setText("游客" + "："
                        + userHome.getNickname());
            }

        }

    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_user_center;
    }

    /**
     * Reloads the page on every resume, so counters and badges are recomputed when the user comes
     * back from any page opened here.
     */
    @Override public void onResume() {
        super.onResume();
        initViews();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == loginRequestCode
                && resultCode == loginResultCode) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 相关发生变化
     * 
     * @param relevantDataChange
     */
    @Subscriber(tag = "refresh_RelatedCount")
    private void refreshView(String relevantDataChange) {
        // Runs for events posted with the "refresh_RelatedCount" tag. It hides the badge and takes
        // the displayed related count as the new baseline, the same as tapping the row.
        mTvRelatedCount.setVisibility(View.GONE);
        CacheUtils.setRelatedCount(userHome != null && userHome.getStat() != null
                ? userHome.getStat().getRelated() : StringUtils.toInt((Object) mTvRelated.getText()));
    }
}
