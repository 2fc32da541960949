/*
 * Base for the paged lists on a user's homepage. Subclasses supply the request, parser and
 * adapter. It reads the target user id and device id from the arguments before the base initData
 * runs, so each subclass's loadPage can choose between them. It also switches the refresh view's
 * pull mode from currentPage and totalPage, both while scrolling and when the base resolves paging
 * after a load.
 */
package cn.dordator.news.feature.user.userhomepage;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.widget.refreshrecyclerview.manager.RecyclerMode;

public abstract class HomepageListFragment<T extends Entity> extends LsBaseListRecyclerViewFragment<T> {
    protected int userId;
    protected String deviceId;

    @Override
    protected void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys give 0 and "", and a null bundle leaves userId 0 and deviceId null.
            // Either way, subclasses treat userId <= 0 as "query by device".
            userId = bundle.getInt("bundle_key_user_id", 0);
            deviceId = bundle.getString("bundle_key_device_id","");
        }
        super.initData();
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        refreshRecyclerView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-up loading is only offered at the bottom while pages remain
                if (isAtBottom(refreshRecyclerView.getRecyclerView())
                        && currentPage != totalPage) {
                    // At the bottom with pages left, a view that is in TOP mode is set to NONE,
                    // and any other mode becomes BOTH.
                    if (RecyclerMode.TOP == refreshRecyclerView.getMode())
                        refreshRecyclerView.setMode(RecyclerMode.NONE);
                    else
                        refreshRecyclerView.setMode(RecyclerMode.BOTH);
                } else
                    refreshRecyclerView.setMode(RecyclerMode.NONE);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    protected void resolveParamType(boolean isRefresh) {
        super.resolveParamType(isRefresh);
        // After the base update, BOTH is set only when the mode isn't TOP, the page isn't 1, and
        // either the page is 0 or it isn't the last one. For example, page 2 of 5 gives BOTH,
        // while page 5 of 5 or page 1 gives NONE.
        if (RecyclerMode.TOP != refreshRecyclerView.getMode()
                && currentPage != 1
                && (currentPage == 0 || currentPage != totalPage)) {
            refreshRecyclerView.setMode(RecyclerMode.BOTH);
        } else
            refreshRecyclerView.setMode(RecyclerMode.NONE);
    }

    /**
     * The list counts as at the bottom when the visible extent plus the scroll offset reaches the
     * scroll range. For example, extent 800 plus offset 1200 against range 2000 is true. A null
     * view counts as not at the bottom.
     */
    protected boolean isAtBottom(RecyclerView recyclerView) {
        return recyclerView != null && recyclerView.computeVerticalScrollExtent()
                + recyclerView.computeVerticalScrollOffset() >= recyclerView
                .computeVerticalScrollRange();
    }

}
