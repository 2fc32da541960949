/*
 * A list adapter that fills its inherited data from a paged API at url. setParamsAndLoad resets
 * paging and either applies preloaded data or starts page 1, and loadNextPage sends the next
 * request and keeps its callback, whose presence marks a pending request. The success and failure
 * handlers are named as strings in each Q.ajax call, so they must keep these names. page is the
 * page last requested and pager the page last accepted; failures roll page back to pager. The
 * context must be an Activity, as it is cast on every callback path.
 */
package cn.dordator.news.widget;

import android.app.Activity;
import android.content.Context;

import cn.dordator.news.bean.Result;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LsAPIPagerAdapter extends LsSimpleAdapter {

	protected Object params;
	protected String url;
	protected int page, total;
	private AjaxCallback ajaxCallback;
	protected Result.CommonPager pager;
	protected OnAPIEventListener listener;

	public LsAPIPagerAdapter(Context context) {
		super(context);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setOnAPIEventListener(OnAPIEventListener listener) {
		this.listener = listener;
	}

	public static interface OnAPIEventListener {
		public void onRequestStart(String url, int page, Object params);

		public void onSuccess(String url, Result ret);

		public void onFailure(String url, AjaxStatus status);
	}

	public void onPageDataReady(List<Map<String, Object>> data) {

	}

	/**
	 * The comparison is by reference, so an equal but separate params object also cancels the
	 * pending request.
	 */
	public void setParamsAndLoad(Object params, final Object preValue) {
		// A pending request for other params is dropped; for the same params it is kept.
		if (params != this.params)
			this.cancelRequest();
		this.params = params;
		this.page = 0;
		this.total = 0;
		this.pager = null;
		// Preloaded data is applied at once as if it were a response, and the listener is told
		// with a null url.
		if (preValue != null) {
			handleData(preValue);
			if (listener != null) {
				Q.runOnUiThread((Activity) context, new Runnable() {

					@Override
					public void run() {
						listener.onSuccess(null, new Result(0, preValue));
					}
				});
			}
		} else {
			loadNextPage();
		}
	}

	public void loadNextPage() {
		// Incremented first: after a reset, page goes from 0 to 1.
		++this.page;

		if (page <= 1) {
			if (ajaxCallback != null) {
				// A pending request for the same url makes this call return, leaving page at 1.
				if (ajaxCallback.getUrl().equals(this.url))
					return;
				this.cancelRequest();
			}
			this.ajaxCallback = Q.ajax(
					Q.createQuery(context), url, params, this,
					"onHandleAPISuccess", "onHandleAPIFailure");
			if (listener != null) {
				Q.runOnUiThread((Activity) context, new Runnable() {

					@Override
					public void run() {
						listener.onRequestStart(url, page, params);
					}
				});
			}
		} else {
			if (hasPendingRequest()) {
				// Undoes the increment so a blocked call does not skip a page; with page 2
				// pending, page goes to 3 and back to 2.
				--this.page;
				return;
			}

			if (params == null) {
				params = "";
			}

			Map<String, Object> fields;
			// A String is parsed as a query; a Map is used as it is, so the page key is written
			// into the caller's map; any other type sends only the page.
			if (params instanceof String) {
				fields = new HashMap<String, Object>(StringUtils.parseQuery((String) params));
			} else if (params instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> tmp = (Map<String, Object>) params;
				fields = tmp;
			} else {
				fields = new HashMap<String, Object>();
			}

			fields.put("page", "" + this.page);
			String query = StringUtils.buildQuery(fields, false);

			this.ajaxCallback = Q.ajax(
					Q.createQuery(context), url, query, this,
					"onHandleAPISuccess", "onHandleAPIFailure");
			if (listener != null) {
				Q.runOnUiThread((Activity) context, new Runnable() {

					@Override
					public void run() {
						listener.onRequestStart(url, page, params);
					}
				});
			}
		}
	}

	protected void handleData(Object data) {
		// Each row map is copied, so the adapter's rows are separate from the parsed result.
		Result.Pager tmpPager = (new Result(0, data)).makePager();
		if (tmpPager instanceof Result.CommonPager) {
			final Result.CommonPager inPager = (Result.CommonPager) tmpPager;
			{
				int size = inPager.data.size();
				List<Map<String, Object>> tmp = new ArrayList<Map<String, Object>>(
						size);
				for (int i = 0; i < size; ++i) {
					Map<String, Object> m = new HashMap<String, Object>(
							inPager.data.get(i));
					tmp.add(m);
				}
				inPager.data = tmp;
			}

			// Page 1 always replaces the data and resets page; any other page is applied only when
			// it equals the page requested, so a reply for requested page 3 that says page 2 is
			// dropped.
			if (inPager.page == 1) {
				this.page = inPager.page;
				this.total = inPager.total;
				this.pager = inPager;
				onPageDataReady(inPager.data);
				Q.runOnUiThread((Activity) context, new Runnable() {

					@Override
					public void run() {
						setData(inPager.data);
						notifyDataSetChanged();
					}
				});
			} else if (inPager.page == this.page) {
				this.total = inPager.total;
				this.pager = inPager;
				onPageDataReady(inPager.data);
				Q.runOnUiThread((Activity) context, new Runnable() {

					@Override
					public void run() {
						appendData(inPager.data);
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	public boolean onHandleAPIFailure(String url, AjaxStatus status) {
		ajaxCallback = null;
		// Rolls page back to the last accepted page so the next loadNextPage asks again; pager at
		// 2 after a failed page 3 leaves page at 2, and the next call requests 3.
		if (this.pager != null) {
			this.page = this.pager.page;
		} else {
			this.page = 0;
		}
		if (listener != null) {
			listener.onFailure(url, status);
		}
		return true;
	}

	public void onHandleAPISuccess(String url, Result ret) {
		if (ret.OK()) {
			// Data for a url other than the current one is not applied, but the listener is still
			// told.
			if(url.equals(this.url)) {
				this.handleData(ret.getData());
			}
			if (listener != null) {
				listener.onSuccess(url, ret);
			}
		} else {
			// A non-OK result rolls page back like a failure and is reported with status 200.
			this.page = this.pager != null ? this.pager.page : 0;
			if (listener != null) {
				listener.onFailure(url, new AjaxStatus(200, ""));
			}
		}
		// Cleared only after handling, so hasPendingRequest stays true while handleData runs.
		ajaxCallback = null;
	}

	public Result.CommonPager getPager() {
		return this.pager;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean hasPendingRequest() {
		return ajaxCallback != null;
	}

	public void cancelRequest() {
		if (ajaxCallback != null) {
			ajaxCallback.abort();
			ajaxCallback = null;
		}
	}
}
