/*
 * Watches the soft keyboard by measuring, on each global layout pass, how much shorter the visible
 * window frame is than the root view. The constructor registers the helper with the view tree
 * observer, so callbacks start as soon as it is built. keyboardVisible holds the last known state,
 * and listeners are told only when that state flips. The height measured at opening is kept for
 * getKeyboardHeight.
 */
package cn.dordator.news.emoji;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private final List<SoftKeyboardStateListener> listeners = new LinkedList<SoftKeyboardStateHelper.SoftKeyboardStateListener>();
    private final View view;
    private boolean keyboardVisible;

    /**
     * Written only when an open is dispatched, so it stays 0 until the first open and keeps the
     * last height after the keyboard closes.
     */
    private int keyboardHeight;

    public SoftKeyboardStateHelper(View activityRootView, boolean isOpen) {
        this.view = activityRootView;
        // Sets the starting state, so the first layout pass is compared against what the caller
        // says, not against an assumed closed keyboard.
        this.keyboardVisible = isOpen;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public SoftKeyboardStateHelper(View activityRootView) {
        this(activityRootView, false);
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        // Example: the root view is 1920 px tall and the visible frame is 1100 px, so heightDiff
        // is 820 and an open is reported with 820 as the height.
        view.getWindowVisibleDisplayFrame(r);
        // a height difference above 100px between root view and visible frame is taken as an open keyboard
        int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);

        // A difference of exactly 100 matches neither branch, so the state stays as it was.
        if (!keyboardVisible && heightDiff > 100) {
            keyboardVisible = true;
            dispatchKeyboardOpened(heightDiff);
        } else if (keyboardVisible && heightDiff < 100) {
            keyboardVisible = false;
            dispatchKeyboardClosed();
        }
    }

    /**
     * Changes the state without telling listeners. If it is set to true while the keyboard is
     * closed, the next layout pass with a small difference reports a close.
     */
    public void setKeyboardVisible(boolean isOpen) {
        this.keyboardVisible = isOpen;
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public void addListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }

    private void dispatchKeyboardOpened(int keyboardHeightPx) {
        keyboardHeight = keyboardHeightPx;
        for (SoftKeyboardStateListener listener : listeners) {
            // addListener accepts null, so null entries are skipped here instead of being called.
            if (listener != null) {
                listener.onSoftKeyboardOpened(keyboardHeightPx);
            }
        }
    }

    private void dispatchKeyboardClosed() {
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
}
