/*
 * Base for a page with a header, a sticky header and pull-to-refresh around a ScrollableLayout.
 * initWidget binds the views, sets the empty layout to loading, hands both headers to the subclass
 * and configures the PtrClassicFrameLayout. A refresh, whether from pulling or from tapping the
 * empty layout, calls onRefreshRequested; the subclass ends it with completeRefresh and picks the
 * result state with hideEmptyLayout or setErrorState.
 */
package cn.dordator.news.ui.base;

import android.view.View;
import android.widget.LinearLayout;

import cn.dordator.news.R;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.ui.scrollablelayout.ScrollableLayout;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public abstract class LsBaseScrollavleContentViewFragment extends
		LsBaseFragment {
	protected PtrClassicFrameLayout ptrFrame;
	protected ScrollableLayout scrollableLayout;
	protected EmptyLayout emptyLayout;
	protected LinearLayout contentLayout;
	private LinearLayout headerLayout;
	private LinearLayout stickyHeaderLayout;
	@Override
	protected int getLayoutId() {
		return R.layout.base_scrollrecycler_heard_fragment;
	}


	@Override
	protected void initWidget(View view) {
		ptrFrame = bindView(R.id.pcfl_header_frame);
		scrollableLayout = bindView(R.id.scrollable_layout);
		headerLayout = bindView(R.id.ll_header);
		stickyHeaderLayout = bindView(R.id.ll_stick_header);
		emptyLayout = bindView(R.id.error_layout);
		emptyLayout.setOnClickListener(this);
		emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		// Headers are bound before pull-to-refresh is set up and before super.initWidget runs.
		bindHeader(headerLayout);
		bindStickyHeader(stickyHeaderLayout);
		initPullToRefresh(); 
		super.initWidget(view);
	}

	private void initPullToRefresh() {
		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {

				// A pull can start only when the scrollable layout allows it.
				return scrollableLayout.canPullToRefresh();
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				onRefreshRequested();
			}
		});
		ptrFrame.setResistance(1.7f);
		ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrame.setDurationToClose(200);
		ptrFrame.setDurationToCloseHeader(1000);
		// With pull-to-refresh off, the refresh starts on release rather than while pulling; the
		// header stays shown until completeRefresh.
		ptrFrame.setPullToRefresh(false);
		ptrFrame.setKeepHeaderWhenRefresh(true);
	}
	
	protected void completeRefresh(){
		ptrFrame.refreshComplete();
	}
	protected void hideEmptyLayout(){
		emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
	}
	
	protected void setErrorState(int errorState){
		// Only states 1 through 6 are applied; for example 0 or 7 leaves the layout as it is.
		if(errorState > 6 || errorState < 1) return;
		emptyLayout.setErrorType(errorState);
	}
	
	@Override
	protected void widgetClick(View v) {
		int vid = v.getId();
		if (vid == emptyLayout.getId()) {
			 // Any tap on the empty layout shows loading and asks for a refresh, whatever its
			 // current state.
			 emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
			 onRefreshRequested();
			
		}
		super.widgetClick(v);
	}
	
	protected abstract void onRefreshRequested();
	protected abstract  void bindHeader(LinearLayout header);
	protected abstract void bindData(Object item);
	protected abstract void bindStickyHeader(LinearLayout header);
}
