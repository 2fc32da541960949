/*
 * Runs a keyword search over life items, with an optional category, and shows saved search history
 * and hot labels while the search field is empty. Results of cache loads are posted to a Handler,
 * which redraws the history list or the label grid. A typed search, a history tap and a hot-label
 * tap all end in loadPage(1). A server reply is applied only if its keyword still matches the
 * field text. historyMap is shared by the history rows, performSearch and clearHistory, and it is
 * saved after every change.
 */
package cn.dordator.news.feature.life;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.bean.life.LifeList;
import cn.dordator.news.bean.life.LifeSearchLabels;
import cn.dordator.news.feature.life.support.LifeCateAdapter;
import cn.dordator.news.feature.life.support.LifeHotLabelAdapter;
import cn.dordator.news.feature.life.support.LifeSearchResultAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.CacheUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.LsFullyGridLayoutManager;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.StringUtils;

public class LifeSearchFragment extends
		LsBaseListRecyclerViewFragment<LifeItem> implements TextWatcher,
		TextView.OnEditorActionListener {

	/**
	 * The two message codes tell handleMessage whether a message carries a history map or only
	 * asks for the hot labels to be redrawn.
	 */
	private static final int MSG_SHOW_HISTORY = 101;
	private static final int MSG_SHOW_HOT_LABELS = 102;
	@BindView(id = R.id.et_search)
	private EditText mEtSearch;
	@BindView(click = true, id = R.id.tv_cancel)
	private TextView mTvCancel;

	@BindView(click = true, id = R.id.iv_delete)
	private ImageView mIvDelete;

	// 历史记录相关的view
	@BindView(id = R.id.sv_history)
	private ScrollView mSvHistory;
	@BindView(id = R.id.rl_search_history)
	private LinearLayout mRlHistory;
	@BindView(id = R.id.ll_search_history_container)
	private LinearLayout mLlHistoryContainer;

	@BindView(click = true, id = R.id.iv_clear_history)
	private ImageView mIvClearHistory;

	// 热门标签布局
	@BindView(id = R.id.ll_hot)
	private LinearLayout mLlHot;
	@BindView(id = R.id.lrv_hot_labels)
	private RecyclerView mLrvHotLabels;
	private LifeHotLabelAdapter hotLabelAdapter;

	// 分类选择
	@BindView(id = R.id.tv_category)
	private TextView tvCaegory;

	@BindView(id = R.id.ll_category)
	private LinearLayout mBtnToggle;
	// 当前分类Id
	private int categoryId = 0;
	private PopupWindow categoryPopup;
	private View categoryView;

	// 保存在本地的历史记录Map--key为记录名称,value为记录搜索的时间
	private Map<String, Long> historyMap = new HashMap<String, Long>();
	// 热门标签
	private ArrayList<LifeSearchLabels.Labels> hotLabels = new ArrayList<LifeSearchLabels.Labels>();
	// 分类标签
	private ArrayList<LifeSearchLabels.Labels> categoryLabels = new ArrayList<LifeSearchLabels.Labels>();
	private String defaultKeyword = "";
	/**
	 * Keyword sent with each request, set by performSearch and by a hot-label tap; reply callbacks
	 * compare it case-insensitively with the live field text to drop replies for an older keyword.
	 */
	private String searchKeyword = "";
	// 标记历史记录是否变更，来更新搜索历史显示
	boolean historyDirty = false;

	// 后台线程的数据处理Handler
	private Handler handler = new Handler() {
		// A Handler built with no Looper uses the looper of the thread that creates it, so both
		// cache callbacks reach the views through this method.
		@Override
		public void handleMessage(Message msg) {
			// 最后一次的搜索历史
			if (msg.what == MSG_SHOW_HISTORY) {
				// msg.obj is the map passed to onHistoryLoaded in loadSearchHistory.
				Map<String, Long> history = (Map<String, Long>) msg.obj;
				showSearchHistory(history);
			} else if (msg.what == MSG_SHOW_HOT_LABELS) {
				showHotLabels();
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_life_search;
	}

	/**
	 * Makes the keyboard open at once and loads labels and history before any search; emptyLayout
	 * is hidden so no placeholder shows until a search returns.
	 */
	@Override
	protected void initExtraViews() {
		mEtSearch.setHint("请输入搜索关键词");
		mEtSearch.setOnEditorActionListener(this);
		mEtSearch.addTextChangedListener(this);
		getTitleBuilder().getTitleBarView().setVisibility(View.GONE);
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		mBtnToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoryPopup();
			}
		});
		// Starts the cache load of the hot and category labels; showHotLabels runs once they
		// arrive.
		cancelParserTask();
		loadSearchHistory();
		emptyLayout.setNoDataContent("您搜索的关键词不存在\n请更换关键词");
		emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Emptying the field brings back the history panel and hides the results. History is reloaded
	 * only when historyDirty is set. For example, searching "tea" sets the flag, so clearing the
	 * field afterwards redraws the list with "tea" in it.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (StringUtils.isEmpty(s.toString())) {
			mIvDelete.setVisibility(View.GONE);
			mSvHistory.setVisibility(View.VISIBLE);
			refreshRecyclerView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			if (historyDirty) {
				historyDirty = false;
				loadSearchHistory();
			}
		} else {
			mIvDelete.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 获取推荐标签
	 */
	private void cancelParserTask() {
		CacheUtils.loadLifeSearchLabels(new CacheUtils.onGetLifeSearchLabelsListener() {
			@Override
			public void onLabelsLoaded(LifeSearchLabels labels) {
				// Category labels are replaced only when the hot list is non-null. The message is
				// still sent if it is null, and showHotLabels then hides the section.
				if (labels != null) {
					if (labels.getHotSearch() != null) {
						hotLabels = labels.getHotSearch();
						categoryLabels = labels.getAskCategory();
					}
					Message message = handler.obtainMessage();
					message.what = MSG_SHOW_HOT_LABELS;
					handler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * 获取搜索历史
	 */
	private void loadSearchHistory() {
		CacheUtils
				.loadLifeSearchHistory(new CacheUtils.OnGetLifeSearchHistoryListener() {

					@Override
					public void onHistoryLoaded(Map<String, Long> history) {
						Message message = handler.obtainMessage();
						message.what = MSG_SHOW_HISTORY;
						message.obj = history;
						handler.sendMessage(message);
					}
				});
	}

	/**
	 * 显示搜索历史记录
	 */
	private void showSearchHistory(Map<String, Long> history) {
		// The input is copied, so row deletions change only historyMap. The container is emptied
		// and rebuilt on each call, in the iteration order of the given map; timestamps are not
		// used for sorting here.
		if (history.size() > 0) {
			mRlHistory.setVisibility(View.VISIBLE);
			historyMap = new HashMap<String, Long>(history);
			mLlHistoryContainer.removeAllViews();
			for (final String keyword : history.keySet()) {
				final View itemView = LayoutInflater.from(activity).inflate(
						R.layout.item_search_history, mLlHistoryContainer,
						false);
				((TextView) itemView.findViewById(R.id.tv_name))
						.setText(keyword);
				// widgetClick takes a non-null tag as a history pick and searches its text.
				itemView.setTag(keyword);
				itemView.setOnClickListener(this);
				itemView.findViewById(R.id.iv_delete).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The row's own delete button removes one keyword and saves the
								// whole remaining map.
								historyMap.remove(keyword);
								CacheUtils.saveLifeSearchHistory(historyMap);
								mLlHistoryContainer.removeView(itemView);
								// 如果历史记录被删除为空则隐藏掉
								if (historyMap.size() == 0) {
									mRlHistory.setVisibility(View.GONE);
								}
							}
						});

				mLlHistoryContainer.addView(itemView);
			}
		} else {
			mRlHistory.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示热门标签
	 */
	private void showHotLabels() {
		// The first call builds a three-column grid and its adapter; later calls only swap in the
		// new list.
		if (hotLabels == null || hotLabels.isEmpty()) {
			mLlHot.setVisibility(View.GONE);
			return;
		}
		mLlHot.setVisibility(View.VISIBLE);
		if (hotLabelAdapter == null) {
			LsFullyGridLayoutManager manager = new LsFullyGridLayoutManager(
					this.activity, 3);
			mLrvHotLabels.setLayoutManager(manager);
			hotLabelAdapter = new LifeHotLabelAdapter(mLrvHotLabels, hotLabels,
					3);
			hotLabelAdapter
					.setOnItemClickListener(new LsBaseRecyclerViewAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(View view, Object item,
								int position) {
							// A hot-label tap fills the field and puts the cursor at the end. It
							// then loads page 1 directly, so unlike performSearch it adds no
							// history entry.
							mEtSearch.setText(((LifeSearchLabels.Labels) item)
									.getTitle());
							mEtSearch.setSelection(((LifeSearchLabels.Labels) item)
									.getTitle().length());
							searchKeyword = mEtSearch.getText().toString();
							loadPage(1);
						}
					});
			mLrvHotLabels.setAdapter(hotLabelAdapter);
			mLrvHotLabels.setNestedScrollingEnabled(false);
		} else {
			hotLabelAdapter.setItems(hotLabels);
		}
	}

	/**
	 * 显示分类选择列表
	 */
	private void showCategoryPopup() {
		// With no category labels the popup is never built, and the toggle does nothing.
		if (categoryLabels == null || categoryLabels.isEmpty()) {
			return;
		}
		if (categoryPopup == null) {
			// Built once and reused: a quarter of the screen wide and half as tall, e.g. 270 by
			// 960 pixels on a 1080 by 1920 screen.
			categoryPopup = new PopupWindow(createCategoryView(),
					DensityUtils.getScreenW(activity) / 4,
					DensityUtils.getScreenH(activity) / 2);

			categoryPopup.setTouchable(true);
			categoryPopup.setFocusable(true);
			categoryPopup.setBackgroundDrawable(AppContext.getInstance()
					.getResources().getDrawable(R.drawable.msg_bg));
			Utils.applyColorFilter(categoryPopup.getBackground());
			// Focusable together with outside-touchable lets a tap outside the popup dismiss it.
			categoryPopup.setOutsideTouchable(true);
			categoryPopup
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							mBtnToggle.setEnabled(true);
						}
					});
		}
		categoryPopup.showAsDropDown(mBtnToggle);
		categoryPopup.update();
	}

	/**
	 * The view is inflated once, but each call attaches a new layout manager and adapter built
	 * from the current categoryLabels.
	 */
	private View createCategoryView() {
		if (categoryView == null) {
			categoryView = View.inflate(activity, R.layout.v_pop_list, null);
		}
		final RecyclerView lvContent = (RecyclerView) categoryView
				.findViewById(R.id.lrv_content);
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		lvContent.setLayoutManager(manager);
		LifeCateAdapter adapter = new LifeCateAdapter(lvContent,
				categoryLabels);
		adapter.setOnItemClickListener(new LsBaseRecyclerViewAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, Object item, int position) {
				// The id is read by position from categoryLabels. It starts no search itself; only
				// the next loadPage sends it.
				categoryId = categoryLabels.get(position).getId();
				tvCaegory.setText(((LifeSearchLabels.Labels) item).getTitle());
				categoryPopup.dismiss();
			}
		});
		lvContent.setAdapter(adapter);
		return categoryView;

	}

	@Override
	protected ListEntityInterface<LifeItem> parseList(String result)
			throws HttpResponseResultException {
		return Parser.parseEntity(new LifeList(), result);
	}

	@Override
	protected LsBaseRecyclerViewAdapter<LifeItem> createAdapter() {
		// The adapter starts with an empty list.
		return new LifeSearchResultAdapter(refreshRecyclerView.getRecyclerView(),
				new ArrayList<LifeItem>());

	}

	/**
	 * The first page-1 load leaves emptyLayout alone; every later page-1 load calls
	 * setErrorType(EmptyLayout.NETWORK_LOADING).
	 */
	private boolean isFirstPage = true;

	/**
	 * Setting isFirstPage first keeps a pull-to-refresh from showing the full loading layout over
	 * the list.
	 */
	@Override
	public void onRefresh() {
		isFirstPage = true;
		loadPage(1);
	}

	/**
	 * An empty field hides emptyLayout and sends nothing. For page 1, the loading layout shows
	 * only when an earlier call has run: a second search such as "coffee" after "tea" shows it,
	 * the first does not. Pages above 1 leave emptyLayout alone. The request sends searchKeyword,
	 * not the live text.
	 */
	@Override
	protected void loadPage(int p) {

		if (StringUtils.isEmpty(mEtSearch.getText().toString())) {
			emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
			return;
		} else if (p == 1) {
			if (!isFirstPage) {
				emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
			}
		}
		isFirstPage = false;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keyword", searchKeyword);
		params.put("category_id", categoryId);
		params.put("page", p);
		requestGet("ask/search", params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {

				// 仅当结果对应当前输入的关键词时才处理
				if (!StringUtils.isEmpty(mEtSearch.getText().toString())
						&& searchKeyword.equalsIgnoreCase(mEtSearch.getText()
								.toString())) {
					parseJsonAsync(t);
					super.onSuccess(t);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				// Failures are not checked against the keyword, so a late failure for an old
				// search still reaches onLoadFailed.
				onLoadFailed();
				super.onFailure(errorNo, strMsg);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// The history panel gives way to the results list only when the finished request
				// matches the current text.
				if (!StringUtils.isEmpty(mEtSearch.getText().toString())
						&& searchKeyword.equalsIgnoreCase(mEtSearch.getText()
								.toString())) {
					mSvHistory.setVisibility(View.GONE);
					refreshRecyclerView.setVisibility(View.VISIBLE);
				}
			}

		});

	}

	@Override
	protected void onItemClicked(View view, LifeItem item, int position) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The detail page reads the item id under the key life_id_key.
		params.put("life_id_key", item.getId());
		LsSimpleBackActivity.startActivity(activity, params,
				SimpleBackPage.LIFE_DETAIL);
	}

	@Override
	protected void widgetClick(View v) {
		int id = v.getId();
		if (id == mTvCancel.getId()) {
			goBack();
		} else if (id == mIvClearHistory.getId()) {
			clearHistory();
		} else {
			if (v.getTag() != null) {
				mEtSearch.setText(v.getTag().toString());
				mEtSearch.setSelection(v.getTag().toString().length());
				performSearch();
			} else if (id == mIvDelete.getId()) {
				mEtSearch.setText("");
				mSvHistory.setVisibility(View.VISIBLE);
				refreshRecyclerView.setVisibility(View.GONE);
			}
		}
		super.widgetClick(v);
	}

	/**
	 * 清空搜索历史
	 */
	private void clearHistory() {
		// The emptied map is saved at once. The old rows stay in the container but are hidden; the
		// next showSearchHistory call rebuilds it.
		historyMap.clear();
		CacheUtils.saveLifeSearchHistory(historyMap);
		mRlHistory.setVisibility(View.GONE);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
						.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			performSearch();
			handled = true;
		}
		return handled;
	}

	/**
	 * 执行搜索行为
	 */
	private void performSearch() {
		// The request uses the untrimmed text, while the history key is trimmed and stripped of
		// newlines; " tea " is searched as typed but saved as "tea". Searching a saved keyword
		// again only updates its timestamp, since the map key stays the same. loadPage runs before
		// the history is saved.
		searchKeyword = mEtSearch.getText().toString();
		loadPage(1);
		if (!StringUtils.isEmpty(mEtSearch.getText().toString())) {
			// 搜索前更新历史记录
			historyMap.put(mEtSearch.getText().toString().trim()
					.replace("\n", ""), System.currentTimeMillis());
			CacheUtils.saveLifeSearchHistory(historyMap);
			historyDirty = true;
		}
	}
}
