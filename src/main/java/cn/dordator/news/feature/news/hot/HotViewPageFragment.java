/*
 * Hosts the three hot tabs (news, images, short videos) in a view pager, each tab a list fragment.
 * initWidget sets the title bar and tab strip to the color_1 background with white text and a red
 * sliding block. setupAdapter registers the pages in tab order.
 */
package cn.dordator.news.feature.news.hot;

import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.common.adapter.ViewPageFragmentAdapter;
import cn.dordator.news.ui.base.LsBaseViewPageFragment;

public class HotViewPageFragment extends LsBaseViewPageFragment {

	@Override
	protected void initWidget(final View view) {
		super.initWidget(view);
		// The title bar and the tab strip share color_1, so they read as one header.
		getTitleBuilder().getTitleBarView().setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
		getTitleBuilder().setLeftIcon(R.mipmap.action_bar_back);
		getTitleBuilder().getTitleView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		getTitleBuilder().getRightTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		tabStrip.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
		tabStrip.setSlidingBlockDrawable(AppContext.getInstance().getResources().getDrawable(R.drawable.tab_red_bg3));
		// The sliding block is drawn behind the tab_title view inside each tab.
		tabStrip.setDrawBlockChildViewId(R.id.tab_title);

	}

	@Override
	protected void setupAdapter(ViewPageFragmentAdapter adapter) {

		// The titles mean news, images and short video, and they follow the order of the addPage
		// calls.
		String[] titles = new String[]{"资讯", "图片", "短视频"};
		adapter.setBoldSelectedTab(true);
		adapter.setTabTextAppearance(R.style.viewpage_slidingTabTitle_red);
		adapter.addPage(titles[0], "hot", HotNewsListFragment.class, null);
		adapter.addPage(titles[1], "latest", HotImageListFragment.class, null);
		adapter.addPage(titles[2], "latest", HotVideoListFragment.class, null);
		// Runs after all pages are added, so index 0 is the news tab.
		adapter.updateTabBold(0);
	}

	@Override
	protected void initViews() {
		// With three pages, a limit of 3 keeps every tab's fragment alive once created, so
		// switching tabs does not rebuild a list.
		viewPager.setOffscreenPageLimit(3);
	}

}
