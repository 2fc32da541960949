/*
 * Lists the offline news saved for one channel alias. The alias and title come from the hosting
 * activity's intent. The fragment sets up a vertical list and then parses the JSON array file at
 * OfflineManager.getNewsListPath(alias) into OfflineNewsItem objects for the adapter. A missing
 * file shows the no-data state, and malformed JSON shows the network-error state. Tapping a row
 * opens the offline detail page with the alias and the tapped item.
 */
package cn.dordator.news.feature.user.offline;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.offline.OfflineNewsItem;
import cn.dordator.news.bean.offline.support.OfflineNewsListAdapter;
import cn.dordator.news.datamanage.OfflineManager;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.FileUtils;

public class OffLineListFragment extends LsBaseFragment implements
        LsBaseRecyclerViewAdapter.OnItemClickListener {
    /**
     * Intent extra keys read in initArguments.
     */
    public static final String TITLE_KEY = "bundle_key_title";
    public static final String ALIAS_KEY = "bundle_key_alias";
    @BindView(id = R.id.error_layout)
    private EmptyLayout mEmptyLayout;

    @BindView(id = R.id.content_list_recyclerview)
    private RecyclerView mRecyclerView;
    private String title;
    private String alias;
    private List<OfflineNewsItem> newsItems;
    private OfflineNewsListAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_offline_list;
    }


    @Override
    protected void initArguments() {
        super.initArguments();
        alias = getActivityIntent().getStringExtra(ALIAS_KEY);
        title = getActivityIntent().getStringExtra(TITLE_KEY);
    }

    @Override
    protected void initWidget(View parentView) {
        // The recycler view must be set up before loading, because loadOfflineNews calls
        // adapter.setItems and the adapter is created in initRecyclerView.
        super.initWidget(parentView);
        getTitleBuilder().setTitle(title);
        initRecyclerView();
        loadOfflineNews();
    }


    private void loadOfflineNews() {
        // The list file's existence is checked first; without it the empty layout shows the
        // no-data state and no parsing happens.
        if (!new File(OfflineManager.getNewsListPath(alias)).exists()) {
            mEmptyLayout.setErrorType(EmptyLayout.NODATA);
        } else {
            String jsonStr = FileUtils.readFile(OfflineManager.getNewsListPath(alias));
            // The list is reused and cleared, so a repeated load replaces the items rather than
            // appending to them.
            if (newsItems == null) {
                newsItems = new ArrayList<>();
            }
            newsItems.clear();
            try {
                JSONArray newsList = new JSONArray(jsonStr);
                for (int i = 0; i < newsList.length(); i++) {
                    JSONObject newsItem = newsList.getJSONObject(i);
                    OfflineNewsItem item = new OfflineNewsItem();
                    // Each array element is parsed into a fresh OfflineNewsItem; a non-object
                    // element throws JSONException and ends the loop.
                    item.parse(newsItem);
                    newsItems.add(item);
                }
                // The adapter receives items only after every element has parsed.
                adapter.setItems(newsItems);
                mEmptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            } catch (JSONException e) {
                // Parse failures are shown with the network-error state.
                mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                e.printStackTrace();
            }

        }
    }

    protected void initRecyclerView() {
        mRecyclerView.setLayoutManager(createLayoutManager());
        // Starts with an empty list; rows appear once loadOfflineNews parses the file.
        adapter = new OfflineNewsListAdapter(mRecyclerView,new ArrayList<OfflineNewsItem>());
        adapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(createLayoutManager());
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        return manager;
    }

    @Override
    public void onItemClick(View view, Object data, int pos) {
        // Only OfflineNewsItem data opens a page; other click data is ignored.
        if (data instanceof OfflineNewsItem) {
            OfflineNewsItem newsItem = (OfflineNewsItem) data;
            Map<String, Object> extparams = new HashMap<>();
            // These keys are the ones OfflineNewsDetailFragment reads in its initArguments.
            extparams.put(OfflineNewsDetailFragment.KEY_ALIAS, alias);
            extparams.put(OfflineNewsDetailFragment.KEY_NEWS_DATA, newsItem);
            LsSimpleBackActivity.startActivity(activity, extparams, SimpleBackPage.OFFLINE_NEWS_DETAIL);
        }
    }
}
