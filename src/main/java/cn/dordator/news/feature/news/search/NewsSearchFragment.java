/*
 * Runs a news search screen on top of a list fragment base class. While the search box is empty it
 * shows the cached search history and hot labels; once a search is submitted it shows results.
 * Submitting (IME search, the enter key, or tapping a history row) copies the box text into
 * keyword and requests page 1 of "news/search". It also records the trimmed text with a timestamp
 * in a history map that is saved through CacheUtils. History and hot labels arrive through
 * CacheUtils callbacks, which post messages to a Handler that then rebuilds the rows. The
 * historyDirty flag links submitSearch to afterTextChanged, so history reloads only after a new
 * entry was saved.
 */
package cn.dordator.news.feature.news.search;

import android.os.Handler;
import android.os.Message;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.NewsSearchHotLabels;
import cn.dordator.news.bean.news.NewsSearchList;
import cn.dordator.news.feature.news.support.NewsSearchAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.CacheUtils;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

public class NewsSearchFragment extends
        LsBaseListRecyclerViewFragment<NewsSearchList.NewsSearchItem> implements
        TextWatcher, TextView.OnEditorActionListener {
    @BindView(id = R.id.et_search, click = false)
    private EditText mEtSearch;
    /**
     * click = true on the delete, cancel and clear-history views matches the ids that widgetClick
     * handles.
     */
    @BindView(id = R.id.iv_delete, click = true)
    private ImageView mIvDelete;
    @BindView(id = R.id.tv_cancel, click = true)
    private TextView mTvCancel;

    @BindView(id = R.id.rl_search_history)
    private RelativeLayout mRlHistory;
    @BindView(id = R.id.sv_history)
    private ScrollView mSvHistory;
    @BindView(id = R.id.ll_search_history_container, click = false)
    private LinearLayout mLlHistoryContainer;
    @BindView(id = R.id.iv_clear_history, click = true)
    private ImageView mIvClearHistory;
    @BindView(id = R.id.ll_search_hot_container, click = false)
    private LinearLayout mLlHotContainer;
    @BindView(id = R.id.ll_hot)
    private LinearLayout mLlHot;
    @BindView(id = R.id.ll_category)
    private LinearLayout mBtnToggle;
    /**
     * Maps each trimmed query to the time in millis it was last submitted, so searching the same
     * text again overwrites the timestamp instead of adding a row. It is replaced by a copy
     * whenever showHistory runs and is saved whole after every change.
     */
    private Map<String, Long> searchHistory = new HashMap<String, Long>();
    /**
     * Replaced only when a loaded result carries a non-null label list, so a null list keeps the
     * previous labels.
     */
    private ArrayList<NewsSearchHotLabels.Labels> hotLabels = new ArrayList<NewsSearchHotLabels.Labels>();
    private String lastInputText = "";
    /**
     * Text of the last submitted search; the request callbacks compare it case-insensitively with
     * the box to drop responses that no longer match.
     */
    private String keyword = "";
    /**
     * Set when submitSearch saves a new history entry, so the next time the box is emptied the
     * history is reloaded to include it.
     */
    boolean historyDirty = false;
    /**
     * While true, a page-1 load skips the NETWORK_LOADING layout. It starts true and is reset by
     * onRefresh, so the very first search does not show that layout but later submitted searches
     * do.
     */
    private boolean firstPageLoad = true;
    private static final int MSG_SHOW_HISTORY = 101;
    private static final int MSG_SHOW_HOT = 102;
    /**
     * Both messages are posted from CacheUtils callbacks, so the row rebuilding runs on this
     * handler's thread instead of inside the callback.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_HISTORY) {
                // The cast matches cancelParserTask, which puts the loaded history map into
                // msg.obj.
                showHistory((Map<String, Long>) msg.obj);
            } else if (msg.what == MSG_SHOW_HOT) {
                showHotLabels();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void initExtraViews() {
        // Pans the window instead of resizing it when the keyboard opens.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mBtnToggle.setVisibility(View.GONE);
        mEtSearch.setHint("请输入搜索关键词");
        mEtSearch.setOnEditorActionListener(this);
        mEtSearch.addTextChangedListener(this);
        getTitleBuilder().getTitleBarView().setVisibility(View.GONE);
        // Starts the history load; its result reaches showHistory through MSG_SHOW_HISTORY.
        cancelParserTask();
        loadHotLabels();
        emptyLayout.setNoDataContent("您搜索的关键词不存在\n请更换关键词");
        // The empty layout stays hidden until a search actually runs.
        emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        super.initExtraViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news_search;
    }

    @Override
    protected ListEntityInterface<NewsSearchList.NewsSearchItem> parseList(String responseString)
            throws HttpResponseResultException {
        return Parser.parseEntity(new NewsSearchList(), responseString);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<NewsSearchList.NewsSearchItem> createAdapter() {
        return new NewsSearchAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<NewsSearchList.NewsSearchItem>());
    }

    @Override
    public void onRefresh() {
        firstPageLoad = true;
        loadPage(1);
    }

    @Override
    protected void loadPage(int page) {
        // With an empty box no request is made. Later pages still query with the submitted
        // keyword, not with whatever the box holds now.
        if (StringUtils.isEmpty(mEtSearch.getText().toString()))
            emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        else {
            // 加载条件
            if (page == 1 && !firstPageLoad)
                emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
            // Cleared after the check, so only the first page-1 load after creation or onRefresh
            // skips the loading layout.
            firstPageLoad = false;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("keyword", keyword);
            map.put("page", page);
            requestGet("news/search", map,
                    false, new HttpCallBack() {
                        @Override
                        public void onSuccess(String string) {
                            // Ignore responses for a keyword that is no longer in the input box
                            if (!StringUtils.isEmpty(mEtSearch
                                    .getText().toString())
                                    && keyword
                                    .equalsIgnoreCase(mEtSearch.getText().toString())) {
                                parseJsonAsync(string);
                                super.onSuccess(string);
                            }
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            // Failures are reported whatever the box currently holds, unlike
                            // onSuccess and onFinish.
                            onLoadFailed();
                            super.onFailure(errorNo, strMsg);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // Swaps the history panel for the results only if the box still
                            // matches the request. For example, keyword "Rain" with box "rain"
                            // passes, while box "ra" leaves the history visible.
                            if (!StringUtils.isEmpty(mEtSearch
                                    .getText().toString())
                                    && keyword
                                    .equalsIgnoreCase(mEtSearch.getText().toString())) {
                                mSvHistory.setVisibility(View.GONE);
                                refreshRecyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                    });
        }
    }

    @Override
    protected void widgetClick(View widget) {
        int id = widget.getId();
        // Tagged views are history rows (showHistory tags each with its query), so the tag test
        // runs before the delete-icon test; the delete icon must stay untagged to reach its
        // branch.
        if (id == mTvCancel.getId()) {
            goBack();
        } else if (id == mIvClearHistory.getId()) {
            clearHistory();
        } else if (widget.getTag() != null) {
            mEtSearch.setText(widget.getTag().toString());
            // Places the cursor after the inserted query.
            mEtSearch.setSelection(widget.getTag().toString().length());
            submitSearch();
        } else if (id == mIvDelete.getId()) {
            // Clearing the text also fires afterTextChanged, which shows history and hides results
            // on its own.
            mEtSearch.setText("");
            mSvHistory.setVisibility(View.VISIBLE);
            refreshRecyclerView.setVisibility(View.GONE);
        }
        super.widgetClick(widget);
    }

    /**
     * Loads the cached search history and posts it to the handler.
     */
    private void cancelParserTask() {
        CacheUtils
                .loadNewsSearchHistory(new CacheUtils.OnGetNewsSearchHistoryListener() {
                    @Override
                    public void onHistoryLoaded(Map<String, Long> history) {
                        // obtainMessage takes a pooled Message bound to this handler.
                        Message msg = messageHandler.obtainMessage();
                        msg.what = MSG_SHOW_HISTORY;
                        msg.obj = history;
                        messageHandler.sendMessage(msg);
                    }
                });
    }

    private void loadHotLabels() {
        CacheUtils
                .loadNewsSearchHotLabels(new CacheUtils.onGetNewsSearchHotLabelsListener() {
                    @Override
                    public void onHotLabelsLoaded(NewsSearchHotLabels history) {
                        // A null result posts nothing, so the hot section keeps its current state.
                        if (history != null) {
                            if (history.getLabels() != null)
                                hotLabels = history.getLabels();
                            Message msg = messageHandler.obtainMessage();
                            msg.what = MSG_SHOW_HOT;
                            // The message is sent even when getLabels() was null; showHotLabels
                            // then shows the previous list or hides the section.
                            messageHandler.sendMessage(msg);
                        }
                    }
                });
        CacheUtils.fetchNewsHotLabels();
    }

    @Override
    protected void onItemClicked(View view, NewsSearchList.NewsSearchItem tag, int index) {
        // Result taps open the item's link through LinkUtils.
        LinkUtils.openLink(activity, tag.getLink());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles the IME search action, where event may be null, and a hardware enter key on
        // ACTION_DOWN only, so the key's release does not start a second search.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftInput();
            // 搜索
            submitSearch();
            // Returning true consumes the action so the editor does not handle it further.
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Emptying the box returns to the history view and hides both results and the empty
        // layout.
        if (StringUtils.isEmpty(s.toString())) {
            mIvDelete.setVisibility(View.GONE);
            mSvHistory.setVisibility(View.VISIBLE);
            refreshRecyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            // 搜索内容为空的时候需要fetch历史数据
            if (historyDirty) {
                // The flag is cleared before reloading, so emptying the box again does not reload
                // unless another search was saved.
                historyDirty = false;
                cancelParserTask();
            }
        } else
            mIvDelete.setVisibility(View.VISIBLE);
    }

    private void showHistory(final Map<String, Long> history) {
        // An empty map hides the whole history block.
        if (history.size() > 0) {
            mRlHistory.setVisibility(View.VISIBLE);
            // The copy means per-row deletes edit the fragment's own map, not the one that was
            // passed in.
            searchHistory = new HashMap<String, Long>(history);
            mRlHistory.setVisibility(View.VISIBLE);
            mLlHistoryContainer.removeAllViews();
            // Rows follow the passed map's iteration order; the timestamps are not used for
            // sorting here.
            for (final String key : history.keySet()) {
                final View historyView = LayoutInflater.from(activity).inflate(
                        R.layout.item_search_history, mLlHistoryContainer, false);
                TextView tv = (TextView) historyView.findViewById(R.id.tv_name);

                tv.setText(key);
                // The tag makes a row tap take the search branch in widgetClick.
                historyView.setTag(key);
                historyView.setOnClickListener(this);
                historyView.findViewById(R.id.iv_delete).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A row's delete button removes that query, saves the map and
                                // removes only that row, hiding the block once nothing is left.
                                searchHistory.remove(key);
                                CacheUtils.saveNewsSearchHistory(searchHistory);
                                mLlHistoryContainer.removeView(historyView);
                                if (searchHistory.size() == 0) {
                                    mRlHistory.setVisibility(View.GONE);
                                }
                            }
                        });
                mLlHistoryContainer.addView(historyView);
            }
        } else {
            mRlHistory.setVisibility(View.GONE);
        }
    }

    private void showHotLabels() {
        // A null or empty list hides the hot section.
        if (hotLabels != null && !hotLabels.isEmpty()) {
            mLlHot.setVisibility(View.VISIBLE);
            mLlHotContainer.removeAllViews();
            for (int i = 0; i < hotLabels.size(); i++) {
                final NewsSearchHotLabels.Labels label = hotLabels.get(i);
                View hotLabelView = LayoutInflater.from(activity).inflate(
                        R.layout.item_news_hot_labels, mLlHistoryContainer, false);
                TextView hotLabelText = (TextView) hotLabelView.findViewById(R.id.item_hot_index);
                // Numbers are 1-based and the first three are red. For example, i=2 shows "3." in
                // red and i=3 shows "4." in the normal text color.
                hotLabelText.setText(String.valueOf(i + 1) + ".");
                if (i < 3) {
                    hotLabelText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.actionsheet_red));
                } else {
                    hotLabelText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.text_color));
                }
                // The same variable is reused for the title view.
                hotLabelText = (TextView) hotLabelView.findViewById(R.id.item_hot_title);
                hotLabelText.setText(label.getTitle());
                hotLabelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A hot label opens its link directly instead of running a search.
                        LinkUtils.openLink(activity, label.getLink());
                    }
                });
                mLlHotContainer.addView(hotLabelView);
            }
        } else
            mLlHot.setVisibility(View.GONE);
    }

    private void submitSearch() {
        // The keyword keeps the box text untrimmed while history stores it trimmed. For example, "
        // rain " queries " rain " but saves "rain".
        keyword = mEtSearch.getText().toString();
        // Called before the empty check; with empty text loadPage only hides the empty layout and
        // nothing is saved.
        loadPage(1);
        if (!StringUtils.isEmpty(mEtSearch.getText().toString())) {
            searchHistory.put(mEtSearch.getText().toString().trim(),
                    System.currentTimeMillis());
            CacheUtils.saveNewsSearchHistory(searchHistory);
            historyDirty = true;
        }
    }

    private void clearHistory() {
        // Saves the now-empty map, so the next history load yields nothing and hides the block.
        searchHistory.clear();
        CacheUtils.saveNewsSearchHistory(searchHistory);
        mRlHistory.setVisibility(View.GONE);
    }
}
