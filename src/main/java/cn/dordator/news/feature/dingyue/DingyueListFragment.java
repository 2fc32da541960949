/*
 * Two-list subscription browser: the left list shows categories and the right list shows the
 * sources of the selected category. loadHomepage posts for the category data, stores it in
 * DingyueManager and builds both adapters from that shared store. Category taps swap the right
 * list's items, and source taps open a detail page for result. Results from pages opened for
 * result call refreshAdapters, which reloads the lists from DingyueManager.
 */
package cn.dordator.news.feature.dingyue;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.dingyue.Dingyue;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.feature.dingyue.adapter.DingyueAdapter;
import cn.dordator.news.feature.dingyue.adapter.DingyueHaoAdapter;
import cn.dordator.news.feature.dingyue.adapter.DingyueList;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;

public class DingyueListFragment extends LsBaseFragment implements DingyueHaoAdapter.onRightClickListener {
    @BindView(id = R.id.content_list_recyclerview_1)
    RecyclerView recyclerViewLeft;
    @BindView(id = R.id.content_list_recyclerview_2)
    RecyclerView recyclerViewRight;
    /**
     * Built only after a successful load with at least one category; until then both adapters are
     * null.
     */
    DingyueAdapter categoryAdapter;
    DingyueHaoAdapter haoAdapter;
    protected EmptyLayout emptyLayout;

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        emptyLayout = (EmptyLayout) bindView(R.id.error_layout, true);
        // Shows the loading state until loadHomepage finishes.
        emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        emptyLayout.setOnClickListener(this);
        getTitleBuilder().setRightText("我的订阅");
        getTitleBuilder().setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the MY_DINGYUE page for result with request code 0, so onActivityResult
                // refreshes the lists afterwards.
                LsSimpleBackActivity.startFragmentForResult(DingyueListFragment.this, null, SimpleBackPage.MY_DINGYUE, 0);
            }
        });
        // Each RecyclerView gets its own LayoutManager, since one manager cannot be attached to
        // two views.
        this.recyclerViewLeft.setLayoutManager(this.createLayoutManager());
        this.recyclerViewRight.setLayoutManager(this.createLayoutManager());
        loadHomepage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        refreshAdapters();
    }

    /**
     * With no categories only the empty state is shown and the adapters stay unbuilt.
     */
    private void initAdapters() {
        if (DingyueManager.getDingyues().isEmpty()) {
            emptyLayout.setErrorType(EmptyLayout.NODATA);
            return;
        }
        categoryAdapter = new DingyueAdapter(recyclerViewLeft, DingyueManager.getDingyues());
        categoryAdapter.setOnItemClickListener(new LsBaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object item, int position) {
                // Marks the tapped category and loads its sources into the right list.
                categoryAdapter.setSelectedPosition(position);
                categoryAdapter.notifyDataSetChanged();
                haoAdapter.setItems((Collection) DingyueManager.getDingyueHaos(position));
            }
        });
        // The right list starts with the sources of the first category.
        haoAdapter = new DingyueHaoAdapter(recyclerViewRight, ((Dingyue) DingyueManager.getDingyues().get(0)).getHaos(), this);
        recyclerViewLeft.setAdapter(categoryAdapter);
        recyclerViewRight.setAdapter(haoAdapter);
        // Picks error type 3 when the category adapter is empty and 4 otherwise.
        emptyLayout.setErrorType(categoryAdapter.getItemCount() == 0 ? 3 : 4);
        haoAdapter.setOnItemClickListener(new LsBaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object item, int position) {
                DingyueHao hao = (DingyueHao) item;
                // Author sources open AuthorDingyueInfoActivity; others open the
                // CATEGORY_DINGYUE_INFO page. Both get "dingyue_id" and "is_sub", the keys
                // CategoryDingyueInfo.initData reads, and both use request code 0 so the lists
                // refresh afterwards.
                if (hao.isAuthor()) {
                    Intent intent = new Intent(activity, AuthorDingyueInfoActivity.class);
                    intent.putExtra("dingyue_id", hao.getId());
                    intent.putExtra("is_sub", hao.getSubscribeState());
                    startActivityForResult(intent, 0);
                } else {
                    Map<String, Object> bundle = new HashMap<>();
                    bundle.put("dingyue_id", hao.getId());
                    bundle.put("is_sub", hao.getSubscribeState());
                    LsSimpleBackActivity.startFragmentForResult(DingyueListFragment.this, bundle, SimpleBackPage.CATEGORY_DINGYUE_INFO, 0);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dingyue_fragment;
    }

    @Override
    protected void widgetClick(View v) {
        if (v.getId() == emptyLayout.getId()
                && (emptyLayout.getErrorState() == 1 || emptyLayout.getErrorState() == 3 || emptyLayout.getErrorState() == 5)) {
            loadHomepage();
        }
        super.widgetClick(v);
    }

    @Override
    public void onRightClick(DingyueHao hao) {
    }

    @Override
    public void onRightClickAt(DingyueHao hao, int position) {
        // Toggles through the shared store, then redraws the right list so the row shows its new
        // state.
        DingyueManager.toggleSubscription(hao);
        haoAdapter.notifyDataSetChanged();
    }

    private void refreshAdapters() {
        // Skipped while the adapters are still null, as they are before a successful load with
        // data.
        if (categoryAdapter != null && haoAdapter != null) {
            categoryAdapter.setItems((Collection) DingyueManager.getDingyues());
            haoAdapter.notifyDataSetChanged();
        }
    }

    private void loadHomepage() {
        requestPost("news/subscribe/homepage", null, true, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                try {
                    // On a parse failure a toast is shown and the adapters are not built; this
                    // callback handles onSuccess only.
                    DingyueManager.setDingyues(Parser.parseEntity(new DingyueList(), t).getItems());
                    initAdapters();
                } catch (HttpResponseResultException e) {
                    showToast("订阅列表加载失败");
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }
        });
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager llm = new LinearLayoutManager(this.activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        return llm;
    }
}
