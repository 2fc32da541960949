/*
 * Shows a horizontally paged carousel of news items, each a map whose "image" and "title" entries
 * fill one slide, with a dot indicator and a cover image for the empty case. setData replaces the
 * shared data list, switches between cover and pager, rewinds to the first page and starts the
 * auto-advance timer. The adapter builds slides from that same list, so it must be refilled in
 * place. The timer calls onRunProcessTimer to move one page forward, and the userScrolling flag,
 * set by the page listener, makes a tick skip after a touch. A slide click opens the current item
 * together with the full list plus addonData.
 */
package cn.dordator.news.features.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.widget.CombinedBaseView;

import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class NewsSlider extends CombinedBaseView {
	PagedView pagedView;
	PageIndicator pageIndicator;
	ScheduledFuture refreshTimer;
	/**
	 * The adapter reads this list directly, so setData clears and refills it rather than replacing
	 * the reference.
	 */
	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	/**
	 * Appended after data when an item is opened, so the opened item receives a longer list to
	 * move through.
	 */
	List<Map<String, String>> addonData = new ArrayList<Map<String, String>>();
	/**
	 * Static, so it is shared by every slider; each setData call stamps it with the current time.
	 */
	public static long lastUpdateTime;
	float[] imageSize;
	Activity activity;
	/**
	 * Set true when a drag starts; the next timer tick that sees it does not advance and resets it
	 * to false.
	 */
	boolean userScrolling;
	PagedView.OnPagedViewChangeListener pageChangeListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onPageChanged(PagedView pagedView, int currentPageIndex, int newCurrentPageIndex) {
			pageIndicator.setActiveDot(newCurrentPageIndex);

		}

		@Override
		public void onStartTracking(PagedView pagedView) {
			userScrolling = true;
		}

		@Override
		public void onStopTracking(PagedView pagedView) {
			userScrolling = true;
		}

	};
	PagedAdapter pagerAdapter = new PagedAdapter() {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with attachToRoot false because the PagedView adds the returned view
				// itself.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_slider, pagedView, false);
			}
			// An out-of-range position yields the view without binding any item data.
			if (position >= data.size() || position < 0) {
				return convertView;
			}
			if (position < data.size() && position >= 0) {
				ImageOptions imageOptions = new ImageOptions();
				imageOptions.animation = -2;
				imageOptions.fallback = R.drawable.noimg5;
				// The thumbnail URL is derived from the item's "image" value and imageSize, which
				// setSliderHeight fills in; noimg5 is the fallback.
				Q.createQuery(convertView).id(android.R.id.icon).image(URLs.getThumbUrl(data.get(position).get("image"), imageSize, 99, 2), imageOptions);
				Q.createQuery(convertView).id(android.R.id.text1).text(data.get(position).get("title"));
				// The whole slide routes clicks to onHandleSliderClick, which picks the item from
				// the current page.
				Q.createQuery(convertView).clicked(NewsSlider.this, "onHandleSliderClick");
				UIHelper.applyClickEffect(convertView);
			}
			return convertView;
		}

	};

	public NewsSlider(Context context) {
		super(context);
	}

	public NewsSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

 

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_ad_slider;
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		pagedView = (PagedView) query.id(R.id.paged_view).getView();
		pagedView.setOnPageChangeListener(pageChangeListener);
		pagedView.setAdapter(pagerAdapter);
		pageIndicator = (PageIndicator) query.id(R.id.page_indicator).getView();
		// The cover is wired to the same click handler but kept disabled; setData disables it
		// again on every update.
		query.id(R.id.cover).clicked(this, "onHandleSliderClick").enabled(false);
	}

	/**
	 * The raw list is stored as given, so its elements must be string maps for
	 * onHandleSliderClick.
	 */
	public void setAddonData(List addonData) {
		this.addonData = addonData;
	}

	public void setData(final List<Map<String, String>> data) {

		// The whole update is passed to Q.runOnUiThread as a Runnable together with the hosting
		// Activity.
		Q.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {

				lastUpdateTime = System.currentTimeMillis();
				// startTimer only schedules when refreshTimer is null, so stopping first lets the
				// timer restart for the new list.
				stopTimer();
				NewsSlider.this.data.clear();
				if (data != null && data.size() > 0) {
					NewsSlider.this.data.addAll(data);
				}
				query.id(R.id.cover).enabled(false);
				// Null or empty input ends here, with the cover placeholder shown and the pager
				// and dots hidden.
				if (NewsSlider.this.data == null || NewsSlider.this.data.size() == 0) {
					stopTimer();
					query.id(R.id.page_indicator).gone();
					query.id(R.id.paged_view).gone();
					query.id(R.id.cover).image(R.drawable.noimg5).visible();
					return;
				}
				query.id(R.id.cover).gone();
				query.id(R.id.paged_view).visible();
				// The dot count is set before the adapter is notified and the pager is sent back
				// to page 0.
				NewsSlider.this.pageIndicator.setDotCount(NewsSlider.this.data.size());
				pagerAdapter.notifyDataSetChanged();
				NewsSlider.this.pagedView.scrollToPage(0);
				// With one item the dots are hidden, and a touch listener that returns true
				// consumes every touch so the slide cannot be swiped; no timer is started.
				if (NewsSlider.this.data.size() == 1) {
					query.id(R.id.page_indicator).gone();
					((PagedView) query.id(R.id.paged_view).getView()).setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
				} else {
					query.id(R.id.page_indicator).visible();
					((PagedView) query.id(R.id.paged_view).getView()).setOnTouchListener(null);
					startTimer();
				}

			}
		});
	}

	public void onRunProcessTimer() {
		// Ticks that arrive while the view is not shown leave the page unchanged and leave
		// userScrolling as it is.
		if (!isShown()) {
			return;
		}
		if (!userScrolling && pagedView != null && data != null && data.size() >= 2) {
			// Wraps around: with 3 items on page 2, (2 + 1) % 3 = 0 returns to the first slide.
			int nextPageIndex = (pagedView.getCurrentPage() + 1) % data.size();
			pagedView.smoothScrollToPage(nextPageIndex);
		} else {
			userScrolling = false;
		}
	}

	// AspectJ join point used for UI event tracking
	private static JoinPoint.StaticPart onClickJoinPoint = null;

	/**
	 * Builds the static join point describing the execution of onHandleSliderClick; it is passed
	 * to the TrackUIEvent aspect at the start of each click.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("NewsSlider.java", NewsSlider.class);
		onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleSliderClick", "cn.dordator.news.features.news.NewsSlider", "", "", "", "void"), 213);
	}

	static {
		initJoinPoints();
	}

	public void onHandleSliderClick() {
		JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this);
		TrackUIEvent.aspectOf().onHandle(onClickJoinPoint, joinPoint);
		if (data != null && data.size() > 0) {
			Map<String, String> clickData = null;
			// A single item is always index 0; otherwise the pager's current page selects the
			// item.
			if (data.size() == 1) {
				clickData = data.get(0);
			} else {
				clickData = data.get(pagedView.getCurrentPage());
			}
			if (clickData != null) {
				if (addonData != null && addonData.size()>0) {
					// Slides come first, then addon items; for example, 3 slides and 10 addon
					// items give a 13-entry list.
					List<Map<String, String>> newData = new ArrayList<Map<String, String>>(data.size()+addonData.size());
					newData.addAll(data);
					newData.addAll(addonData);
					LsNewsListAdapter.openNewsItem(getContext(), clickData, newData);
				}else{
					LsNewsListAdapter.openNewsItem(getContext(), clickData, data);
				}
			}
		}
	}

	public void startTimer() {
		// Needs at least two items and no running timer, so repeated calls from attach and
		// visibility changes never schedule a second timer.
		if (data != null && data.size() > 1 && refreshTimer == null) {
			refreshTimer = Q.scheduleMethod(this, "onRunProcessTimer", 5000, 5000);
		}
	}

	public void stopTimer() {
		// Clearing the reference after cancelling lets the next startTimer schedule again.
		Q.cancel(refreshTimer);
		refreshTimer = null;
	}

	public void setSliderHeight(float height) {
		query.height((int) height);
		// Image request size is the display width run through AQUtility.pixel2dip, paired with the given height.
		// The slide views use it when loading images.
		imageSize = new float[] { AQUtility.pixel2dip(AppContext.instance, AppContext.displayMetrics.widthPixels), height };
		// Resets the cover to the placeholder shown when there is no data.
		query.id(R.id.cover).image(R.drawable.noimg5);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attach, detach and window visibility changes start and stop the timer, so it runs only
		// while the view is on screen.
		startTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimer();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == VISIBLE) {
			startTimer();
		} else {
			stopTimer();
		}
		super.onWindowVisibilityChanged(visibility);
	}

}
