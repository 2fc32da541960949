/*
 * Base for paged list pages on a RefreshRecyclerView: subclasses supply loadPage, parseList and
 * the adapter, and this class turns responses into list updates. A response body passed to
 * parseJsonAsync is parsed by a ParserTask, which stores the page numbers and listEntity and then
 * calls showData or the failure path. showData replaces items for page 0 or 1 and appends them
 * otherwise, sets the empty layout and the refresh mode, then runs the resolveParamType,
 * onListUpdated and onListShown hooks. Pull-down reloads page 1, load-more asks for currentPage +
 * 1, and a tap on the empty layout in certain states reloads.
 */
package cn.dordator.news.ui.base;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.refreshrecyclerview.RefreshRecyclerView;
import cn.dordator.news.widget.refreshrecyclerview.adapter.RefreshRecyclerViewAdapter;
import cn.dordator.news.widget.refreshrecyclerview.listener.OnBothRefreshListener;
import cn.dordator.news.widget.refreshrecyclerview.manager.RecyclerMode;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kymjs.kjframe.http.KJAsyncTask;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;

public abstract class LsBaseListRecyclerViewFragment<T extends Entity>
		extends LsBaseFragment implements LsSimpleBackActivity.OnTitleClickListener,
		RefreshRecyclerViewAdapter.OnItemClickListener, RefreshRecyclerViewAdapter.OnItemLongClickListener,
		OnBothRefreshListener {
	/**
	 * The latest parse task; parseInBackground cancels the previous one before starting a new one.
	 */
	protected LsBaseListRecyclerViewFragment<T>.ParserTask parserTask;
	/**
	 * 0 until the first successful parse; ParserTask sets both page fields from the parsed list
	 * entity.
	 */
	protected int currentPage = 0;
	protected int totalPage = 0;
	protected RefreshRecyclerView refreshRecyclerView;
	protected RefreshRecyclerAdapterManager adapterManager;
	protected LsBaseRecyclerViewAdapter<T> adapter;
	protected ListEntityInterface<T> listEntity;
	protected EmptyLayout emptyLayout;

	public EmptyLayout getEmptyLayout() {
		return emptyLayout;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_pull_refresh_list_recyclerview;
	}

	@Override
	protected void initWidget(View view) {
		// Views are bound first because initAdapter and reloadData use them.
		refreshRecyclerView = bindView(R.id.content_list_recyclerview);
		emptyLayout = bindView(R.id.error_layout, true);
		emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		emptyLayout.setOnClickListener(this);
		// The adapter must exist before reloadData, since showData writes into it.
		initAdapter();
		initExtraViews();
		// Starts the first load; subclasses that defer loading override reloadData.
		reloadData();
		super.initWidget(view);
	}

	protected boolean isListEmpty() {
		// True when no pages are known or the adapter holds nothing; for example totalPage 0
		// counts as empty even if items remain.
		return totalPage < 1 || adapter.getItemCount() <= 0;
	}

	protected void reloadData() {
		emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		loadPage(1);
	}

	protected void showData(List<T> data) {
		if (data == null) {
			// A null list is treated as empty, so page 1 clears the adapter and later pages append
			// nothing.
			data = new ArrayList<T>();
		}
		if (currentPage == 0 || currentPage == 1) {
			// 第一页
			adapter.setItems(data);
		} else {
			adapter.appendItems(data);
		}
		// With no items, isListEmpty also holds, so NODATA shows whenever the adapter is empty
		// after the update.
		if (adapter.getItemCount() == 0 && isListEmpty()) {
			emptyLayout.setErrorType(EmptyLayout.NODATA);
		} else {
			emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
		}
		// Loading more is offered only while totalPage exceeds currentPage and the page enables it.
		// For example, page 3 of 3 leaves only the top refresh.
		if (!this.hasMorePages() || !isLoadMoreEnabled()) {
			refreshRecyclerView.setMode(RecyclerMode.TOP);
		} else
			refreshRecyclerView.setMode(RecyclerMode.BOTH);
		// Called with true after each successful update; failures call it with false from
		// onLoadFailed.
		resolveParamType(true);
		onListUpdated();
		onListShown();
	}

	protected boolean hasMorePages() {
		return totalPage > currentPage;
	}

	/**
	 * When false, the list offers only the pull-down refresh and never loads more pages.
	 */
	protected boolean isLoadMoreEnabled() {
		return true;
	}

	protected void initAdapter() {
		refreshRecyclerView.getRecyclerView().setHasFixedSize(true);
		adapter = createAdapter();
		adapterManager = new RefreshRecyclerAdapterManager(adapter,
				createLayoutManager());
		// The fragment handles refresh, item click and long click; the mode starts as BOTH and
		// showData narrows it once a page is shown.
		adapterManager.setOnBothRefreshListener((OnBothRefreshListener) this);
		adapterManager.setOnItemClickListener((RefreshRecyclerViewAdapter.OnItemClickListener) this);
		adapterManager.setOnItemLongClickListener((RefreshRecyclerViewAdapter.OnItemLongClickListener) this);
		adapterManager.setMode(RecyclerMode.BOTH);
		adapterManager.attachTo(refreshRecyclerView, activity);
		// Hook order: configureAdapterManager, then onAdapterManagerBound, both after attachTo.
		configureAdapterManager(adapterManager);
		onAdapterManagerBound(adapterManager);
	}

	protected RecyclerView.LayoutManager createLayoutManager() {
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		return manager;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case 9009:
			// Result code 9009 is the only one handled; it calls onItemInserted with 1, which does
			// nothing unless a subclass overrides it.
			onItemInserted(1);
			break;
		default:
			break;
		}
	}

	public void onItemInserted(int insertedItemLayout) {

	}

	@Override
	protected void widgetClick(View v) {
		int vid = v.getId();
		if (vid == emptyLayout.getId()) {
			int emptyErrorState = emptyLayout.getErrorState();
			// A tap on the empty layout reloads only in error states 1, 3 and 5; in other states
			// it is ignored here.
			if (emptyErrorState == 1
					|| emptyErrorState == 3
					|| emptyErrorState == 5) {
				reloadData();
			}
		}

		super.widgetClick(v);
	}

	protected void configureAdapterManager(RefreshRecyclerAdapterManager adapterManager) {

	}

	protected void onAdapterManagerBound(RefreshRecyclerAdapterManager adapterManager) {
	}

	protected abstract LsBaseRecyclerViewAdapter<T> createAdapter();

	protected void onListUpdated() {
	}

	protected void onListShown() {
	}

	protected void resolveParamType(boolean success) {
	}

	protected void handleErrorCode(int errorCode) {
		switch (errorCode) {
		// Error code 204 shows CONTENT_GONE and removes the title bar's right-click listener;
		// other codes keep the state set by onLoadFailed.
		case 204:
			emptyLayout.setErrorType(EmptyLayout.CONTENT_GONE);
			getTitleBuilder().setRightClickListener((View.OnClickListener) null);
			break;
		default:
			break;
		}
	}

	protected void initExtraViews() {
	}

	@Override
	public void onItemClick(View view, RecyclerView.ViewHolder holder,
			int pos) {
		// Clicks on an empty list are ignored, since there is no item to pass on.
		if (adapter.getItems() == null || adapter.getItems().isEmpty()) {
			return;
		}
		T item = (T) adapter.getItems().get(pos);
		// The link is opened only when it is non-empty and its link type is "url" in any letter
		// case; all other items go to onItemClicked.
		if (StringUtils.isEmpty(item.getLink())
				|| !"url".equalsIgnoreCase(item.getLinkType())
				|| StringUtils.isEmpty(item.getLink())) {
			onItemClicked(view, item, pos);
		} else {
			openLink(item.getLink());
		}
	}

	protected abstract void onItemClicked(View view, T item, int position);

	protected void onItemLongClicked(View view, T item, int position) {
	}

	@Override
	public boolean onItemLongClick(View view,
			RecyclerView.ViewHolder holder, int pos) {
		if (adapter.getItems() == null || adapter.getItems().isEmpty()) {
			// On an empty list the long click is reported as handled; otherwise onItemLongClicked
			// runs and false is returned.
			return true;
		}
		T item = (T) adapter.getItems().get(pos);
		onItemLongClicked(view, item, pos);
		return false;
	}

	@Override
	public void onTitleClick() {
		if (isScrollToTopEnabled()) {
			// Tapping the title scrolls back to the first item unless a subclass disables it.
			refreshRecyclerView.getRecyclerView().smoothScrollToPosition(0);
		}

	}

	protected boolean isScrollToTopEnabled() {
		return true;
	}

	/**
	 * Parses one response body: doInBackground fills listEntity, currentPage, totalPage and data,
	 * and onPostExecute shows them or runs the failure path.
	 */
	class ParserTask extends KJAsyncTask<Void, Void, Boolean> {
		private String json;
		private List<T> data;
		private boolean parserError = false;
		private int errorCode = 0;

		public ParserTask(String json) {
			this.json = json;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Only HttpResponseResultException is caught; it sets parserError and keeps the code
			// for handleErrorCode.
			try {
				listEntity = parseList(json);
				currentPage = listEntity.getCurrentPage();
				totalPage = listEntity.getMaxPage();
				data = listEntity.getItems();
			} catch (HttpResponseResultException e) {
				parserError = true;
				errorCode = e.getCode();
				e.printStackTrace();
			}
			// Always true; the outcome travels in parserError rather than in the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!parserError) {
				showData(data);
			} else {
				// onLoadFailed runs before handleErrorCode, so a code-specific state such as
				// CONTENT_GONE replaces the generic one.
				onLoadFailed();
				handleErrorCode(errorCode);
			}
			// The refresh indicator is stopped after both success and failure.
			finishRefresh();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onRefresh() {
		loadPage(1);
	}

	@Override
	public void onLoadMore() {
		loadNextPage();
	}

	protected void loadNextPage() {
		// Example: on page 2 of 3 this loads page 3; on page 3 of 3 nothing is requested.
		if (currentPage + 1 <= totalPage) {
			loadPage(currentPage + 1);
		}
	}

	protected void finishRefresh() {
		adapterManager.onRefreshCompleted();
	}

	private void cancelParserTask() {
		if (parserTask != null) {
			parserTask.cancel(true);
			parserTask = null;
		}
	}

	private void parseInBackground(String result) {
		// Any earlier task is asked to cancel and dropped, so parserTask refers to the newest
		// response's task.
		cancelParserTask();
		parserTask = new ParserTask(result);
		parserTask.execute();
	}

	private void saveJsonCache(String result) {
		String jsonSavePath = (AppContext.getInstance().getExternalCacheDir() != null ? AppContext
				.getInstance().getExternalCacheDir() : AppContext.getInstance()
				.getCacheDir()) + "/";
		File fileDir = new File(jsonSavePath + System.currentTimeMillis() / 1000 + ".json");
		KJLoger.debug("file debug = " + fileDir);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fileDir);
			fos.write(result.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 遍历文件夹
		File fs[] = new File(jsonSavePath).listFiles();
		for (File f : fs) {
			if (!f.isDirectory()) {
				String childName = f.getName();
				try {
					if (childName.endsWith("json")
							&& (int) (System.currentTimeMillis() / 1000)
									- Integer.valueOf(childName.replace(".json", "")) > 60
							&& f.exists() && f.isFile()) {
						f.delete();
					}
				} catch (Exception e) {
					KJLoger.debug(e.toString());
				}
			}
		}
	}

	/**
	 * Subclasses hand a response body here to have it parsed and shown.
	 */
	protected void parseJsonAsync(String result) {
		parseInBackground(result);
	}

	protected void onLoadFailed() {
		// When SystemTool.checkNet reports true and a page was already parsed, only the refresh indicator
		// stops. Otherwise the empty layout shows error state 1.
		if (SystemTool.checkNet(AppContext.getInstance())
				&& currentPage != 0) {
			finishRefresh();
		} else {
			emptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
		}
		// resolveParamType(false) runs in both branches.
		resolveParamType(false);
	}

	protected abstract ListEntityInterface<T> parseList(String json)
			throws HttpResponseResultException;

	protected abstract void loadPage(int page);
}
