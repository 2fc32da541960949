/*
 * Pull-down translates the child list and the header together instead of scrolling.
 * onInterceptTouchEvent takes over a downward drag that starts with the list at its top.
 * onTouchEvent then adds half the finger's movement to the offset, and release either starts a
 * refresh or animates back to zero. Load-more is triggered from the list's scroll listener. The
 * refreshing and loadingMore flags block new pulls and load-more triggers, and both stay set until
 * the client calls onRefreshCompleted.
 */
package cn.dordator.news.widget.refreshrecyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dordator.news.widget.refreshrecyclerview.adapter.RefreshRecyclerViewAdapter;
import cn.dordator.news.widget.refreshrecyclerview.listener.OnBothRefreshListener;
import cn.dordator.news.widget.refreshrecyclerview.manager.RecyclerMode;

/**
 * A RecyclerView (child 0) with pull-to-refresh and load-more. Pulling the list down past its top
 * moves it down under a refresh header; released far enough it refreshes. Scrolling to the last
 * row loads the next page, shown by a load-more row at the end. Which ends react is set by the
 * mode; the list, its adapter and listener come from RefreshRecyclerAdapterManager.attachTo.
 */
public class RefreshRecyclerView extends FrameLayout {

	/**
	 * Each finger pixel adds half a pixel of offset, so the finger travels twice headerHeight to
	 * reach the refresh threshold.
	 */
	private static final float PULL_RESISTANCE = 0.5f;

	private final RecyclerView recyclerView;
	private final LinearLayout headerView;
	private final ProgressBar headerProgress;
	private final TextView headerText;
	/**
	 * This is the header height, and also the offset past which a release starts a refresh.
	 */
	private final int headerHeight;
	/**
	 * A pull takes over only after this much downward travel from ACTION_DOWN.
	 */
	private final int touchSlop;

	private RecyclerMode mode = RecyclerMode.BOTH;
	private OnBothRefreshListener onBothRefreshListener;
	private OnActionEvent onActionEvent;
	private boolean keepHeaderWhenRefresh = true;

	private boolean refreshing;
	private boolean loadingMore;
	/**
	 * True between an intercepted pull and its release; it decides how onTouchEvent handles
	 * events.
	 */
	private boolean pulling;
	private float downY;
	private float lastY;
	private ValueAnimator offsetAnimator;

	public RefreshRecyclerView(Context context) {
		this(context, null);
	}

	public RefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = dp(56);

		recyclerView = new RecyclerView(context);
		recyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
		addView(recyclerView);

		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.HORIZONTAL);
		headerView.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerView.addView(headerProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
		headerText = new TextView(context);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		headerText.setPadding(dp(8), 0, 0, 0);
		headerView.addView(headerText);
		// The header is added after the list so it draws above it. Top gravity plus a translation
		// of -headerHeight parks it just off the top.
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight,
				Gravity.TOP));
		// Sets the resting state: list at 0, header hidden above.
		applyOffset(0);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				// Only scrolls toward the end are checked. Layout passes report dy 0, so a list
				// whose last row fits on screen without scrolling never loads more this way.
				if (dy > 0) {
					checkLoadMore();
				}
			}
		});
	}

	private int dp(int value) {
		// Truncates to whole pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public RecyclerView.LayoutManager getLayoutManager() {
		return recyclerView.getLayoutManager();
	}

	public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
		recyclerView.addItemDecoration(decoration);
	}

	public void removeItemDecoration(RecyclerView.ItemDecoration decoration) {
		recyclerView.removeItemDecoration(decoration);
	}

	public RecyclerMode getMode() {
		return mode;
	}

	public void setMode(RecyclerMode mode) {
		this.mode = mode;
	}

	public void setOnBothRefreshListener(OnBothRefreshListener onBothRefreshListener) {
		this.onBothRefreshListener = onBothRefreshListener;
	}

	/**
	 * Whether the refresh header stays shown while refreshing; without it the list springs back at
	 * once.
	 */
	public void setKeepHeaderWhenRefresh(boolean keepHeaderWhenRefresh) {
		this.keepHeaderWhenRefresh = keepHeaderWhenRefresh;
	}

	public void setOnActionEvent(OnActionEvent onActionEvent) {
		this.onActionEvent = onActionEvent;
	}

	/**
	 * Starts a refresh as if the list had been pulled: the header shows and the listener's
	 * onRefresh runs.
	 */
	public void refresh() {
		// Only a running refresh blocks this; a running load-more does not.
		if (refreshing) {
			return;
		}
		startRefresh();
	}

	/**
	 * Ends a refresh or a load-more: the header goes away and the load-more row is removed.
	 */
	public void onRefreshCompleted() {
		// Each part runs only if its flag is set, so an extra call changes nothing.
		if (refreshing) {
			refreshing = false;
			animateOffset(0);
		}
		if (loadingMore) {
			loadingMore = false;
			RefreshRecyclerViewAdapter adapter = getWrapperAdapter();
			if (adapter != null) {
				// With a plain adapter there is no load-more row to hide, only the flag to clear.
				adapter.setLoadMoreShown(false);
			}
		}
	}

	private RefreshRecyclerViewAdapter getWrapperAdapter() {
		if (recyclerView.getAdapter() instanceof RefreshRecyclerViewAdapter) {
			return (RefreshRecyclerViewAdapter) recyclerView.getAdapter();
		}
		return null;
	}

	private boolean canPull() {
		return (mode == RecyclerMode.BOTH || mode == RecyclerMode.TOP) && !refreshing
				&& !loadingMore;
	}

	private boolean canLoadMore() {
		return (mode == RecyclerMode.BOTH || mode == RecyclerMode.BOTTOM) && !refreshing
				&& !loadingMore;
	}

	private void checkLoadMore() {
		if (!canLoadMore() || onBothRefreshListener == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// An empty list never loads more.
		if (adapter == null || adapter.getItemCount() == 0) {
			return;
		}
		// The count includes headers, footers and any wrapper rows, so the trigger fires only when
		// the very last row shows. Example: with 23 rows, it fires once last visible position 22
		// shows.
		if (findLastVisiblePosition() >= adapter.getItemCount() - 1) {
			// Set before calling the listener so further scroll events during the load do not fire
			// again.
			loadingMore = true;
			RefreshRecyclerViewAdapter wrapper = getWrapperAdapter();
			if (wrapper != null) {
				// The row is inserted before onLoadMore runs, so a listener that calls
				// onRefreshCompleted right away still removes it.
				wrapper.setLoadMoreShown(true);
			}
			onBothRefreshListener.onLoadMore();
		}
	}

	private int findLastVisiblePosition() {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
		}
		if (layoutManager instanceof StaggeredGridLayoutManager) {
			int[] last = ((StaggeredGridLayoutManager) layoutManager)
					.findLastVisibleItemPositions(null);
			// The staggered manager returns one position per span, and the largest is the last
			// visible.
			int max = RecyclerView.NO_POSITION;
			for (int position : last) {
				max = Math.max(max, position);
			}
			return max;
		}
		// Other layout managers give NO_POSITION (-1), which never reaches the trigger because
		// empty lists stop earlier.
		return RecyclerView.NO_POSITION;
	}

	private boolean isListAtTop() {
		// True when the list cannot scroll further up.
		return !recyclerView.canScrollVertically(-1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The hook sees events before both the pull logic and the list; returning true stops them.
		if (onActionEvent != null && onActionEvent.onActionEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			// Every new gesture starts as not pulling.
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Travel is measured from the down point, not the last move, so slow drags still cross
			// the slop.
			float dy = ev.getY() - downY;
			// Upward drags, and drags while refreshing or loading, are never taken and stay with
			// the list.
			if (dy > touchSlop && canPull() && isListAtTop()) {
				pulling = true;
				// The offset counts from here, so the slop distance is not added to the pull.
				lastY = ev.getY();
				// Returning true gives the rest of the gesture to onTouchEvent.
				return true;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Example: a translation of 40 and a 30 pixel finger move give 55.
			float offset = recyclerView.getTranslationY() + (ev.getY() - lastY) * PULL_RESISTANCE;
			lastY = ev.getY();
			// Pushing back up stops at 0, and the list does not scroll in the same gesture.
			applyOffset(Math.max(0, offset));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel is treated like release.
			pulling = false;
			if (recyclerView.getTranslationY() >= headerHeight) {
				startRefresh();
			} else {
				animateOffset(0);
			}
			return true;
		default:
			return true;
		}
	}

	private void startRefresh() {
		// Set first so that applyOffset, run by the animation, shows the refreshing state.
		refreshing = true;
		animateOffset(keepHeaderWhenRefresh ? headerHeight : 0);
		if (onBothRefreshListener != null) {
			// Without a listener the header stays until onRefreshCompleted.
			onBothRefreshListener.onRefresh();
		}
	}

	private void animateOffset(float target) {
		if (offsetAnimator != null) {
			// Cancelling keeps two animations from fighting over the offset.
			offsetAnimator.cancel();
		}
		// Starts from the current translation, so an interrupted animation continues from where it
		// stopped.
		offsetAnimator = ValueAnimator.ofFloat(recyclerView.getTranslationY(), target);
		offsetAnimator.setDuration(200);
		offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
			}
		});
		offsetAnimator.start();
	}

	/**
	 * Moves the list down by offset and the header with it, so the header's bottom stays on the
	 * list's top.
	 */
	private void applyOffset(float offset) {
		recyclerView.setTranslationY(offset);
		// Example: offset 0 puts the header at -headerHeight, fully above; offset headerHeight
		// puts it at 0.
		headerView.setTranslationY(offset - headerHeight);
		headerView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		// While refreshing, the spinner shows. Otherwise the prompt switches at headerHeight, the
		// same threshold onTouchEvent uses on release.
		if (refreshing) {
			headerProgress.setVisibility(VISIBLE);
			headerText.setText("正在刷新...");
		} else {
			headerProgress.setVisibility(GONE);
			headerText.setText(offset >= headerHeight ? "松开立即刷新" : "下拉刷新");
		}
	}

	/**
	 * Sees every touch event before the list does; returning true consumes the event.
	 */
	public interface OnActionEvent {
		boolean onActionEvent(MotionEvent event);
	}
}
