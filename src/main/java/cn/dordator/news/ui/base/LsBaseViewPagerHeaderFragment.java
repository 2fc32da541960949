/*
 * Base fragment for a page with a subclass-built header above a tab strip and view pager, all
 * inside a scrollable layout wrapped in pull-to-refresh. initWidget binds the views and wires the
 * tab, arrow and page-change listeners. It then calls initHeader, sets up refresh, calls
 * onPostInit and finally setupAdapter. Reloads go through the subclass's initViews: on a pull, on
 * an error-layout click and on a 9009 result. While resumed inside MainActivity it registers a
 * gesture detector that passes horizontal flings below the tab strip to resolveParamType.
 */
package cn.dordator.news.ui.base;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.common.adapter.ViewPageFragmentAdapter;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.ui.scrollablelayout.ScrollableHelper;
import cn.dordator.news.ui.scrollablelayout.ScrollableLayout;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.PagerSlidingTabStrip;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public abstract class LsBaseViewPagerHeaderFragment extends LsBaseFragment
		implements ViewPageFragmentAdapter.OnCurrentFragmentChanged, PagerSlidingTabStrip.OnClickTabListener,
		PagerSlidingTabStrip.OnPagerChangeLis {
	protected ViewPageFragmentAdapter adapter;
	protected HackyViewPager viewPager;
	private LinearLayout headerLayout;
	protected ImageView tabArrow;
	protected PtrClassicFrameLayout refreshLayout;
	protected ScrollableLayout scrollableLayout;
	protected PagerSlidingTabStrip tabStrip;
	protected EmptyLayout errorLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.base_viewpager_header_fragment;
	}

	@Override
	protected void initWidget(View view) {
		tabStrip = (PagerSlidingTabStrip) bindView(R.id.pager_tabstrip);
		viewPager = (HackyViewPager) bindView(R.id.hvp_fragment);
		refreshLayout = (PtrClassicFrameLayout) bindView(R.id.pcfl_header_frame);
		tabArrow = (ImageView) bindView(R.id.pager_tabarr);
		scrollableLayout = (ScrollableLayout) bindView(R.id.scrollable_layout);
		headerLayout = (LinearLayout) bindView(R.id.ll_header);
		errorLayout = (EmptyLayout) bindView(R.id.error_layout);
		errorLayout.setOnClickListener(this);
		errorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		// The adapter reports page switches back through onCurrentFragmentChanged, which keeps the
		// scrollable layout tied to the page being shown.
		adapter = new ViewPageFragmentAdapter(getChildFragmentManager(),
				tabStrip, viewPager);
		adapter.setFragmentChangedListener(this);
		tabStrip.setOnPagerChange(this);
		tabStrip.setOnClickTabListener(this);
		tabStrip.setScrollViewListener(new PagerSlidingTabStrip.ScrollViewListener() {

			@Override
			public void onScrollChanged(HorizontalScrollView scrollView, int l, int t,
					int oldl, int oldt) {
				// hide the arrow once the tabs are scrolled to the end
				if (scrollView.getScrollX() + scrollView.getWidth() == tabStrip
						.getChildAt(0).getMeasuredWidth()) {
					// Example: a scrollX of 300 plus a visible width of 720 equals a content width
					// of 1020, so the arrow goes; at a scrollX of 299 it stays.
					tabArrow.setVisibility(View.GONE);

				} else {
					tabArrow.setVisibility(View.VISIBLE);
				}
			}
		});
		tabArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each arrow tap moves the pager one page to the right of the current one.
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		});
		initHeader(headerLayout);
		initRefresh();
		onPostInit();
		setupAdapter(adapter);
		super.initWidget(view);
	}

	private void initRefresh() {
		refreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts only when the scrollable layout says pulling is allowed.
				return scrollableLayout.canPullToRefresh();
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The header stays open until the subclass calls refreshComplete after its reload
				// finishes.
				initViews();
			}
		});
		refreshLayout.setResistance(1.7f);
		refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
		refreshLayout.setDurationToClose(200);
		refreshLayout.setDurationToCloseHeader(1000);
		// With pull-to-refresh off, the refresh starts on release past 1.2 times the header height
		// rather than during the pull, and the header stays visible while refreshing.
		refreshLayout.setPullToRefresh(false);
		refreshLayout.setKeepHeaderWhenRefresh(true);
	}

	protected void onPostInit() {

	}

	protected abstract void initHeader(LinearLayout headerLayout);

	protected abstract void initViews();

	protected abstract void setupAdapter(ViewPageFragmentAdapter pageAdapter);

	protected abstract void onDataLoaded(Object data);

	@Override
	public void onTabClick(View tab, int position) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	protected void refreshComplete() {
		refreshLayout.refreshComplete();
	}

	protected void hideErrorLayout() {
		errorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
	}

	protected void showErrorType(int type) {
		// Only types 1 to 6 are applied and anything outside that range is ignored;
		// hideErrorLayout is the way to hide the overlay.
		if (type <= 6 && type >= 1) {
			errorLayout.setErrorType(type);
		}
	}

	@Override
	protected void widgetClick(View v) {
		if (v.getId() == errorLayout.getId()) {
			// Unlike the simple display fragment, a click here retries from every error state.
			errorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
			initViews();
		}
		super.widgetClick(v);
	}

	/**
	 * A page opened for a result (the publish pages) answers 9009 after a post: the lists reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code qualifies; only the result code is checked.
		if (resultCode == 9009) {
			initViews();
		}
	}

	@Override
	public void onCurrentFragmentChanged(Fragment fragment) {
		// Every page fragment must implement ScrollableContainer, or this cast throws when the
		// page changes.
		scrollableLayout.getHelper().setCurrentScrollableContainer(
				(ScrollableHelper.ScrollableContainer) adapter.getCurrentFragment());
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity fa = getActivity();
		// Registering in onResume and removing in onPause means only a resumed fragment receives
		// flings.
		if (fa != null && fa instanceof MainActivity) {
			((MainActivity) fa).addGestureDetector(gestureDetector);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		FragmentActivity fa = getActivity();
		if (fa != null && fa instanceof MainActivity) {
			((MainActivity) fa).removeGestureDetector(gestureDetector);
		}
	}

	protected void resolveParamType(boolean logonRight) {

	}


	GestureDetector gestureDetector = new GestureDetector(activity,
			new GestureDetector.OnGestureListener() {

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
					float startX = e1.getX(), startY = e1.getY(), endX = e2
							.getX(), endY = e2.getY();
					int[] location = new int[2];
					tabStrip.getLocationOnScreen(location);
					// Flings that move more than 100 px vertically, or that start above the bottom
					// edge of the tab strip on screen, are ignored.
					if (Math.abs(startY - endY) > 100 || e1.getRawY()< location[1]+tabStrip.getBottom()) {
						return false;
					}
					// Example: from x 500 to x 250 is 250 leftward, over 200, so
					// resolveParamType(true) is called; a rightward move of 250 gives false, and a
					// move of 150 either way does nothing.
					if (startX - endX > 200) {
						resolveParamType(true);
					} else if (endX - startX > 200) {
						resolveParamType(false);
					}
					// The fling is reported as not handled in every case.
					return false;
				}

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {

				}
			});
}
