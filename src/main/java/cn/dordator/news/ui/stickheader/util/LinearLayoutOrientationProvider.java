/*
 * Answers orientation and reverse-layout queries by reading them from the RecyclerView's
 * LinearLayoutManager. Each query first checks the manager's type. It throws IllegalStateException
 * for any other manager, and also for none, since instanceof is false for null.
 */
package cn.dordator.news.ui.stickheader.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Provides LinearLayout parameters.
 */
public class LinearLayoutOrientationProvider implements OrientationProvider {

    @Override
    public int getOrientation(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        checkLinearLayoutManager(layoutManager);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        return linearLayoutManager.getOrientation();
    }

    @Override
    public boolean isReverseLayout(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        checkLinearLayoutManager(layoutManager);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        return linearLayoutManager.getReverseLayout();
    }

    /**
     * Runs before each cast, so a wrong manager fails with this message rather than a
     * ClassCastException.
     */
    private void checkLinearLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if(!(layoutManager instanceof LinearLayoutManager)){
            throw new IllegalStateException("StickyListHeadersDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
