/*
 * Lists the user's subscribed sources from DingyueManager, with a toggle on each row and an
 * empty-state panel when the list is empty. Row taps open the same detail pages as the browse
 * screen. Results from those pages reload the list from DingyueManager and check the empty view
 * again.
 */
package cn.dordator.news.feature.dingyue;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import cn.dordator.news.R;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.feature.dingyue.adapter.DingyueHaoAdapter;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.ui.BindView;

public class MyDingyueFragment extends LsBaseFragment implements DingyueHaoAdapter.onRightClickListener {
    @BindView(id = R.id.content_list_recyclerview_2)
    RecyclerView recyclerViewRight;
    @BindView(click = true, id = R.id.btn_more_dingyue)
    FancyButton fbMoreDingyue;
    @BindView(id = R.id.ll_empty_dingyue)
    LinearLayout llEmptyView;
    DingyueHaoAdapter adapter;

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // The adapter is filled from DingyueManager.getSubscribedHaos() here; later changes come
        // in through refreshList.
        adapter = new DingyueHaoAdapter(recyclerViewRight, DingyueManager.getSubscribedHaos(), this, true);
        this.recyclerViewRight.setLayoutManager(this.createLayoutManager());
        recyclerViewRight.setAdapter(this.adapter);
        adapter.notifyDataSetChanged();
        adapter.setOnItemClickListener(new LsBaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object item, int position) {
                DingyueHao hao = (DingyueHao) item;
                // Same routing as the browse screen: author sources open AuthorDingyueInfoActivity
                // and others open the CATEGORY_DINGYUE_INFO page. Both pass "dingyue_id" and
                // "is_sub" and use request code 0.
                if (hao.isAuthor()) {
                    Intent intent = new Intent(activity, AuthorDingyueInfoActivity.class);
                    intent.putExtra("dingyue_id", hao.getId());
                    intent.putExtra("is_sub", hao.getSubscribeState());
                    startActivityForResult(intent, 0);
                } else {
                    Map<String, Object> bundle = new HashMap<>();
                    bundle.put("dingyue_id", hao.getId());
                    bundle.put("is_sub", hao.getSubscribeState());
                    LsSimpleBackActivity.startFragmentForResult(MyDingyueFragment.this, bundle, SimpleBackPage.CATEGORY_DINGYUE_INFO, 0);
                }
            }
        });
        // Called after the adapter is attached so its item count decides the panel.
        updateEmptyView();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        if (v.getId() == fbMoreDingyue.getId()) {
            // The "more" button only leaves this page.
            goBack();
        }
    }

    private void refreshList() {
        // Replaces the adapter's items with a fresh read from the store, then checks the empty
        // view again.
        adapter.setItems((Collection) DingyueManager.getSubscribedHaos());
        updateEmptyView();
    }

    @Override
    public void onRightClick(DingyueHao hao) {
    }

    @Override
    public void onRightClickAt(DingyueHao hao, int position) {
        // The toggle goes through the shared store; the list is then redrawn and the empty view
        // checked again.
        DingyueManager.toggleSubscription(hao);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        refreshList();
    }

    private void updateEmptyView() {
        // A count of 0 shows the empty panel, and any item hides it.
        if (adapter.getItemCount() <= 0) {
            llEmptyView.setVisibility(View.VISIBLE);
        } else {
            llEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_dingyuehao_fragment;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        // Vertical list layout for the single RecyclerView.
        LinearLayoutManager llm = new LinearLayoutManager(this.activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        return llm;
    }
}
