/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh), which no registry serves: the
 * members the app calls, written from their callers.
 */
package com.handmark.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical layout that hosts a refreshable view between a header and a footer. Pulling the view
 * past its start (or its end, in PULL_FROM_END mode) and releasing far enough, or calling
 * setRefreshing, shows the header (or footer) and calls the OnRefreshListener; onRefreshComplete
 * hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which edge of the refreshable view can be pulled. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /** Pull distances are halved, so the finger moves twice as far as the view. */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int touchSlop;
    private final int releaseDistance;

    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private boolean showIndicator = true;
    private OnRefreshListener<T> onRefreshListener;

    private float initialMotionY;
    private float lastMotionX;
    private float lastMotionY;
    private boolean beingDragged;
    private boolean draggingFromStart;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        releaseDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());

        headerLayout = new LoadingLayout(context);
        footerLayout = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Creates the view this layout hosts. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first content from the top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last content to the bottom. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Whether a pull under way shows its hint text ("下拉刷新", "松开刷新"); the refreshing state is
     * shown either way.
     */
    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the header (the footer in PULL_FROM_END mode) as refreshing and calls the
     * OnRefreshListener. Does nothing while a refresh is already under way. The header appears
     * in place, whether or not doScroll asks for a scroll.
     */
    public final void setRefreshing(boolean doScroll) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        LoadingLayout layout = mode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
        layout.showRefreshing();
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    /** Ends the refresh under way and hides the header and footer. */
    public final void onRefreshComplete() {
        refreshing = false;
        headerLayout.hide();
        footerLayout.hide();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialMotionY = lastMotionY = event.getY();
                lastMotionX = event.getX();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastMotionY;
                float dx = event.getX() - lastMotionX;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    if (mode == Mode.PULL_FROM_START && dy > 0 && isReadyForPullStart()) {
                        beingDragged = true;
                        draggingFromStart = true;
                    } else if (mode == Mode.PULL_FROM_END && dy < 0 && isReadyForPullEnd()) {
                        beingDragged = true;
                        draggingFromStart = false;
                    }
                    lastMotionY = event.getY();
                    lastMotionX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!beingDragged) {
            return super.onTouchEvent(event);
        }
        LoadingLayout layout = draggingFromStart ? headerLayout : footerLayout;
        int distance = (int) (Math.abs(event.getY() - initialMotionY) / FRICTION);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                layout.showPull(draggingFromStart, distance >= releaseDistance, showIndicator);
                refreshableView.setTranslationY(draggingFromStart ? distance : -distance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                refreshableView.setTranslationY(0);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= releaseDistance) {
                    setRefreshing(false);
                } else {
                    layout.hide();
                }
                return true;
            default:
                return true;
        }
    }

    /** The header or footer: a spinner and a line of text, hidden when idle. */
    private static class LoadingLayout extends LinearLayout {

        private final ProgressBar progressBar;
        private final TextView textView;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
            setPadding(padding, padding, padding, padding);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            textView = new TextView(context);
            textView.setPadding(padding, 0, 0, 0);
            addView(progressBar);
            addView(textView);
            setVisibility(GONE);
        }

        void showPull(boolean fromStart, boolean released, boolean withText) {
            progressBar.setVisibility(GONE);
            if (released) {
                textView.setText(fromStart ? "松开刷新" : "松开加载更多");
            } else {
                textView.setText(fromStart ? "下拉刷新" : "上拉加载更多");
            }
            textView.setVisibility(withText ? VISIBLE : GONE);
            setVisibility(VISIBLE);
        }

        void showRefreshing() {
            progressBar.setVisibility(VISIBLE);
            textView.setText("正在加载...");
            textView.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
        }

        void hide() {
            setVisibility(GONE);
        }
    }
}
