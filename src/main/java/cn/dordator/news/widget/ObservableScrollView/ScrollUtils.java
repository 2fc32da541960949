/*
 * Runs code that needs a view's measured size, either at once or after the next layout pass.
 */
package cn.dordator.news.widget.ObservableScrollView;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 滚动相关的小工具。
 */
public final class ScrollUtils {

    private ScrollUtils() {
    }

    /**
     * view 已经布局过就立即执行 runnable，否则等它下一次布局完成后执行一次。
     */
    public static void runWhenLaidOut(final View view, final Runnable runnable) {
        // A nonzero size with no pending layout request is treated as already laid out.
        if (view.getWidth() > 0 && view.getHeight() > 0 && !view.isLayoutRequested()) {
            runnable.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the runnable run once, not on every later
                // layout.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                runnable.run();
            }
        });
    }
}
