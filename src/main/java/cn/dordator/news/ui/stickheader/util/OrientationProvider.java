/*
 * Reports a RecyclerView's layout orientation and whether its layout runs in reverse.
 */
package cn.dordator.news.ui.stickheader.util;

import android.support.v7.widget.RecyclerView;

/**
 * Provides LayoutManager parameters.
 */
public interface OrientationProvider {

    int getOrientation(RecyclerView parent);

    boolean isReverseLayout(RecyclerView parent);

}
