package cn.dordator.news.widget.ObservableScrollView;

/**
 * 一次拖动结束时内容的滚动方向。
 */
public enum ScrollState {
    /** 没有滚动 */
    STOP,
    /** 内容向上滚（scrollY 变大） */
    UP,
    /** 内容向下滚（scrollY 变小） */
    DOWN
}
