/*
 * Hosts the home screen's channel tabs and a pager of news list pages, one page per channel that
 * ChannelManager reports as selected. selectChannel is the rebuild path: it reloads the channel
 * list, recreates the tab strip, then swaps in fresh list fragments. It runs on first layout,
 * after the channel editor returns and after a location-driven city switch. Tab clicks only move
 * the pager, and the pager's onPageSelected callback then centres the strip and recolours the
 * tabs. The selected tab's alias is written to ChannelManager, which lets a later rebuild find the
 * same channel again. First layout also may locate the user once a week, refreshes a video token
 * and caches hot labels.
 */
package cn.dordator.news.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.bean.VideoToken;
import cn.dordator.news.bean.news.ChannelItem;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.datamanage.ChannelManager;
import cn.dordator.news.datamanage.LocaionManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.adapter.NewsFragmentPagerAdapter;
import cn.dordator.news.feature.news.NewsListFragment;
import cn.dordator.news.feature.news.SubNewsListFragment;
import cn.dordator.news.home.support.LocationAdapter;
import cn.dordator.news.ui.base.LsBaseHomeFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.CacheUtils;
import cn.dordator.news.widget.ColumnHorizontalScrollView;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.SimpleBackPage;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class RecommendationHomeFragment extends LsBaseHomeFragment implements
        ViewPager.OnPageChangeListener, MainActivity.OnTabSelectedListener {
    /**
     * 用户选择的新闻分类列表
     */
    private ArrayList<ChannelItem> channels;

    /**
     * 当前选中的栏目
     */
    private int currentPosition = 0;

    /**
     * 屏幕宽度
     */
    private int screenWidth = 0;

    /**
     * ViewPager切换监听方法;
     */
    public void onPageScrollStateChanged(int arg0) {

    }

    /**
     * ViewPager切换监听方法
     */
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            // Opens the channel editor page; its result comes back through onActivityResult.
            case R.id.btn_more_columns:
                LsSimpleBackActivity.startFragmentForResult(this, null,
                        SimpleBackPage.CHANNEL, 8009);
                break;
        }
    }

    /**
     * One seventh of the screen width, so seven tabs fill the strip; set in initWidget before the
     * first selectChannel because tab widths and scroll offsets both use it. A 1080 px screen
     * gives 154 px tabs.
     */
    private int channelWidth = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Rebuilds when ChannelManager's modified flag is set or either code matches; the flag is
        // cleared first so a later return does not rebuild again for the same change.
        if (ChannelManager.getChannelsModified() || requestCode == 8008 || resultCode == 9009) {
            ChannelManager.resetChannelsModified();
            loadChannels();
            int position;
            // An explicit "position" extra wins; without an intent the stored selected alias is
            // searched, the last matching index is kept, and 0 is used if none matches.
            if (data != null)
                position = data.getIntExtra("position", 0);
            else {
                position = 0;
                //根据当前选中的栏目设置选中标记
                for (int i = 0; i < channels.size(); i++) {
                    if (channels.get(i).getAlias().equals(ChannelManager.getSelectedChannel())) {
                        position = i;
                    }
                }
            }
            //选中该标签
            selectChannel(position);
            mVpFragment.setCurrentItem(position);
        }
    }

    @Override
    protected void initWidget(final View view) {
        screenWidth = DensityUtils.getScreenW(activity);
        channelWidth = screenWidth / 7;
        //选中第一个标签
        selectChannel(0);
        setupTitleBar();
        //如果上次检测当前城市的时间到现在已经是超过1周了,就重新定位，获取当前城市
        int requestPeriod = 7 * 24 * 60 * 60;
        int lastRequestTime = PreferenceHelper.readInt(activity, "location_time",
                "location_time");
        int now = (int) (System.currentTimeMillis() / 1000);
        // location_time is written only when a switch prompt is shown, so a located city that is
        // unsupported or already current leaves it unchanged and the next launch locates again.
        if ((now - lastRequestTime) > requestPeriod) {
            requestLocation();
        }
        //每次打开应用都更新一次token
        loadVideoToken();

        //缓存一次热搜话题
        CacheUtils.fetchNewsHotLabels();

        // Called last, after tabs, pager and title bar are set up.
        super.initWidget(view);
    }

    private void loadVideoToken() {
        // On success the fetch time is saved in seconds under video_token_time; a failure only
        // logs the message, and the always callback does nothing.
        VideoToken.requestToken().done(new DoneCallback<VideoToken>() {
            @Override
            public void onDone(VideoToken videoToken) {
                KJLoger.debug("token = " + VideoToken.getInstance().getSign());
                PreferenceHelper.write(activity, "video_token_time",
                        "video_token_time", (int) (System.currentTimeMillis() / 1000));
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String s) {
                KJLoger.debug(s.toString());
            }
        }).always(new AlwaysCallback<VideoToken, String>() {
            @Override
            public void onAlways(Promise.State state, VideoToken videoToken,
                                 String s) {
            }
        });
    }

    private void requestLocation() {
        new LocaionManager(new AMapLocationListener() {
            @Override
            public void onLocationChanged(final AMapLocation location) {
                // The 市 suffix is dropped so the name can be compared with
                // LocationAdapter.cityNames and the channel titles.
                final String city = location.getCity()
                        .replace("市", "");
                // 只有定位城市在可选城市列表中且与当前城市栏目不同时才提示切换
                if (LocationAdapter.cityNames.contains(city)
                        && !channels.get(2).getTitle().equals(city)) {
                    PreferenceHelper.write(activity, "location_time",
                            "location_time",
                            (int) (System.currentTimeMillis() / 1000));
                    // getInstance returns a shared dialog builder, so any custom view left on it
                    // is cleared before this prompt is shown.
                    NiftyDialogBuilder.getInstance(activity)
                            .clearCustomView();
                    NiftyDialogBuilder.showTwoButtonDialog(
                            activity,
                            "是否切到" + city + "?",
                            "取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }, "确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Saves the city, then rebuilds tabs and pages at the first
                                    // channel from a freshly loaded list.
                                    LocaionManager.saveCity(city);
                                    selectChannel(0);
                                }
                            }
                    );
                }
            }
        }, activity).startLocating();
    }

    /**
     * 选中指定的栏目
     *
     * @param position 选中栏目的位置
     */
    private void selectChannel(int position) {
        // Order matters: tabs and pages both read channels, so it is reloaded first, and the tabs
        // are built before the pager's fragments are replaced.
        loadChannels();
        buildChannelTabs(position);
        setupViewPager();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recommentation_home;
    }

    @BindView(id = R.id.chsv_channel)
    private ColumnHorizontalScrollView mChsvChacnnel;

    @BindView(id = R.id.ll_content)
    private LinearLayout mLlContent;

    @BindView(id = R.id.ll_more_columns)
    private LinearLayout mLlMoreColumns;
    @BindView(id = R.id.vp_fragment)
    private HackyViewPager mVpFragment;

    @BindView(id = R.id.rl_column)
    private RelativeLayout mRlColumn;

    @BindView(id = R.id.iv_shade_left)
    private ImageView mIvShadeLeft;

    @BindView(id = R.id.iv_shade_right)
    private ImageView mIvShadeRight;

    @BindView(id = R.id.btn_more_columns, click = true)
    private ImageView mBtnMoreColumns;


    private void loadChannels() {
        // Reads the channels marked "show"; the result replaces the field wholesale.
        channels = ChannelManager.loadSelectedChannels("show");
    }

    /**
     * Created on the first setupViewPager and reused afterwards; onTabReselected reads it, so the
     * first setup must have run before a reselection arrives.
     */
    NewsFragmentPagerAdapter adapter;

    /**
     * 初始化ViewPager
     */
    private void setupViewPager() {
        // setupViewPager runs on every rebuild, so old listeners are cleared before this fragment
        // is added again, keeping onPageSelected to one call per page change.
        mVpFragment.clearOnPageChangeListeners();
        mVpFragment.addOnPageChangeListener(this);

        ArrayList<Fragment> fragments = new ArrayList<>();
        int length = channels.size();
        for (int i = 0; i < length; ++i) {
            Bundle data = new Bundle();
            // The "alias" argument carries the channel id, not its alias string; channel id 1 gets
            // a SubNewsListFragment, every other id a NewsListFragment.
            data.putInt("alias", channels.get(i).getId());
            NewsListFragment nlFg;
            if (channels.get(i).getId() == 1) {
                nlFg = new SubNewsListFragment();
            } else {
                nlFg = new NewsListFragment();
            }
            nlFg.setArguments(data);
            fragments.add(nlFg);
        }
        // Later rebuilds keep the same adapter and hand it the new fragment list instead of
        // setting a new adapter on the pager.
        if (adapter == null) {
            adapter = new NewsFragmentPagerAdapter(getChildFragmentManager(), fragments);
            mVpFragment.setAdapter(adapter);
        } else {
            adapter.setFragments(fragments);
        }
    }

    /**
     * 设置tab选中时的样式
     *
     * @param tabView    该tab对应view
     * @param isSelected 该tab是否已经被选中，true：选中，false：未选中
     */
    private void setTabSelected(TextView tabView, boolean isSelected) {
        if (isSelected) {
            // The tab's hint holds the channel alias, and storing it here is what lets
            // onActivityResult find the selected channel again after a reload.
            ChannelManager.setSelectedChannel("" + tabView.getHint());
        }
        tabView.setSelected(isSelected);
        // Selected tabs use btn_click_bg and others color_6; buildChannelTabs starts every tab at
        // color_5 until it is first deselected.
        tabView.setTextColor(isSelected ? AppContext.getInstance()
                .getResources().getColor(R.color.btn_click_bg) : AppContext.getInstance()
                .getResources().getColor(R.color.color_6));
    }

    @Override
    public void onPageSelected(int position) {
        // Also reached on a tab click, because the click handler only calls setCurrentItem.
        scrollToChannel(position);
        updateTabStates(position);
        currentPosition = position;
    }


    /**
     * 更新Tab状态,包括选中状态与颜色
     *
     * @param selectedIndex 选中Tab的序号，下标从0开始
     */
    private void updateTabStates(int selectedIndex) {
        for (int i = 0; i < mLlContent.getChildCount(); i++) {
            TextView tabView = (TextView) mLlContent.getChildAt(i);
            setTabSelected(tabView, (i == selectedIndex));
        }
    }

    /**
     * 滚动选中的栏目,完成居中
     *
     * @param position 选中栏目的位置
     */
    private void scrollToChannel(int position) {
        // Centre of the tab in strip coordinates minus half the screen gives a scroll that centres
        // it. With a 1080 px screen and 154 px tabs, position 3 gives 77 + 462 = 539, and 539 -
        // 540 = -1.
        int i = channelWidth / 2 + position * channelWidth;
        int i2 = i - screenWidth / 2;
        mChsvChacnnel.smoothScrollTo(i2, 0);
        KJLoger.debug("smoothScrollTo i2 =" + i2);
    }

    /**
     * 创建当前所有的tab
     *
     * @param selectedChannelIndex 当前选中的频道分类的下标.从0开始
     */
    private void buildChannelTabs(int selectedChannelIndex) {
        // Old tabs are removed first so a rebuild leaves no stale tabs behind.
        mLlContent.removeAllViews();
        int count = channels.size();
        //初始化栏目滚动控件
        mChsvChacnnel.initChannels(activity, screenWidth, mLlContent, mIvShadeLeft, mIvShadeRight, mLlMoreColumns, mRlColumn);
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(channelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 5;
            params.rightMargin = 5;
            TextView columnTextView = new TextView(activity);
            columnTextView.setBackgroundResource(R.drawable.channel_selecter);
            columnTextView.setGravity(Gravity.CENTER);
            // Id and tag both hold the index; the click handler reads the tag to select the
            // matching page.
            columnTextView.setId(i);
            columnTextView.setTag(i);
            columnTextView.setHint(channels.get(i).getAlias());
            columnTextView.setTextColor(AppContext.getInstance()
                    .getResources().getColor(R.color.color_5));
            columnTextView.setText(channels.get(i).getTitle());
            columnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVpFragment.setCurrentItem((Integer) v.getTag());
                }
            });
            mLlContent.addView(columnTextView, i, params);
            // Only the selected tab is styled here; the others keep color_5 and the unselected
            // state until updateTabStates runs.
            if (selectedChannelIndex == i) {
                mVpFragment.setCurrentItem(selectedChannelIndex);
                setTabSelected(columnTextView, true);
            }
        }
    }

    /**
     * Reapplies the title, avatar button and search button each time the host activity reports
     * this tab as selected.
     */
    @Override
    public void onTabSelected() {
        setupTitleBar();
    }

    private void setupTitleBar() {
        // The left icon opens the user centre page and the right icon opens news search.
        getTitleBuilder().setLeftText("").setLeftClickListener(this);
        getTitleBuilder().setTitle("示例新闻客户端");
        getTitleBuilder().getLeftIconView().setVisibility(View.VISIBLE);
        getTitleBuilder().getLeftIconView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LsSimpleBackActivity.startActivity(activity, null,
                                SimpleBackPage.USER_CENTER);
                    }
                });
        getTitleBuilder().setRightIcon(R.mipmap.icon_home_search);
        getTitleBuilder().getRightIconView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.NEWS_SEARCH);
                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the avatar follows a login or logout made while the fragment was
        // paused.
        if (UserManager.isLoggedIn()) {
            ImageLoaderUtil.displayUrl(UserManager.getAvatarUrl(), getTitleBuilder().getLeftIconView());
        } else
            getTitleBuilder().getLeftIconView().setImageResource(R.mipmap.icon_about_me_avatar);
    }

    @Override
    public void onTabReselected() {
        // Guards against a stored index past the current page count, for example after channels
        // were removed; only NewsListFragment pages, SubNewsListFragment included, can scroll to
        // top.
        if (currentPosition < adapter.getCount()) {
            Fragment fragment = adapter.getItem(currentPosition);
            if (fragment != null && fragment instanceof NewsListFragment) {
                NewsListFragment fg = (NewsListFragment) fragment;
                fg.scrollToTop();
            }

        }
    }
}
