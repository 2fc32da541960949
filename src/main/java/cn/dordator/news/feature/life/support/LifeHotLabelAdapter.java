/*
 * Shows hot search labels as fixed-width buttons in a grid. The constructor reads the display
 * width once, divides it by the column count and subtracts a margin to get one width. convert
 * applies that width to every button. Button taps go to the itemClickListener inherited from the
 * base adapter, if one has been set.
 */
package cn.dordator.news.feature.life.support;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import cn.dordator.news.R;
import cn.dordator.news.bean.life.LifeSearchLabels;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.Collection;

import mehdi.sakout.fancybuttons.FancyButton;

public class LifeHotLabelAdapter extends LsBaseRecyclerViewAdapter<LifeSearchLabels.Labels> {

    /**
     * Pixel width shared by every label button, computed once in the constructor.
     */
    int itemWidth;

    /**
     * column must be non-zero, since the constructor divides the display width by it. For example,
     * a 1080-pixel display with 3 columns gives 1080 / 3 - 50 = 310 pixels per button.
     */
    public LifeHotLabelAdapter(RecyclerView recyclerView, Collection<LifeSearchLabels.Labels> list, int column) {
        super(recyclerView, list);
        WindowManager windowManager = ((WindowManager) recyclerView.getContext().getSystemService(Context.WINDOW_SERVICE));
        Point point;
        int windowWidth;
        // Display.getSize exists from API 13, so older versions fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            windowWidth = point.x;
        } else {
            windowWidth = windowManager.getDefaultDisplay().getWidth();
        }
        // Split the screen width evenly between the columns, leaving a margin
        itemWidth = windowWidth / column - 50;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final LifeSearchLabels.Labels labels, final int position, boolean isScrolling) {
        ((FancyButton) holder.getView(R.id.btn_labels)).setText(labels.getTitle());
        // The width is written on every bind, so recycled buttons always take the computed width.
        holder.getView(R.id.btn_labels).getLayoutParams().width = itemWidth;
        holder.getView(R.id.btn_labels).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field comes from the base adapter and may be unset, hence the null
                // check.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, labels, position);
                }
            }
        });
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_hot_labels;
    }

}
