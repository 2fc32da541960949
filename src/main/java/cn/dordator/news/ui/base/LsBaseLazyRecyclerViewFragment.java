/*
 * List fragment that loads page 1 when its view is first built and turns visibility hints into
 * show and hide callbacks. reloadData is overridden to do nothing, so the parent's initWidget
 * starts no load and onCreateView loads instead. The first visible hint goes to lazyLoad and the
 * first hidden hint to onFirstPageHide; later hints, and resumes after the first, go to onPageShow
 * and onPageHide.
 */
package cn.dordator.news.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.bean.Entity;

public abstract class LsBaseLazyRecyclerViewFragment<T extends Entity>
		extends LsBaseListRecyclerViewFragment<T> {
	private boolean loadedOnce;
	private boolean skipFirstResume = true;
	private boolean firstVisibleHint = true;
	private boolean firstHiddenHint = true;


	@Override
	protected void reloadData() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first onResume does not call onPageShow; later resumes do while the page is visible
		// to the user.
		if (skipFirstResume) {
			skipFirstResume = false;
			return;
		}
		if (getUserVisibleHint()) {
			onPageShow();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getUserVisibleHint()) {
			onPageHide();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (firstVisibleHint) {
				firstVisibleHint = false;
				lazyLoad();
			} else {
				onPageShow();
			}
		} else {
			if (firstHiddenHint) {
				firstHiddenHint = false;
				onFirstPageHide();
			} else {
				onPageHide();
			}
		}
	}

	public void loadFirstPage() {
		loadPage(1);
	}

	/**
	 * 通知当前fragment对用户可见
	 */
	public void onPageShow() {
	}

	public void onFirstPageHide() {
	}

	/**
	 * 通知当前fragment对用户不可见
	 */
	public void onPageHide() {
	}

	/**
	 * 显示第一页内容。子类可重写此方法，以自定义第一页内容显示逻辑。
	 */
	public synchronized void lazyLoad() {
		// The first call only marks loadedOnce, since onCreateView already loads page 1; any later
		// call reloads page 1.
		if (loadedOnce) {
			loadFirstPage();
		} else {
			loadedOnce = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Checked before super runs, because building the view sets fragmentRootView. Page 1 is loaded only for a
		// newly built view, not a reused one.
		boolean initViewFlag = fragmentRootView == null;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (initViewFlag) {
			loadPage(1);
		}
		return view;
	}
}
