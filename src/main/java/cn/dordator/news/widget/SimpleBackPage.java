/*
 * Lists the pages that open as a single fragment, each with a numeric id, a title string resource
 * and the fragment class to create. fromId maps an id back to its constant by scanning values() in
 * declaration order. The ids are unique but neither contiguous nor in declaration order, so code
 * must look pages up by id, not by ordinal. Every field has a public setter, and since each
 * constant exists once per process, a change is seen by every caller.
 */
package cn.dordator.news.widget;

import cn.dordator.news.R;
import cn.dordator.news.feature.additional.LocationFragment;
import cn.dordator.news.feature.additional.WeatherFragment;
import cn.dordator.news.feature.common.CommonCommentEditFragment;
import cn.dordator.news.feature.common.CommonCommentPubFragment;
import cn.dordator.news.feature.common.CommonCommentPubNoImageFragment;
import cn.dordator.news.feature.dingyue.AuthorDingyueInfo;
import cn.dordator.news.feature.dingyue.CategoryDingyueInfo;
import cn.dordator.news.feature.dingyue.DingyueListFragment;
import cn.dordator.news.feature.dingyue.MyDingyueFragment;
import cn.dordator.news.feature.hotline.HotLineInfoFragment;
import cn.dordator.news.feature.hotline.HotLineListFragment;
import cn.dordator.news.feature.life.LifeCommunityFragment;
import cn.dordator.news.feature.life.LifeDetailFragment;
import cn.dordator.news.feature.life.LifeSearchFragment;
import cn.dordator.news.feature.news.CommentListFragment;
import cn.dordator.news.feature.news.FindErrorFragment;
import cn.dordator.news.feature.news.NormalNewsInfoFragment;
import cn.dordator.news.feature.news.channel.ChannelFragment;
import cn.dordator.news.feature.news.hot.HotViewPageFragment;
import cn.dordator.news.feature.news.imagenews.ImageNewsDetailFragment;
import cn.dordator.news.feature.news.imagenews.NewsRecommendedFragment;
import cn.dordator.news.feature.news.search.NewsSearchFragment;
import cn.dordator.news.feature.news.special.SpecialNewsFragment;
import cn.dordator.news.feature.user.AboutUsFragment;
import cn.dordator.news.feature.user.BindAccountFragment;
import cn.dordator.news.feature.user.CancelAccountFragment;
import cn.dordator.news.feature.user.EditPhoneFragment;
import cn.dordator.news.feature.user.FastLoginFragment;
import cn.dordator.news.feature.user.FavoritesFragment;
import cn.dordator.news.feature.user.ForgetPwdFragment;
import cn.dordator.news.feature.user.LoginFragment;
import cn.dordator.news.feature.user.RegisterFragment;
import cn.dordator.news.feature.user.SoftSetFragment;
import cn.dordator.news.feature.user.ThreeLogin.ThreeLoginFragment;
import cn.dordator.news.feature.user.ThreeLogin.fragment.BIndErrorFragment;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.feature.user.UserDetailFragment;
import cn.dordator.news.feature.user.UserInfoEditFragment;
import cn.dordator.news.feature.user.coins.CoinDetailFragment;
import cn.dordator.news.feature.user.coins.CoinHomeFragment;
import cn.dordator.news.feature.user.coins.CoinsRecordsFragment;
import cn.dordator.news.feature.user.coins.GiftExchangeProfileFragment;
import cn.dordator.news.feature.user.coins.GiftExchangeRecordFragment;
import cn.dordator.news.feature.user.medals.MedalDetailFragment;
import cn.dordator.news.feature.user.medals.MedalRankFragment;
import cn.dordator.news.feature.user.medals.MyMedalFragment;
import cn.dordator.news.feature.user.message.MyRelativesMsgFragment;
import cn.dordator.news.feature.user.message.SystemMessageFragment;
import cn.dordator.news.feature.user.mypublish.MyPublishVewPageFragment;
import cn.dordator.news.feature.user.offline.OffLineListFragment;
import cn.dordator.news.feature.user.offline.OfflineNewsDetailFragment;
import cn.dordator.news.feature.user.offline.ReadOfflineFragment;
import cn.dordator.news.feature.user.userhomepage.BindPhoneFragment;
import cn.dordator.news.feature.video.VedioMakeFragment;

/**
 * 
 * SimpleBackPage ：非TabPage的Activity页面，使用Fragment实现
 * 
 * 
 */
public enum SimpleBackPage {

	/**
	 * 用户中心
	 */
	USER_CENTER(1, R.string.user_center, UserCenterFragment.class),

	/**
	 * 用户登录界面
	 */
	USER_LOGIN(2, R.string.login, LoginFragment.class),
	/**
	 * 用户注册界面
	 */
	USER_REGISTER(3, R.string.register, RegisterFragment.class),
	/**
	 * 用户忘记密码界面
	 */
	USER_FORGET_PWASSWORD(4, R.string.forget_password,
			ForgetPwdFragment.class),
	/**
	 * From here the constants carry no descriptive comment; the title resource is what the page
	 * header shows.
	 */
	LIFE_DETAIL(5, R.string.title_life_detail, LifeDetailFragment.class),
	LIFE_COMMUNITY(6, R.string.title_life_community,
			LifeCommunityFragment.class),
	/**
	 * Several pages share the title_empty resource instead of a page-specific title.
	 */
	COMMON_COMMENT_PUB(7, R.string.title_empty, CommonCommentPubFragment.class),
	/**
	 * Id 44 sits among lower ids; fromId does not depend on declaration order.
	 */
	COMMON_COMMENT_PUB_NO_IMAGE(44, R.string.title_empty, CommonCommentPubNoImageFragment.class),
	WEATHER(8, R.string.weather, WeatherFragment.class),
	LOCATION(9, R.string.location, LocationFragment.class),
	/**
	 * Ids 11 and 10 are declared out of order; both map correctly through fromId.
	 */
	HOT_LINE_INFO(11, R.string.hot_line, HotLineInfoFragment.class),
	LIFE_SEARCH(10, R.string.title_empty, LifeSearchFragment.class),
	USER_MY_PUBLISH(12, R.string.title_my_publish,
			MyPublishVewPageFragment.class),
	HOT_LINE_LIST(13, R.string.hot_line, HotLineListFragment.class),
	SOFT_SET_CENTER(14, R.string.title_soft_set, SoftSetFragment.class),
	ABOUT_US(15, R.string.title_about_us, AboutUsFragment.class),
	COMMON_COMMENT_EDIT(17, R.string.title_empty, CommonCommentEditFragment.class),
	BIND_ACCOUNT(16, R.string.title_bind_account, BindAccountFragment.class),
	CHANNEL(19, R.string.tags, ChannelFragment.class),
	/**
	 * The id 18 page opens CoinHomeFragment.
	 */
	GIFT(18, R.string.title_gift_exchange, CoinHomeFragment.class),
	GIFT_EXCHANGE(20, R.string.title_gift_detail,
			CoinDetailFragment.class),
	GIFT_EXCHANGE_PROFILE(21, R.string.title_gift_exchange_profile,
			GiftExchangeProfileFragment.class),
	GIFT_EXCHANGE_RECORD(22, R.string.title_gift_exchange_record,
			GiftExchangeRecordFragment.class),
	MY_MEDAL(23, R.string.title_medal, MyMedalFragment.class),
	/**
	 * Shares its title resource with MY_MEDAL.
	 */
	MEDAL_DETAIL(24, R.string.title_medal, MedalDetailFragment.class),
	MEDAL_RANK(25, R.string.title_rank, MedalRankFragment.class),
	NEWS_SEARCH(26, R.string.title_empty, NewsSearchFragment.class),
	MY_DINGYUE(28, R.string.my_dingyue, MyDingyueFragment.class),
	DINGYUE(27, R.string.dingyue, DingyueListFragment.class),
	COIN_RECORD(30, R.string.title_coin_record, CoinsRecordsFragment.class),
	CATEGORY_DINGYUE_INFO(32, R.string.title_empty,
			CategoryDingyueInfo.class),
	SYS_MSG(31, R.string.title_sys_msg, SystemMessageFragment.class),
	MY_RELATIVES(33, R.string.title_my_relatives, MyRelativesMsgFragment.class),
	MY_FAVORTIES(40, R.string.favorites, FavoritesFragment.class),
	NEWS_INFO_FRAGMENT(35, R.string.news_info, NormalNewsInfoFragment.class),
	AUTHOR_DINGYUE_INFO(34, R.string.title_empty,
			AuthorDingyueInfo.class),
	IMAGE_NEWS(36, R.string.title_empty, ImageNewsDetailFragment.class),
	NEWS_RECOMMEND(37, R.string.title_empty, NewsRecommendedFragment.class),
	/**
	 * 热门评论
	 */
	COMMENT_INFO(38, R.string.news_comment, CommentListFragment.class),
	USER_INFO_EDIT(41, R.string.user_info, UserInfoEditFragment.class),
	USER_PHONE_EDIT(42, R.string.edit, EditPhoneFragment.class),
	USER_DETAIL_EDIT(43,R.string.edit,UserDetailFragment.class),
	SPECIAL_NEWS(39, R.string.title_special, SpecialNewsFragment.class),
	/**
	 * 用户快速登录界面
	 */
	USER_FAST_LOGIN(45, R.string.login, FastLoginFragment.class),
	//离线新闻
	READ_OFFLINE(346, R.string.title_read_offline, ReadOfflineFragment.class),
	/**
	 * Offline pages use ids in the 346 to 348 range, apart from the other pages.
	 */
	OFFLINE_NEWS_LIST(347, R.string.title_empty, OffLineListFragment.class),
	OFFLINE_NEWS_DETAIL(348, R.string.title_empty, OfflineNewsDetailFragment.class),
    /**
     * 热点详情
     */
    HOT_VIEW_PAGE(50, R.string.title_hot, HotViewPageFragment.class),
	/**
	 * 视频拍摄
	 */
	VIDEO_MAKE(145, R.string.login, VedioMakeFragment.class),
	//三方认证Fragment
	THREE_LOGIN(146,R.string.title_threelogin, ThreeLoginFragment.class),
	/**
	 * Shares its title resource with THREE_LOGIN.
	 */
	BINDERROR(147,R.string.title_threelogin, BIndErrorFragment.class),
    FIND_ERROR(148, R.string.title_find_error,
            FindErrorFragment.class),
    BIND_PHONE(149, R.string.title_bind_phone, BindPhoneFragment.class),
    /**
     * The semicolon ends the constant list.
     */
    CANCEL_ACCOUNT(150, R.string.title_empty, CancelAccountFragment.class);


	/**
	 * Mutable through setId; two constants given the same id would make fromId return the
	 * earlier-declared one.
	 */
	private int id;
	private int titleResId;
    private Class<?> fragmentClass;

	/**
	 * Stores the three values as given, with no check on id uniqueness.
	 */
	private SimpleBackPage(int id, int titleResId, Class<?> fragmentClass) {
		this.id = id;
		this.titleResId = titleResId;
        this.fragmentClass = fragmentClass;
	}

	/**
	 * Linear search over all constants; it returns null for an id no constant has, so callers must
	 * handle null.
	 */
	public static SimpleBackPage fromId(int id) {
		for (SimpleBackPage i : SimpleBackPage.values()) {
			if (i.getId() == id)
				return i;
		}
		return null;
	}

	public int getTitleResId() {
		return titleResId;
	}

	/**
	 * Changes the title for every later use of this constant in the process.
	 */
	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public Class<?> getFragmentClass() {
        return fragmentClass;
	}

    /**
     * Changes which fragment class is opened for this constant everywhere in the process.
     */
    public void setFragmentClass(Class<?> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

	public int getId() {
		return id;
	}

	/**
	 * Changes what fromId matches; the old id no longer finds this constant.
	 */
	public void setId(int id) {
		this.id = id;
	}


}
