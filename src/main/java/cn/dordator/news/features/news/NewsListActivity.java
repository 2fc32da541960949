/*
 * Shows a cached news list read from an API path and hands a tapped item to
 * LsNewsListAdapter.openNewsItem. The path comes from the "api" query parameter of a VIEW intent's
 * data URI, with news/topline as the default, and is turned into a full URL for the
 * LsSimpleAdapterList. The adapter takes its item layout and full-title mode from intent extras,
 * and resuming refreshes its read status.
 */
package cn.dordator.news.features.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import cn.dordator.news.R;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.AQuery;

import java.util.Map;

public class NewsListActivity extends BaseActivity {

    LsSimpleAdapterList adapterList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_newslist);

        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        String api = null;

        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            api = uri.getQueryParameter("api");
        }

        // An empty or absent parameter, or a non-VIEW intent, falls back to news/topline.
        if (TextUtils.isEmpty(api))
            api = "news/topline";

        api = URLs.getApiUrl(api);
        this.adapterList = (LsSimpleAdapterList) this.aq.id(R.id.adapter_list).getView();
        this.adapterList.setApi(api);
        this.adapterList.setCacheOptions("newslist_", 604800, 600);
        this.adapterList.setupView();
    }

    @Override
    protected View getScrollableView() {
        return this.adapterList.getListView();
    }

    public ListAdapter onRunCreateAdapter() {
        Intent intent = this.getIntent();

        // Missing extras give R.layout.item_news and short titles.
        int itemLayout = intent.getIntExtra("default_item_layout",
                R.layout.item_news);
        LsNewsListAdapter adapter = new LsNewsListAdapter(this);
        adapter.setFullTitle(intent
                .getBooleanExtra("use_full_title", false));

        adapter.setItemLayout(itemLayout);

        return adapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LsNewsListAdapter) this.adapterList.getAdapter()).refreshReadStatus();
    }

    @SuppressWarnings("rawtypes")
    public void onHandleItemClicked(Map item) {
        // The full list of loaded items is passed along with the tapped one.
        LsNewsListAdapter.openNewsItem(this, item,
                ((LsSimpleAdapter) this.adapterList.getAdapter()).getItems());
    }
}
