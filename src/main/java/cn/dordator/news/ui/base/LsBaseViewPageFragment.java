/*
 * Base fragment with a tab strip over a view pager, whose pages the subclass adds in setupAdapter
 * after initViews has run. It records the selected position from both tab taps and swipes. Tapping
 * the tab that is already selected is then passed to the shown page as a title click.
 */
package cn.dordator.news.ui.base;

import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.common.adapter.ViewPageFragmentAdapter;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.PagerSlidingTabStrip;

public abstract class LsBaseViewPageFragment extends LsBaseFragment
		implements PagerSlidingTabStrip.OnClickTabListener, PagerSlidingTabStrip.OnPagerChangeLis {


	protected PagerSlidingTabStrip tabStrip;
	protected ViewPageFragmentAdapter adapter;
	protected HackyViewPager viewPager;
	private int currentPosition = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.base_viewpage_fragment;
	}

	@Override
	protected void initWidget(View view) {
		tabStrip = (PagerSlidingTabStrip) bindView(R.id.pager_tabstrip);
		viewPager = (HackyViewPager) bindView(R.id.hvp_fragment);
		adapter=new ViewPageFragmentAdapter(getChildFragmentManager(),tabStrip,viewPager);
		tabStrip.setOnPagerChange(this);
		tabStrip.setOnClickTabListener(this);
		initViews();
		setupAdapter(adapter);
		super.initWidget(view);
	}

	protected void initViews() {

	}

	protected abstract void setupAdapter(ViewPageFragmentAdapter adapter);

	@Override
	public void onTabClick(View tab, int position) {
		// Example: on page 2, tapping tab 2 calls onTitleClick on the current page if it
		// implements OnTitleClickListener; tapping tab 3 only records 3.
		if (position == currentPosition && adapter.getCurrentFragment()!=null) {
			if (adapter.getCurrentFragment() instanceof LsSimpleBackActivity.OnTitleClickListener) {
				((LsSimpleBackActivity.OnTitleClickListener) adapter.getCurrentFragment()).onTitleClick();
			}
		}
		currentPosition = position;
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;

	}
}
