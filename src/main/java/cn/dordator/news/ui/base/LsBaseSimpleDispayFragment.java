/*
 * Base fragment for a single scrolling detail page whose content comes from one background parse
 * step. loadData starts a ParserTask that runs parseResponse off the main thread and then hands
 * the result to onDataLoaded on the main thread. initViews is the subclass hook that both the
 * first setup and every retry go through. The shared errorLayout shows loading at start and is
 * hidden after a success unless hasResultData says otherwise. On failure it shows an error state,
 * and a click on that state turns it back into a retry.
 */
package cn.dordator.news.ui.base;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.ui.empty.EmptyLayout;

import org.kymjs.kjframe.http.KJAsyncTask;
import org.kymjs.kjframe.utils.StringUtils;

public abstract class LsBaseSimpleDispayFragment extends LsBaseFragment {
	protected ParserTask parserTask;
	protected EmptyLayout errorLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_simple_display_scrollview;
	}

	@Override
	protected void initWidget(View view) {
		// Loading state is set before the subclass hooks run, so the page shows progress until the
		// first parse finishes.
		errorLayout = (EmptyLayout) bindView(R.id.error_layout, true);
		errorLayout.setOnClickListener(this);
		errorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		initSubViews(view);
		initViews();
		super.initWidget(view);
	}

	protected void initSubViews(View view) {

	}

	protected void showNetworkError() {
		errorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
	}

	protected boolean hasResultData() {
		return false;
	}

	protected void loadData(String param) {
		startParser(param);
	}

	/**
	 * Cancelling first keeps at most one ParserTask running, and parserTask always refers to the
	 * newest one.
	 */
	private void startParser(String param) {
		cancelParser();
		parserTask = new ParserTask(param);
		parserTask.execute();

	}

	protected abstract void initViews();

	protected abstract Object parseResponse(String response)
			throws HttpResponseResultException;

	protected abstract void onDataLoaded(Object data);

	class ParserTask extends KJAsyncTask<Void, Void, Boolean> {
		/**
		 * Stays 0 unless parseResponse throws; handleErrorCode reads it only on the failure path.
		 */
		int errorCode = 0;

		private String param;
		private Object parsedData;

		public ParserTask(String param) {
			this.param = param;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs on the background thread, so parseResponse must not touch views; param is
				// the text given to loadData.
				parsedData = parseResponse(param);
				return true;
			} catch (HttpResponseResultException e) {
				errorCode = e.getCode();
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				onDataLoaded(parsedData);
				// With the default hasResultData returning false, every successful load hides the
				// overlay; a subclass returns true to keep it shown.
				if (!hasResultData()) {
					errorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
				}
			} else {
				// If the overlay is still visible, nothing has been shown yet, so it switches to
				// the error state; otherwise the content stays and only a toast appears.
				if (errorLayout.isShown()) {
					errorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
				} else {
					showToast("获取数据失败，请稍后重试");
				}
				handleErrorCode(errorCode);
			}
			super.onPostExecute(result);
		}

	}

	protected void handleErrorCode(int errorCode) {
		// For 204 the page shows the content-gone state and the title bar's right action is
		// cleared.
		if (errorCode == 204) {
			errorLayout.setErrorType(EmptyLayout.CONTENT_GONE);
			getTitleBuilder().setRightClickListener(null);
		}
	}

	@Override
	public void onDestroy() {
		cancelParser();
		super.onDestroy();
	}

	private void cancelParser() {
		if (parserTask != null) {
			parserTask.cancel(true);
			parserTask = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and the result code must be 9009; the hook then receives type 1.
		if (requestCode == 9009 && resultCode == 9009) {
			onResultReceived(1);
		}
	}

	public void onResultReceived(int type) {

	}

	@Override
	protected void widgetClick(View v) {
		if (v.getId() == errorLayout.getId()) {
			// Only these four error states trigger a retry; a click in any other state, including
			// loading, does nothing here.
			if (errorLayout.getErrorState() == 1
					|| errorLayout.getErrorState() == 9
					|| errorLayout.getErrorState() == 3
					|| errorLayout.getErrorState() == 5) {
				errorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
				initViews();
			}
		}
		super.widgetClick(v);
	}

	public void setTextViewText(int viewId, CharSequence text) {
		// When StringUtils.isEmpty(text) is true, the view is left untouched, with its earlier
		// visibility and text.
		if (!StringUtils.isEmpty(text)) {
			TextView tv = (TextView) bindView(viewId);
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);

		}
	}

	public void setImageViewUrl(int viewId, String url) {
		// The view is made visible before the load starts, even for a null or empty url.
		bindView(viewId).setVisibility(View.VISIBLE);
		ImageLoaderUtil.displayUrl(url, (ImageView) bindView(viewId));
	}
}
