/*
 * Builds the life-help question home screen. It has a slide header with a page indicator and a
 * search button, above ten category tabs, all backed by NewLifeAskFragment pages with the adapter
 * in single-page mode. Picking a tab, by tapping it or pressing the arrow, does not build a new
 * list: it calls setCategoryId on the adapter's current fragment with that tab's "type" string.
 * Header data comes through EventBus: initViews posts "refresh_life", "refresh_life_header"
 * delivers the slides, and "load_data_error" shows an error state if nothing has loaded.
 * Subscriptions exist only between onStart and onStop.
 */
package cn.dordator.news.home;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonEventBusData;
import cn.dordator.news.bean.life.SlideList;
import cn.dordator.news.common.adapter.ViewPageFragmentAdapter;
import cn.dordator.news.home.support.TopicSlideViewPageAdapter;
import cn.dordator.news.ui.base.LsBaseViewPagerHeaderFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.scrollablelayout.ScrollableHelper;
import cn.dordator.news.utils.CacheUtils;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.ViewPageInfo;
import cn.dordator.news.widget.viewpageindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.DensityUtils;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class LifeAskHomeFragment extends LsBaseViewPagerHeaderFragment implements MainActivity.OnTabSelectedListener {

	/**
	 * Category codes stored as the "type" argument of each page, in the same order as the tab
	 * titles in setupAdapter.
	 */
	public static final String CATEGORY_ALL = "";
	public static final String CATEGORY_2 = "123";
	public static final String CATEGORY_3 = "116";
	public static final String CATEGORY_4 = "108";
	public static final String CATEGORY_5 = "101";
	public static final String CATEGORY_6 = "69";
	public static final String CATEGORY_7 = "35";
	public static final String CATEGORY_8 = "13";
	public static final String CATEGORY_9 = "54";
	public static final String CATEGORY_10 = "1";
	private TextView titleText;
	private FancyButton searchButton;
	/**
	 * Tab titles set in setupAdapter; their count bounds the index check in resolveParamType.
	 */
	private String[] categories;
	private int pageIndex;

	@Override
	protected void resolveParamType(boolean next) {
		// Moves one tab right when next is true, otherwise one left. For example, at position 9
		// with next true the index becomes 10, which fails the bound of 10 titles, so nothing
		// changes on the last tab.
		int index = tabStrip.getCurrentPosition() + (next ? 1 : -1);
		if (index >= 0 && index < categories.length) {
			tabStrip.clearSelection();
			tabStrip.setCurrentPosition(index);
			tabStrip.scrollToTab(tabStrip.getCurrentPosition(), 0);
			tabStrip.getTabView(tabStrip.getCurrentPosition()).setSelected(true);
			// The new tab's page info supplies the "type" string that becomes the current
			// fragment's category.
			ViewPageInfo info = (ViewPageInfo) adapter.getPageInfos().get(tabStrip.getCurrentPosition());
			((NewLifeAskFragment) adapter.getCurrentFragment()).setCategoryId(info.args.getString("type"));
		}
	}
	@Override
	protected void initWidget(View view) {
		super.initWidget(view);
		setupTitleBar();

		CacheUtils.fetchLifeSearchLabels();
		tabStrip.setOnlyMode(true);
		tabStrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked tab view carries its position as its tag. The tap handling mirrors
				// resolveParamType but does not scroll the strip.
				int index = (int) v.getTag();

				tabStrip.clearSelection();
				tabStrip.setCurrentPosition(index);
				tabStrip.getTabView(index).setSelected(true);
				ViewPageInfo info = (ViewPageInfo) adapter.getPageInfos().get(index);
				((NewLifeAskFragment) adapter.getCurrentFragment()).setCategoryId(info.args.getString("type"));
			}
		});

		// The arrow only ever advances to the next tab; no control here moves backward.
		tabArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resolveParamType(true);
			}
		});
	}


	@Override
	protected void widgetClick(View v) {

		// The right title text opens the publish page; the header search button opens LIFE_SEARCH
		// through initRefresh.
		if (v.getId() == getTitleBuilder().getRightTextId()) {
			openPublish();
		} else if (v.getId() == searchButton.getId()) {
			initRefresh();
		}
		super.widgetClick(v);

	}
	private void initRefresh() {
		LsSimpleBackActivity.startActivity(this.activity, null, SimpleBackPage.LIFE_SEARCH);
	}
	private void openPublish() {
		Map<String,Object> bundle = new HashMap<>();
		// Opens the comment composer with bundle_key_type 3 for a result, using request code 9009.
		bundle.put("bundle_key_type",3);
		LsSimpleBackActivity.startFragmentForResult(this,bundle,SimpleBackPage.COMMON_COMMENT_PUB,9009);
	}

	private TopicSlideViewPageAdapter slideAdapter;
	/**
	 * Replaced by refreshHeader with each event's list; starts empty so the error check works
	 * before the first load.
	 */
	private List<SlideList.Slide> slides = new ArrayList<>();

	@Override
	protected void initHeader(LinearLayout headerLayout) {
		View view = View.inflate(activity,R.layout.v_life_head_layout,null);
		final HackyViewPager vpTopic = (HackyViewPager) (view.findViewById(R.id.hvp_topic));
		((TextView) (view.findViewById(R.id.tv_tip))).setText("生活帮日报 ");
		Utils.applyViewFilter(view.findViewById(R.id.tv_tip));
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.cpi_indicator);
		searchButton = (FancyButton) view.findViewById(R.id.btn_search);
		final View searchIcon = view.findViewById(R.id.ic_search);
		// One-shot layout listener. Once the views are measured, the search icon's height becomes
		// the scroll head top, and the listener removes itself so it does not run on every layout
		// pass.
		scrollableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				scrollableLayout.setScrollHeadTop(searchIcon.getHeight());
				scrollableLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		searchButton.setIconResource(R.mipmap.search_img);
		// Sizes the search icon to 25dp square, converted to pixels for the layout params.
		searchButton.getIconImageObject().getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), 25);
		searchButton.getIconImageObject().getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), 25);
		searchButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		searchButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		searchButton.setOnClickListener(this);
		// The adapter is created once; later header builds reuse it along with its click listener.
		if (slideAdapter == null) {
			slideAdapter = new TopicSlideViewPageAdapter(vpTopic, new ArrayList(), R.layout.item_topic_today);
			//焦点点击事件
			slideAdapter.setOnItemClickedListener(new TopicSlideViewPageAdapter.OnItemClickedListener() {
				@Override
				public void onItemClicked(SlideList.Slide slide) {
					//焦点跳转
					openSlide(slide);
				}
			});
		}
		vpTopic.setAdapter(slideAdapter);
		// The indicator follows the same pager, so its dots match the slide count.
		indicator.setViewPager(vpTopic);
		headerLayout.addView(view);
	}

	private void openSlide(SlideList.Slide slide) {
		LinkUtils.openLink(activity,slide.getLink());
	}
	@Override
	protected void onDataLoaded(Object result) {
		// Reads the slides field, not the result argument, so refreshHeader must store the list
		// before calling this.
		slideAdapter.setData(slides);
		// The current page fragment is cast to a scrollable container, so every page class added
		// in setupAdapter must implement it.
		scrollableLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) adapter.getCurrentFragment());
	}
	@Override
	protected void setupAdapter(ViewPageFragmentAdapter adapter) {
		categories = new String[] { "最新", "车主办事", "房产咨询", "教育考试", "法律援助", "企业办事", "户籍管理", "社会保障", "婚姻生育", "其他" };
		// Single-page mode plus the shared scroll helper are set before any page is added.
		adapter.setSinglePage(true);
		adapter.setScrollableHelper(scrollableLayout.getHelper());
		// Ten titles are paired in order with ten category codes, each wrapped by createTypeBundle
		// under "type".
		adapter.addPage(categories[0], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_ALL));
		adapter.addPage(categories[1], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_2));
		adapter.addPage(categories[2], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_3));
		adapter.addPage(categories[3], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_4));
		adapter.addPage(categories[4], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_5));
		adapter.addPage(categories[5], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_6));
		adapter.addPage(categories[6], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_7));
		adapter.addPage(categories[7], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_8));
		adapter.addPage(categories[8], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_9));
		adapter.addPage(categories[9], "", NewLifeAskFragment.class, createTypeBundle(CATEGORY_10));
	}
	private Bundle createTypeBundle(String category) {
		Bundle bundle = new Bundle();
		bundle.putString("type", category);
		return bundle;
	}

	@Override
	public void onTabSelected() {
		setupTitleBar();
	}
	private void setupTitleBar() {
		getTitleBuilder().setRightText("我要提问").setRightClickListener(this);
		getTitleBuilder().setTitle("生活帮");
		getTitleBuilder().getLeftIconView().setVisibility(View.GONE);
	}
	@Override
	protected void initViews() {
		// Only posts the refresh event; the result comes back through refreshHeader or
		// loadDataError.
		EventBus.getDefault().post(new CommonEventBusData(), "refresh_life");
	}
	@Override
	public void onStart() {
		// Subscriptions are tied to the started period, so header events posted while the fragment
		// is stopped are missed.
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	@SuppressWarnings("unused")
	@Subscriber(tag = "refresh_life_header")
	private void refreshHeader(List<SlideList.Slide> slides) {
		this.slides = slides;
		onDataLoaded(slides);
		// Ends both the refresh layout and the scrollable layout's refresh state, and hides any
		// error layout.
		refreshComplete();
		hideErrorLayout();
		scrollableLayout.onRefreshComplete();
	}

	@SuppressWarnings("unused")
	@Subscriber(tag = "load_data_error")
	private void loadDataError(List<SlideList.Slide> slides) {
		// The error state is shown only when no slides were ever loaded; otherwise it just ends
		// both refresh states.
		if (this.slides == null || this.slides.isEmpty()) {
			showErrorType(1);
		}
		refreshComplete();
		scrollableLayout.onRefreshComplete();
	}
	@Override
	public void onTabReselected() {
		// Does nothing before the layout exists; otherwise it scrolls to the top and starts an
		// automatic refresh.
		if (scrollableLayout != null) {
			scrollableLayout.scrollTo(0, 0);
			refreshLayout.autoRefresh();
		}
	}
}
