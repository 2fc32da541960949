/*
 * Drives a ViewPager whose pages are fragments built from ViewPageInfo entries, and keeps a
 * PagerSlidingTabStrip of inflated tabs in step with them. Adding a page inflates and styles a
 * tab, appends it to the strip, records its title view and info, then refreshes the pager. getItem
 * creates fragments lazily from the stored class and args. setPrimaryItem tracks the shown
 * fragment, notifies a listener and can bold its tab. Style setters and setScrollableHelper affect
 * only tabs and fragments created after they are called.
 */
package cn.dordator.news.common.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.ui.base.LsBaseScrollableRecyclerViewFragment;
import cn.dordator.news.ui.scrollablelayout.ScrollableHelper;
import cn.dordator.news.widget.BadgeView;
import cn.dordator.news.widget.PagerSlidingTabStrip;
import cn.dordator.news.widget.ViewPageInfo;

import java.util.ArrayList;

public class ViewPageFragmentAdapter extends FragmentStatePagerAdapter {

	private final ViewPager viewPager;
	protected PagerSlidingTabStrip tabStrip;
	private ScrollableHelper scrollableHelper;
	/**
	 * Index-aligned with tabTitleViews and the strip's tabs; addTab, removePage and removeAllPages
	 * change all three together.
	 */
	private final ArrayList<ViewPageInfo> pageInfos = new ArrayList<ViewPageInfo>();
	/**
	 * Every fragment getItem creates is appended here and nothing shown removes entries, so this
	 * list is not index-aligned with pageInfos.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private final Context context;
	private Fragment currentFragment;
	private int tabTextAppearance;
	/**
	 * Color state list resource id, not a color value; 0 leaves the layout's own colors.
	 */
	private int tabTextColor;
	private int tabHeight;
	private boolean singlePage;
	private OnCurrentFragmentChanged fragmentChangedListener;

	private boolean boldSelectedTab = false;
	private ArrayList<TextView> tabTitleViews = new ArrayList<TextView>();// 成员子视图

	public void setScrollableHelper(ScrollableHelper scrollableHelper) {
		this.scrollableHelper = scrollableHelper;
	}

	public ViewPageFragmentAdapter(FragmentManager fm, PagerSlidingTabStrip tabStrip, ViewPager viewPager) {

		super(fm);
		this.context = viewPager.getContext();
		this.tabStrip = tabStrip;
		this.viewPager = viewPager;
		// The adapter attaches itself while still empty, so the pager starts with zero pages, and
		// the strip is bound only after that.
		this.viewPager.setAdapter(this);
		this.tabStrip.setViewPager(this.viewPager);

	}

	public void setSinglePage(boolean singlePage) {
		this.singlePage = singlePage;
	}

	public void setTabHeight(int tabHeight) {
		this.tabHeight = tabHeight;
	}

	public void setTabTextColor(int tabTextColor) {
		this.tabTextColor = tabTextColor;
	}

	public void setFragmentChangedListener(OnCurrentFragmentChanged fragmentChangedListener) {
		this.fragmentChangedListener = fragmentChangedListener;
	}

	public void setTabTextAppearance(int tabTextAppearance) {
		this.tabTextAppearance = tabTextAppearance;
	}

	/**
	 * 是否要开启字体的选中加粗
	 * 
	 * @param boldSelectedTab
	 */
	public void setBoldSelectedTab(boolean boldSelectedTab) {
		this.boldSelectedTab = boldSelectedTab;
	}

	/**
	 * 获取所有的子元素 子元素用于改变其加粗状态
	 */
	public ArrayList<TextView> getTabTitleViews() {
		return tabTitleViews;
	}

	/**
	 * 添加分页。
	 * 
	 * @param title
	 *            分页的标题。
	 * @param classSource
	 *            分页的对应Fragment类型。
	 * @param args
	 *            分页参数。
	 */
	public void addPage(String key, String title, Class<?> classSource, Bundle args) {
		addTab(new ViewPageInfo(key, title, classSource, args));
	}

	public void addPages(ArrayList<ViewPageInfo> pages) {
		for (ViewPageInfo pageInfo : pages) {
			addTab(pageInfo);
		}
	}

	/**
	 * 添加Tab
	 * 
	 */
	private void addTab(ViewPageInfo viewPageInfo) {

		if (viewPageInfo != null) {
			View viewPageItemView = LayoutInflater.from(context).inflate(
					R.layout.base_viewpage_fragment_tab_item, null, false);
			TextView viewPageItemTitleView = (TextView) viewPageItemView.findViewById(R.id.tab_title);
			BadgeView view = (BadgeView) viewPageItemView.findViewById(R.id.tab_mes);
			view.hide();
			tabTitleViews.add(viewPageItemTitleView);
			viewPageItemTitleView.setText(viewPageInfo.title);
			// For appearance, color and height alike, 0 means not configured.
			if (tabTextAppearance != 0) {
				viewPageItemTitleView.setTextAppearance(context, tabTextAppearance);
			}
			if (tabTextColor != 0) {
				viewPageItemTitleView.setTextColor(context.getResources().getColorStateList(tabTextColor));
			}

			if (tabHeight != 0) {
				viewPageItemTitleView.getLayoutParams().height = tabHeight;
			}
			tabStrip.addTab(viewPageItemView);
			pageInfos.add(viewPageInfo);
			// Refreshes after every tab, so addPages with n pages refreshes n times.
			notifyDataSetChanged();
		}

	}

	/**
	 * 更新标签文字是否加粗
	 * 
	 * @param position
	 */
	public void updateTabBold(int position) {
		// Sets fake bold only on the title at position and clears it on the rest; a position
		// outside the list clears them all.
		if (tabTitleViews != null) {
			for (int i = 0; i < tabTitleViews.size(); i++) {
				TextView titleView = tabTitleViews.get(i);
				TextPaint textPaint = titleView.getPaint();
				if (i == position) {
					textPaint.setFakeBoldText(true);
				} else {
					textPaint.setFakeBoldText(false);
				}
				titleView.postInvalidate();
			}
		}
	}

	/**
	 * 删除第一页
	 */
	public void removeFirstPage() {
		removePage(0);
	}

	/**
	 * 删除某一页。
	 * 
	 * @param index
	 *            指定页下标。
	 */
	public void removePage(int index) {
		// Out-of-range indexes are clamped: -2 removes the first page, and 7 with three pages
		// removes the last; an empty adapter is left untouched.
		if (!pageInfos.isEmpty()) {
			if (index < 0) {
				index = 0;
			}
			if (index >= pageInfos.size()) {
				index = pageInfos.size() - 1;
			}
			pageInfos.remove(index);
			tabTitleViews.remove(index);
			tabStrip.removeTab(index, 1);
			notifyDataSetChanged();
		}
	}

	/**
	 * 获取所有页面实体对象
	 * 
	 */
	public ArrayList<ViewPageInfo> getPageInfos() {
		return pageInfos;
	}

	/**
	 * 删除所有分页。
	 */
	public void removeAllPages() {
		if (!pageInfos.isEmpty()) {
			tabStrip.removeAllTabs();
			pageInfos.clear();
			tabTitleViews.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// With singlePage set, three pages still report a count of 1, and zero pages report 0.
		return singlePage ? Math.min(1, pageInfos.size()) : pageInfos.size();
	}

	@Override
	public int getItemPosition(Object object) {

		// Every fragment is reported as gone on each refresh, so the pager destroys it and
		// recreates it through getItem after any add or remove.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {

		ViewPageInfo info = pageInfos.get(position);

		// Builds a fresh instance from the class name and stored args on each call;
		// Fragment.instantiate needs a public no-argument constructor.
		Fragment fragment = Fragment.instantiate(context, info.fragmentClass.getName(), info.args);

		// Gets whatever helper is set so far, which is null if setScrollableHelper has not been
		// called.
		if (fragment instanceof LsBaseScrollableRecyclerViewFragment) {

			((LsBaseScrollableRecyclerViewFragment) fragment).setScrollableHelper(scrollableHelper);

		}

		fragments.add(fragment);
		return fragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// The pager calls this repeatedly for the same page, so the listener fires only when the
		// primary fragment actually changes.
		if (currentFragment != fragment) {
			currentFragment = fragment;
			if (fragmentChangedListener != null) {
				fragmentChangedListener.onCurrentFragmentChanged(currentFragment);
			}
		}

		if (boldSelectedTab) {
			updateTabBold(position);
		}

		super.setPrimaryItem(container, position, object);
	}

	@Override
	public CharSequence getPageTitle(int position) {

		ViewPageInfo titleObj = pageInfos.get(position);
		return titleObj.title;
	}

	/**
	 * 获取当前分页对应的Fragment。
	 * 
	 * @return 当前分页对应的Fragment。
	 */
	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public ArrayList<Fragment> getFragments() {
		return fragments;
	}

	public interface OnCurrentFragmentChanged {
		void onCurrentFragmentChanged(Fragment fragment);
	}

}
