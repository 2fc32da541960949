/*
 * Hosts the hotline home screen: a header with a slide pager and three entry links, above a strip
 * of eleven category tabs. The adapter holds eleven NewHotLineFragment pages in single-page mode.
 * The tab handlers here never switch pages; they call setTrailType on the current fragment with
 * the tab's "type" argument. Slides arrive through EventBus. initViews posts "refresh_hotline",
 * and the fragment listens on "refresh_hotline_header" and "load_data_error" only while registered
 * between onPageStart and onPageStop. onDataLoaded puts the slides into the header and ties the
 * scrollable layout to the current page.
 */
package cn.dordator.news.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonEventBusData;
import cn.dordator.news.bean.hotline.SlideList;
import cn.dordator.news.common.adapter.ViewPageFragmentAdapter;
import cn.dordator.news.home.support.HotLineSlideViewPageAdapter;
import cn.dordator.news.ui.base.LsBaseViewPagerHeaderFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.scrollablelayout.ScrollableHelper;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.ViewPageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.utils.DensityUtils;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class HotLineHomeFragment extends LsBaseViewPagerHeaderFragment implements MainActivity.OnTabSelectedListener
{

    /**
     * Each TAB_ value is stored under "type" in one tab's arguments by createTabArgs and later
     * passed to setTrailType.
     */
    public static final int TAB_SCENE = 1;
    public static final int TAB_NEARBY = 2;
    public static final int TAB_COMPLAINT = 3;

    public static final int TAB_EMOTION = 50001;
    public static final int TAB_EXPERIENCE = 50002;
    public static final int TAB_QA = 50003;
    public static final int TAB_DISCOVER = 50004;

    public static final int TAB_NEW = 997;
    public static final int TAB_VIDEO = 998;
    public static final int TAB_OTHER = 999;
    public static final int TAB_HOT = 1000;

    /**
     * Created only on the first initHeader call and reused if the header is built again.
     */
    private HotLineSlideViewPageAdapter slideAdapter;
    private TextView focusText;
    /**
     * Last slides delivered by refreshHeader. loadDataError shows the error layout only while this
     * is null or empty.
     */
    private List<SlideList.Slide> slides = new ArrayList<>();

    /**
     * Filled in setupAdapter. Its length bounds arrow navigation in resolveParamType, so it needs
     * exactly one title per added page.
     */
    private String[] tabTitles;

    @Override
    protected void initWidget(View view)
    {
        super.initWidget(view);
        initRefresh();
        tabStrip.setOnlyMode(true);
        tabStrip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tab view's tag must hold that tab's index as an Integer for this unboxing
                // cast to work.
                final int currPostion = (int) view.getTag();
                // The old selection is cleared before the new one is set, so only one tab shows as
                // selected.
                tabStrip.clearSelection();
                tabStrip.setCurrentPosition(currPostion);
                tabStrip.getTabView(currPostion).setSelected(true);
                // The chosen tab's "type" re-filters the one current fragment instead of moving to
                // another page.
                final ViewPageInfo pageInfo = adapter.getPageInfos().get(currPostion);
                ((NewHotLineFragment) adapter.getCurrentFragment()).setTrailType(pageInfo.args.getInt("type"));
            }
        });
        // The arrow only ever steps one tab to the right.
        tabArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 是否右移true 左移 false
                resolveParamType(true);
            }
        });
    }

    @Override
    protected void resolveParamType(boolean isRight)
    {
        // At position 10, the last of the eleven titles, a right step gives 11, which fails the
        // bound and leaves the selection unchanged. At 0 a left step gives -1 and likewise does
        // nothing.
        final int currPostion = tabStrip.getCurrentPosition() + (isRight ? 1 : -1);
        if (currPostion >= 0 && currPostion < tabTitles.length)
        {
            tabStrip.clearSelection();
            tabStrip.setCurrentPosition(currPostion);
            // The strip scrolls so that the newly selected tab is in view.
            tabStrip.scrollToTab(tabStrip.getCurrentPosition(), 0);
            tabStrip.getTabView(tabStrip.getCurrentPosition()).setSelected(true);
            // The cast assumes the current page is a NewHotLineFragment, which holds for all
            // eleven pages added in setupAdapter.
            final ViewPageInfo pageInfo = adapter.getPageInfos().get(tabStrip.getCurrentPosition());
            ((NewHotLineFragment) adapter.getCurrentFragment()).setTrailType(pageInfo.args.getInt("type"));
        }
    }

    @Override
    protected void initHeader(LinearLayout container)
    {
        // Same header layout as the list fragment, with a third entry, ll_live, wired here.
        View headerView = View.inflate(activity, R.layout.v_hotline_head, null);
        Utils.applyViewFilter(headerView.findViewById(R.id.tv_tip));
        LinearLayout revelation = headerView.findViewById(R.id.ll_revelation);
        LinearLayout discuss = headerView.findViewById(R.id.ll_discuss);
        LinearLayout live = headerView.findViewById(R.id.ll_live);
        revelation.setOnClickListener(this);
        discuss.setOnClickListener(this);
        live.setOnClickListener(this);

        HackyViewPager pager = headerView.findViewById(R.id.hvp_topic);
        focusText = headerView.findViewById(R.id.tv_focus);

        if (slideAdapter == null)
        {
            slideAdapter = new HotLineSlideViewPageAdapter(pager, new ArrayList<SlideList.Slide>(), R.layout.item_topic_today);
            slideAdapter.setOnItemClickedListener(new HotLineSlideViewPageAdapter.OnItemClickedListener()
            {
                @Override
                public void onItemClicked(SlideList.Slide slide)
                {
                    LinkUtils.openLink(activity, slide.getLink());

                }
            });
        }

        pager.setAdapter(slideAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            @Override
            public void onPageSelected(int i)
            {
                // Captions the shown slide from the slides field, which refreshHeader replaces.
                focusText.setText(slides.get(i).getFocus() + "人参与");
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        container.addView(headerView);
    }

    @Override
    protected void widgetClick(View v)
    {
        // The three entries open the same list page and differ only in the type string: "trail",
        // "subject" or "life".
        Map<String, Object> params = new HashMap<String, Object>();
        switch (v.getId())
        {

            case R.id.ll_revelation:
                params.put("bundle_key_type", "trail");
                LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.HOT_LINE_LIST);
                break;
            case R.id.ll_discuss:
                params.put("bundle_key_type", "subject");
                LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.HOT_LINE_LIST);
                break;
            case R.id.ll_live:
                params.put("bundle_key_type", "life");
                LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.HOT_LINE_LIST);
                break;
            default:
                break;
        }
        super.widgetClick(v);
    }

    @Override
    protected void onDataLoaded(Object o)
    {
        // Reads the slides field, not the argument. refreshHeader assigns the field before
        // calling, so the two match.
        slideAdapter.setData(slides);

        if (!slides.isEmpty())
        {
            focusText.setText(slides.get(0).getFocus() + "人参与");
        }
        // The current fragment must implement ScrollableContainer, so that scrolling inside it
        // works with the header layout.
        scrollableLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) adapter.getCurrentFragment());
    }

    @Override
    protected void setupAdapter(ViewPageFragmentAdapter adapter)
    {
        // Index i of tabTitles names the page added i-th below, which the tab handlers rely on
        // when they look up page infos by position.
        tabTitles = new String[]{"最新", "最热", "视频", "现场突发", "身边趣事", "投诉维权", "情感生活", "经历遭遇", "求助问答", "发现分享", "其他"};
        // In single-page mode the tab handlers change the current fragment's type instead of
        // showing another fragment.
        adapter.setSinglePage(true);
        adapter.setScrollableHelper(scrollableLayout.getHelper());
        adapter.setTabTextColor(R.color.hotline_selector_slide_title);
        adapter.setTabHeight(DensityUtils.dip2px(activity, 42.0F));
        // Only the first page uses the "new" tag; the other ten all use "hot" and differ in their
        // type argument.
        adapter.addPage(tabTitles[0], "new", NewHotLineFragment.class, createTabArgs(TAB_NEW));
        adapter.addPage(tabTitles[1], "hot", NewHotLineFragment.class, createTabArgs(TAB_HOT));
        adapter.addPage(tabTitles[2], "hot", NewHotLineFragment.class, createTabArgs(TAB_VIDEO));
        adapter.addPage(tabTitles[3], "hot", NewHotLineFragment.class, createTabArgs(TAB_SCENE));
        adapter.addPage(tabTitles[4], "hot", NewHotLineFragment.class, createTabArgs(TAB_NEARBY));
        adapter.addPage(tabTitles[5], "hot", NewHotLineFragment.class, createTabArgs(TAB_COMPLAINT));
        adapter.addPage(tabTitles[6], "hot", NewHotLineFragment.class, createTabArgs(TAB_EMOTION));
        adapter.addPage(tabTitles[7], "hot", NewHotLineFragment.class, createTabArgs(TAB_EXPERIENCE));
        adapter.addPage(tabTitles[8], "hot", NewHotLineFragment.class, createTabArgs(TAB_QA));
        adapter.addPage(tabTitles[9], "hot", NewHotLineFragment.class, createTabArgs(TAB_DISCOVER));
        adapter.addPage(tabTitles[10], "hot", NewHotLineFragment.class, createTabArgs(TAB_OTHER));
    }

    private Bundle createTabArgs(int tabID)
    {
        final Bundle args = new Bundle();
        args.putInt("type", tabID);
        return args;
    }

    @Override
    public void onTabSelected()
    {
        // Tab selection reruns the title bar setup from initWidget, restoring the title, the
        // publish action and the hidden left icon.
        initRefresh();
    }

    private void initRefresh()
    {
        getTitleBuilder().setRightText("发布");
        getTitleBuilder().setTitle("热线");

        getTitleBuilder().setRightClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final PopupWindowUtil popupWindow = new PopupWindowUtil(v);
                popupWindow.setOutsideTouchable(true);
                View popView = LayoutInflater.from(activity).inflate(R.layout.view_action_pop_pub, null);
                popView.findViewById(R.id.tv_pop1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Map<String, Object> params = new HashMap<String, Object>();
                        // Both menu entries open the comment publisher with request code 9009 and
                        // differ only in type, 6 or 7; the popup closes after each.
                        params.put("bundle_key_type", 6);
                        LsSimpleBackActivity.startFragmentForResult(HotLineHomeFragment.this, params, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
                        popupWindow.dismiss();
                    }
                });
                popView.findViewById(R.id.tv_pop2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("bundle_key_type", 7);
                        LsSimpleBackActivity.startFragmentForResult(HotLineHomeFragment.this, params, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
                        popupWindow.dismiss();
                    }
                });
                popupWindow.setContentView(popView);
                popupWindow.showAsDropDownAlt(0, -20);
            }
        });

        // The left icon is hidden each time the title bar is rebuilt.
        getTitleBuilder().getLeftIconView().setVisibility(View.GONE);
    }

    @Override
    protected void initViews()
    {
        // Asks for a hotline refresh; the resulting slides come back through refreshHeader.
        EventBus.getDefault().post(new CommonEventBusData(), "refresh_hotline");
    }

    @Override
    public void onPageStart()
    {
        // Events are delivered only between this registration and the unregister in onPageStop;
        // events posted outside that window are missed.
        EventBus.getDefault().register(this);
        super.onPageStart();
    }

    @Override
    public void onPageStop()
    {
        EventBus.getDefault().unregister(this);
        super.onPageStop();
    }

    @Subscriber(tag = "refresh_hotline_header")
    private void refreshHeader(List<SlideList.Slide> slides)
    {
        // The field is stored first because onDataLoaded and onPageSelected read it rather than
        // the event argument.
        this.slides = slides;
        onDataLoaded(slides);
        // A successful header load ends the refresh and clears any error layout left from an
        // earlier failure.
        refreshComplete();
        hideErrorLayout();
    }

    @Subscriber(tag = "load_data_error")
    private void loadDataError(List<SlideList.Slide> slides)
    {
        // The error layout appears only when no slides were ever shown; otherwise the old slides
        // stay and only the refresh ends.
        if (this.slides == null || this.slides.isEmpty())
            showErrorType(1);
        refreshComplete();
    }

    @Override
    public void onTabReselected()
    {
        // Before the scrollable layout exists, a reselection does nothing; afterwards it scrolls
        // to the top and starts a refresh.
        if (scrollableLayout != null)
        {
            scrollableLayout.scrollTo(0, 0);
            refreshLayout.autoRefresh();
        }
    }
}
