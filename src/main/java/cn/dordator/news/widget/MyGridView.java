/*
 * A GridView that measures its height with an AT_MOST limit of Integer.MAX_VALUE >> 2, so the grid
 * takes the full height of all its rows instead of scrolling within a smaller box.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 自定义GridView 可在ScrollView中嵌套
 */
public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置不滚动
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size must fit the lower 30 bits;
        // MAX_VALUE >> 2 fits. With AT_MOST, GridView sums the row heights up to that limit. The
        // width spec passes through unchanged.
        int expandSpec = MeasureSpec
                .makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
