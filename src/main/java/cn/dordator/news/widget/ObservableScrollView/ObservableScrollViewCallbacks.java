package cn.dordator.news.widget.ObservableScrollView;

/**
 * ObservableScrollView 的滚动和触摸回调。
 */
public interface ObservableScrollViewCallbacks {

    /**
     * 滚动位置变化。
     *
     * @param scrollY     当前滚动位置
     * @param firstScroll 是否是这次按下后的第一次滚动
     * @param dragging    手指是否按着
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * 手指按下。
     */
    void onDownMotionEvent();

    /**
     * 手指抬起或触摸被取消，scrollState 是这次拖动的滚动方向。
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
