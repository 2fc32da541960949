/*
 * Shows a news feed that is split into categories chosen from a horizontal navigation bar, with a
 * pull-to-refresh list, an optional image slider above it, and horizontal swipes that move to the
 * neighbouring category. Choosing a category shifts three in-memory caches (the selected category
 * and its two neighbours), shows the cached feed at once, and refreshes from the network when
 * nothing is cached or the disk cache is older than ten minutes. Network results flow back through
 * the adapter's API listener, which updates the slider, the empty and loading screens and the
 * caches. Swipes are classified in dispatchTouchEvent and finished in onTouchEvent, which animates
 * a bitmap snapshot of the old list away and then selects the neighbouring navigation item. A
 * location broadcast rewrites the second navigation item, and the next resume reloads whatever
 * depends on it.
 */
package cn.dordator.news.features.news;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;


import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.ResourceUtils;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.CombinedBaseView;
import cn.dordator.news.widget.GJTabBar;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsScrollNavigation;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.MessageBar;

import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshListView;

import greendroid.widget.ActionBarItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class NewsHomepage extends CombinedBaseView implements GJTabBar.ViewFrame {
	PullToRefreshListView pullRefreshList;
	ListView listView;
	LsNewsListAdapter newsAdapter;
	NewsSlider slider;
	ImageView snapshotView;

	/**
	 * Time of the last "new content" check in onFrameSelected; used with the disk cache time to
	 * limit checks to one every two minutes.
	 */
	long lastCheckTime = 0;
	private MessageBar messageBar;
	Bitmap snapshotBitmap;

	/**
	 * rightCache holds the feed of the item before currentIndex and leftCache the feed of the item
	 * after it, so a swipe to the right shows rightCache and a swipe to the left shows leftCache;
	 * onTapped and loadCategory must keep this mapping.
	 */
	Map leftCache, rightCache, currentCache;
	/**
	 * The map that showData last handed to the adapter, compared by identity so the same map is
	 * not loaded twice.
	 */
	Map displayedData;
	int currentIndex;
	Context context;
	LsScrollNavigation navigation;
	List<Map<String, Object>> navItems;
	GestureDetector gestureDetector;
	/**
	 * 0 means the gesture is not yet classified, 1 a horizontal drag on the slider, 2 a horizontal
	 * drag on the list (a category swipe) and 3 anything else.
	 */
	int touchMode;
	MotionEvent touchDownEvent;
	boolean reloadOnEmpty = true;
	boolean isLoadingMore = false;
	private boolean resumeReady = true;

	/**
	 * Saved list scroll positions, keyed by navigation index, so returning to a category restores
	 * where it was left.
	 */
	private SparseArray<Parcelable> scrollStates = new SparseArray<Parcelable>();

	public NewsHomepage(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.frame_main_newshomepage;
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);

		// The tip toast in loadCategory only shows while this property is absent; the first launch
		// stores "skip_this" and the next launch removes it, so the tip first appears on the
		// second launch and then sets the property to "1".
		if (!AppContext.containsProperty("app.data_tip_main_slider")) {
			AppContext.setProperty("app.data_tip_main_slider", "skip_this");
		} else if ("skip_this".equals(AppContext.getProperty("app.data_tip_main_slider")))
			AppContext.removeProperty(new String[] { "app.data_tip_main_slider" });

		// -1 means no category has been shown yet, so the first tap is treated as a move to a new
		// position.
		currentIndex = -1;

		gestureDetector = new GestureDetector(context, scrollGestureListener);

		// A navigation list saved by the editor or the location receiver takes precedence over the
		// bundled default.
		navItems = ResourceUtils.loadFromFile(this.context, "newsnav.json", List.class);
		if (navItems == null) {
			navItems = ResourceUtils.loadFromRaw(this.context, R.raw.newsnav, List.class);
		}
		// Slot 1 is always the local city, rebuilt from the current default city instead of the
		// saved copy.
		navItems.set(1, getCityMenuItem());

		query.id(R.id.btn_naveditor).clicked(this, "onHandleNavEditorClicked");

		navigation = (LsScrollNavigation) query.id(R.id.ls_nav).getView();
		navigation.setListener(navTapListener);
		navigation.setData(navItems);

		query.id(R.id.screen_reload).clicked(this, "onHandleReloadClicked");

		FrameLayout hvgroup = new FrameLayout(context);
		slider = new NewsSlider(context);

		snapshotView = query.id(R.id.fake_list).getImageView();

		pullRefreshList = (PullToRefreshListView) query.id(R.id.adapter_list_inner).getView();
		listView = pullRefreshList.getRefreshableView();

		slider.setLayoutParams(Q.createLayoutParams(hvgroup));
		slider.setSliderHeight(152);
		hvgroup.addView(slider);

		slider.setVisibility(View.GONE);

		listView.setHeaderDividersEnabled(false);
		// The slider's wrapper is a non-selectable header with no data, so its item is null and
		// itemClickListener ignores it; list positions are offset by one.
		listView.addHeaderView(hvgroup, null, false);
		listView.setVerticalFadingEdgeEnabled(false);

		newsAdapter = new LsNewsListAdapter(this.context);
		newsAdapter.setOnAPIEventListener(apiEventListener);

		pullRefreshList.setShowIndicator(false);
		pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		pullRefreshList.setAdapter(newsAdapter);
		pullRefreshList.setOnRefreshListener(refreshListener);
		pullRefreshList.setOnLastItemVisibleListener(loadMoreListener);
		pullRefreshList.setOnItemClickListener(itemClickListener);
		pullRefreshList.setVerticalFadingEdgeEnabled(false);

		// Posted so the first category is loaded once the list has been laid out.
		pullRefreshList.post(selectFirstNav);

		messageBar = (MessageBar) query.id(R.id.messagea_bar).getView();
		messageBar.setOnRefreshClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageBar.setVisibility(View.GONE);
				refreshData();
			}
		});

		Q.registerReceiver(this.context, 3, "location_city_changed", locationChangedReceiver);
	}

	@Override
	public void onFramePause() {
	}

	@Override
	public void onFrameResume() {
		newsAdapter.refreshReadStatus();
		// 重新载入被清除的缓存，并重新选中当前导航项
		if (!resumeReady) {
			// Slot 1 is the city item changed by locationChangedReceiver; whichever cache holds
			// its data relative to the current position is dropped: the next cache when viewing 0,
			// the current one (reloaded now) when viewing 1, the previous one when viewing 2.
			switch (currentIndex) {
			case -1:
				break;
			case 0:
				leftCache = null;
				break;
			case 1:
				currentCache = null;
				loadCategory(navItems.get(1));
				break;
			case 2:
				rightCache = null;
				break;
			default:
				break;
			}
			// Clicking the current item again after a short delay re-selects it through the
			// navigation so the view refreshes with the new item list.
			navigation.postDelayed(new Runnable() {
				@Override
				public void run() {
					Q.createQuery(navigation.getItemView(currentIndex)).click();
				}
			}, 125);
			resumeReady = true;
		}
	}

	@Override
	public void onFrameDestroy() {
		Q.unregisterReceiver(getContext(), locationChangedReceiver);
		UIHelper.recycleImageView(snapshotView);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		return false;
	}

	GestureDetector.SimpleOnGestureListener scrollGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Only called while touchMode is 0; the first scroll decides the mode for the rest of
			// the gesture, which dispatchTouchEvent resets on any non-move event.
			touchMode = 0;
			touchDownEvent = e1;
			Rect rect = new Rect();
			navigation.getGlobalVisibleRect(rect);
			// Drags that start in the navigation bar are left unclassified and go to the normal
			// dispatch.
			if (!rect.contains((int) e1.getRawX(), (int) e1.getRawY())) {
				if (slider.isShown()) {
					slider.getGlobalVisibleRect(rect);
					if (rect.contains((int) e1.getRawX(), (int) e1.getRawY())) {
						// A drag counts as horizontal when its horizontal travel exceeds its
						// vertical travel by more than 5 pixels, e.g. dx 30 and dy 20 gives 10, so
						// horizontal.
						if (Math.abs(e2.getX() - e1.getX()) - Math.abs(e2.getY() - e1.getY()) > 5) {
							touchMode = 1;
						} else {
							touchMode = 3;
						}
						return true;
					}
				}
				pullRefreshList.getGlobalVisibleRect(rect);
				if (rect.contains((int) e1.getRawX(), (int) e1.getRawY())) {
					if (Math.abs(e2.getX() - e1.getX()) - Math.abs(e2.getY() - e1.getY()) > 5) {
						touchMode = 2;
					} else {
						touchMode = 3;
					}
					return true;
				}
			}
			return false;
		}
	};

	LsScrollNavigation.OnTappedListener navTapListener = new LsScrollNavigation.OnTappedListener() {
		@Override
		public void onTapped(Map<String, Object> extra) {
			// Cancels any pull still in progress and saves the scroll position of the category
			// being left before currentIndex changes.
			pullRefreshList.onRefreshComplete();
			scrollStates.put(currentIndex, listView.onSaveInstanceState());
			// Rotates the caches by the distance moved so the neighbours already loaded are
			// reused. For example moving from 2 to 3 (case 1): the old current becomes the
			// previous (rightCache), the old next (leftCache) becomes current and the new next is
			// unknown. Jumps of more than two drop all three.
			switch (navigation.getSelectedIndex() - currentIndex) {
			case 2:
				rightCache = leftCache;
				currentCache = leftCache = null;
				break;
			case 1:
				rightCache = currentCache;
				currentCache = leftCache;
				leftCache = null;
				break;
			case -2:
				leftCache = rightCache;
				currentCache = rightCache = null;
				break;
			case -1:
				leftCache = currentCache;
				currentCache = rightCache;
				rightCache = null;
				break;
			case 0:
				// Re-tapping the selected item changes nothing and skips the reload.
				return;
			default:
				currentCache = leftCache = rightCache = null;
				break;
			}
			currentIndex = navigation.getSelectedIndex();
			loadCategory(extra);
		}
	};

	LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {
		@Override
		public void onSuccess(final String tag, final Result result) {
			finishRefresh();
			Result.CommonPager pager = (Result.CommonPager) result.makePager();
			// The reload screen appears only for an empty first page; an empty later page just
			// ends loading more.
			if (pager.page == 1 && (pager.data == null || pager.data.size() == 0)) {
				if (reloadOnEmpty) {
					query.id(R.id.screen_reload).visible();
				} else {
					query.id(R.id.screen_reload).gone();
				}
			} else {
				query.id(R.id.screen_reload).gone();
			}
			query.id(R.id.screen_loading).gone();

			// 首页数据按每页20条分页显示
			if (currentIndex == 0 && pager.data != null && pager.data.size() > 20) {
				final Result.CommonPager pager1 = newsAdapter.getPager();
				if (pager1 != null) {
					pager1.perpage = 20;
					pager1.max_page = (int) Math.floor((1.0 * (pager.data.size() - 1) / pager1.perpage)) + 1;
					pager.perpage = 20;
					pager.max_page = pager1.max_page;
					final int limit = newsAdapter.getPage() * pager1.perpage;
					if (pager1.data.size() > limit) {
						// The data is copied before posting so the runnable trims a fixed list
						// even if the pager changes in the meantime.
						final List cachedData = new ArrayList(pager1.data);
						Q.runOnUiThread((Activity) context, new Runnable() {
							@Override
							public void run() {
								newsAdapter.setData(cachedData.subList(0, limit));
								newsAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}

			if (pager.page == 1) {
				// Slider items arrive in the first page's extras under "slider"; without them the
				// header is hidden.
				List sliderData = (List) ((Map) pager.extras).get("slider");
				if (sliderData == null || sliderData.size() == 0) {
					slider.setVisibility(View.GONE);
				} else {
					slider.setData(sliderData);
					slider.setAddonData(newsAdapter.getItems());
					slider.setVisibility(View.VISIBLE);
				}
			}

			// Only a first-page response for a real request becomes the current cache and is
			// written to disk, keyed by the hashed request tag, with 604800 (the number of seconds
			// in a week) as the last argument; the disk write runs as a background task.
			if (!TextUtils.isEmpty(tag) && pager.page == 1) {
				currentCache = result.getData_Map();
				((BaseActivity) context).submitTask(new Runnable() {
					@Override
					public void run() {
						AppContext.putCache("newslist_" + LsSimpleAdapter.hashKey(tag), result.getData_oMap(), 604800);
					}
				});
			}
		}

		@Override
		public void onFailure(String tag, AjaxStatus status) {
			finishRefresh();
			// On failure the reload screen is shown only if nothing at all is on screen, so a
			// failed refresh leaves cached items visible.
			if (newsAdapter.getCount() == 0) {
				if (reloadOnEmpty) {
					query.id(R.id.screen_reload).visible();
				} else {
					query.id(R.id.screen_reload).gone();
				}
			} else {
				query.id(R.id.screen_reload).gone();
			}
			query.id(R.id.screen_loading).gone();
		}

		@Override
		public void onRequestStart(String tag, int progress1, Object token) {
		}
	};

	public void onHandleReloadClicked(View v) {
		query.id(R.id.screen_reload).gone();
		query.id(R.id.screen_loading).visible();
		// Ends any running pull first, then starts the reload 200 ms later.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				finishRefresh();
			}
		}, 200);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				newsAdapter.setParamsAndLoad(null, null);
			}
		}, 400);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1025 is the request code used by onHandleNavEditorClicked. The category being viewed is
		// found again in the edited list by its "api" value; if it was removed, the old index is
		// kept.
		if (requestCode == 1025 && resultCode == Activity.RESULT_OK) {
			int savedIndex = currentIndex;
			String ret = (String) navItems.get(savedIndex).get("api");
			List<Map<String, Object>> newNavItems = ResourceUtils.loadFromFile(context, "newsnav.json", List.class);
			if (newNavItems == null) {
				newNavItems = ResourceUtils.loadFromRaw(context, R.raw.newsnav, List.class);
			}
			navItems = newNavItems;
			navigation.setData(newNavItems);
			int selected = savedIndex;
			int i = 0;
			for (Map<String, Object> item : navItems) {
				if (item.get("api").equals(ret)) {
					selected = i;
					break;
				}
				i++;
			}
			currentIndex = selected;
			// The neighbours may have changed, so only the current cache survives.
			leftCache = rightCache = null;
			navigation.postDelayed(new Runnable() {

				@Override
				public void run() {
					Q.createQuery(navigation.getItemView(currentIndex)).click();
				}
			}, 125);
			return;
		}

	}

	/**
	 * Called by name through the query click binding in initViews.
	 */
	public void onHandleNavEditorClicked() {
		Intent intent = new Intent();
		intent.setComponent(Q.getComponent(".ui.NavEditorActivity"));
		((Activity) getContext()).startActivityForResult(intent, 1025);
	}

	private void finishRefresh() {
		// Resetting the mode to PULL_FROM_START undoes the PULL_FROM_END set by loadMoreListener,
		// so the next pull refreshes from the top.
		pullRefreshList.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullRefreshList.onRefreshComplete();
				pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}, 100);
	}

	private void showData(Map data) {
		if (displayedData != null && displayedData == data)
			return;
		// A null map means no cached feed, so the list is cleared and the slider hidden instead of
		// loaded.
		if (data != null) {
			newsAdapter.setParamsAndLoad(null, data);
		} else {
			Q.runOnUiThread((Activity) context, new Runnable() {
				@Override
				public void run() {
					newsAdapter.setData(new ArrayList());
					newsAdapter.notifyDataSetChanged();
					slider.setVisibility(View.GONE);
				}
			});
		}
		// The selection reset and scroll restore are bracketed by lockWrite and unlockWrite on the
		// adapter.
		newsAdapter.lockWrite();
		listView.setSelection(0);
		if (scrollStates.get(currentIndex) != null)
			listView.onRestoreInstanceState(scrollStates.get(currentIndex));

		newsAdapter.unlockWrite();
		displayedData = data;
	}

	PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// The mode tells a pull from the top (reload the first page) apart from a load-more
			// request set up by loadMoreListener.
			if (pullRefreshList.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
				newsAdapter.setParamsAndLoad(null, null);
			} else {
				newsAdapter.loadNextPage();
			}
		}
	};

	PullToRefreshBase.OnLastItemVisibleListener loadMoreListener = new PullToRefreshBase.OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			// Nothing happens without a pager, while a request or refresh is running, or once the
			// last page is reached.
			if (newsAdapter == null
					|| newsAdapter.getPager() == null
					|| newsAdapter.hasPendingRequest()
					|| pullRefreshList.isRefreshing()
					|| newsAdapter.getPage() >= newsAdapter.getPager().max_page)
				return;
			// The first category already holds every item (see onSuccess), so the next page is
			// appended from memory. With 45 items and 20 per page, page 2 appends items 20 to 40
			// and page 3 items 40 to 45.
			if (currentIndex == 0) {// 首页特殊处理
				Result.CommonPager pager = newsAdapter.getPager();
				if (pager != null) {
					newsAdapter.setPage(newsAdapter.getPage() + 1);
					final int start = newsAdapter.getCount();
					final int end = Math.min(newsAdapter.getPage() * pager.perpage, pager.data.size());

					final List allData = new ArrayList(pager.data);
					Q.runOnUiThread((Activity) context, new Runnable() {
						@Override
						public void run() {
							if (start >= 0 && end <= allData.size()) {
								newsAdapter.appendData(allData.subList(start, end));
								newsAdapter.notifyDataSetChanged();
								finishRefresh();
							}
						}
					});
				}
			} else {
				// Other categories load the next page from the network: switching to PULL_FROM_END
				// and starting a refresh makes refreshListener call loadNextPage.
				pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				pullRefreshList.setRefreshing(true);
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= 0 && position < parent.getCount()) {
				Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
				if (null == item)
					return;
				LsNewsListAdapter.openNewsItem(getContext(), item, newsAdapter.getItems());
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector is only fed until the gesture has been classified.
		if (touchMode == 0)
			gestureDetector.onTouchEvent(ev);
		boolean ret;
		// A category swipe goes to onTouchEvent, a horizontal slider drag goes straight to the
		// slider, and all other touches dispatch normally.
		switch (touchMode) {
		case 2:
			ret = onTouchEvent(ev);
			break;
		case 3:
			ret = super.dispatchTouchEvent(ev);
			break;
		case 1:
			ret = slider.dispatchTouchEvent(ev);
			break;
		default:
			ret = super.dispatchTouchEvent(ev);
			break;
		}
		// Any action other than a move ends the gesture, so the next touch starts unclassified.
		if (ev.getAction() != MotionEvent.ACTION_MOVE) {
			touchMode = 0;
			touchDownEvent = null;
		}
		return ret;
	}

	Animation.AnimationListener nextSlideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// After the slide-in animation, the snapshot bitmap is released and the next
			// navigation item is selected, which moves currentIndex and the caches.
			int targetIndex = currentIndex + 1;
			snapshotView.setVisibility(View.GONE);
			snapshotView.setImageDrawable(null);
			if (snapshotBitmap != null) {
				snapshotBitmap.recycle();
				snapshotBitmap = null;
			}
			if (targetIndex >= 0 && targetIndex < navItems.size())
				navigation.onHandleItemClicked(navigation.getItemView(targetIndex));
		}
	};

	Animation.AnimationListener prevSlideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Same as nextSlideListener, but selects the previous navigation item.
			int targetIndex = currentIndex - 1;
			snapshotView.setVisibility(View.GONE);
			snapshotView.setImageDrawable(null);
			if (snapshotBitmap != null) {
				snapshotBitmap.recycle();
				snapshotBitmap = null;
			}

			if (targetIndex >= 0 && targetIndex < navItems.size())
				navigation.onHandleItemClicked(navigation.getItemView(targetIndex));
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = 0;
		if (touchDownEvent != null)
			dx = event.getX() - touchDownEvent.getX();
		// A swipe counts once the finger lifts more than a sixth of the screen width from where it
		// went down, e.g. 180 pixels on a 1080-pixel screen.
		if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(dx) > AppContext.displayMetrics.widthPixels / 6) {
			// There is no category before the first or after the last, and a visible snapshot
			// means a slide animation is still running.
			if (dx > 0 && currentIndex == 0)
				return false;
			if (dx < 0 && currentIndex == navItems.size() - 1)
				return false;
			if (snapshotView.getVisibility() != View.GONE)
				return false;
			{
				// The list gets a cancel so it does not treat the swipe as a click or a scroll.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.dispatchTouchEvent(cancel);
			}
			try {
				// The current list is drawn onto a bitmap over the theme background; if this fails
				// the snapshot view is shown without the old content.
				snapshotBitmap = Bitmap.createBitmap(pullRefreshList.getWidth(), pullRefreshList.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(snapshotBitmap);
				canvas.drawColor(AppContext.getThemeColor(getContext(), R.attr.lsMainBackground));
				pullRefreshList.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			snapshotView.setImageBitmap(snapshotBitmap);
			snapshotView.setVisibility(View.VISIBLE);
			Animation ani1, ani2;
			int widthPixels = AppContext.displayMetrics.widthPixels;
			// A swipe to the right shows the previous category's cache at once: the list slides in
			// from the left while the snapshot of the old list slides out to the right, both over
			// 500 ms.
			if (dx >= 0) {
				showData(rightCache);
				ani1 = new TranslateAnimation(-widthPixels, 0, 0, 0);
				ani1.setInterpolator(new AccelerateDecelerateInterpolator());
				ani1.setDuration(500);
				ani1.setAnimationListener(prevSlideListener);

				ani2 = new TranslateAnimation(0, widthPixels, 0, 0);
				ani2.setInterpolator(new AccelerateDecelerateInterpolator());
				ani2.setDuration(500);
			} else {
				showData(leftCache);
				ani1 = new TranslateAnimation(widthPixels, 0, 0, 0);
				ani1.setInterpolator(new AccelerateDecelerateInterpolator());
				ani1.setDuration(500);
				ani1.setAnimationListener(nextSlideListener);

				ani2 = new TranslateAnimation(0, -widthPixels, 0, 0);
				ani2.setInterpolator(new AccelerateDecelerateInterpolator());
				ani2.setDuration(500);
			}
			pullRefreshList.setAnimation(ani1);
			snapshotView.startAnimation(ani2);
			return true;
		}
		return false;
	}

	@Override
	public void onFrameSelected() {
		// Only checks once a category with items is showing, and at most every 120000 ms (two
		// minutes) since the later of the last check and the last cache write.
		if (currentIndex >= 0 && newsAdapter.getItems().size() > 0) {
			long lastRefTime = AppContext.getCacheTime("newslist_" + LsSimpleAdapter.hashKey(newsAdapter.getUrl()));
			if (DateUtils.millisSince(Math.max(lastCheckTime, lastRefTime)) >= 120000) {
				lastCheckTime = DateUtils.currentMillis();
				// The "id_only=1" request asks the same URL for ids only; onRunCheckUpdateSuccess
				// is called by name on success.
				Q.ajax(query, newsAdapter.getUrl(), "id_only=1", this, "onRunCheckUpdateSuccess", null);
			}
		}
	}

	public void onRunCheckUpdateSuccess(String url, Result result) {
		List<Long> localNewsIds = extractIds(AppContext.getCache("newslist_" + LsSimpleAdapter.hashKey(newsAdapter.getUrl()), Map.class));
		List<Long> remoteNewsIds = extractIds(result.getData_oMap());
		if (remoteNewsIds.size() > 0) {
			// New content is assumed when the local cache has no ids or its first id differs from
			// the remote first id; only the first ids are compared.
			if (localNewsIds.size() <= 0 || localNewsIds.get(0).intValue() != remoteNewsIds.get(0).intValue()) {
				messageBar.setMessage("有新内容, 点击刷新");
				pullRefreshList.setOnScrollListener(new AbsListView.OnScrollListener() {

					private int lastPosition;

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						if (messageBar.getVisibility() == View.VISIBLE) {
							// The first scroll callback records the last visible position; the bar
							// is hidden and the listener removed once that position changes.
							if (lastPosition == 0 || Math.abs(lastPosition - view.getLastVisiblePosition()) < 1) {
								lastPosition = view.getLastVisiblePosition();
								return;
							}
							messageBar.setVisibility(View.GONE);
							lastPosition = 0;
							pullRefreshList.setOnScrollListener(null);
						}
					}
				});
			}
		}
	}

	/**
	 * Collects list item ids first, then slider ids from "extras", so index 0 is the first list
	 * item whenever the list is not empty.
	 */
	private List<Long> extractIds(Map<String, Object> data) {
		List<Long> newsIds = new ArrayList<Long>();
		List list = (List) data.get("data");
		if (list instanceof List) {
			for (Map<String, Object> m : ((List<Map<String, Object>>) list))
				newsIds.add(Utils.toLongSafe(m.get("id")));
		}
		if (data.containsKey("extras") && ((Map) data.get("extras")).containsKey("slider")) {
			list = (List) ((Map) data.get("extras")).get("slider");
			if (list instanceof List) {
				for (Map<String, Object> m : ((List<Map<String, Object>>) list))
					newsIds.add(Utils.toLongSafe(m.get("id")));
			}
		}

		return newsIds;
	}

	Runnable selectFirstNav = new Runnable() {
		@Override
		public void run() {
			// 初始化展示第一个导航项的缓存数据
			navTapListener.onTapped(navItems.get(0));
		}
	};

	public void refreshData() {
		// Only starts a refresh when a category with items is showing.
		if (currentIndex >= 0 && newsAdapter.getItems().size() > 0)
			pullRefreshList.setRefreshing(true);
	}

	private void loadCategory(final Map<String, Object> extra) {
		String api = "";
		if (extra != null && extra.get("api") != null)
			api = (String) extra.get("api");
		// A navigation item without an api falls back to "news/topline".
		final String url = URLs.getApiUrl(TextUtils.isEmpty(api) ? "news/topline" : api);
		newsAdapter.setUrl(url);
		// The URL is changed before any pending request is cancelled, so the next load uses the
		// new category.
		newsAdapter.cancelRequest();
		// The index and in-memory cache are captured now; each posted result checks the index
		// again and is dropped if the user has moved on meanwhile.
		final int index = currentIndex;
		final Map cached = currentCache;
		Q.execute(new Runnable() {
			@Override
			public void run() {
				final String cacheKey = "newslist_" + LsSimpleAdapter.hashKey(url);
				final long lastUpdate = AppContext.getCacheTime(cacheKey);
				// The disk cache is read off the UI thread, and only when there is no in-memory
				// cache.
				final Map loaded = cached == null ? AppContext.getCache(cacheKey, Map.class) : null;
				Q.runOnUiThread((Activity) context, new Runnable() {
					@Override
					public void run() {
						if (index != currentIndex)
							return;
						if (currentCache == null)
							currentCache = loaded;
						pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						showData(currentCache);
						// Refreshes from the network when connected and either nothing is cached
						// or the cache is 600000 ms (ten minutes) old or more. With no cache the
						// visible pull header runs; otherwise the listener is called directly so
						// the cached list stays without a spinner.
						if (AppContext.isNetworkConnected() && (currentCache == null || DateUtils.millisSince(lastUpdate) >= 600000)) {
							if (currentCache == null) {
								pullRefreshList.setRefreshing(true);
							} else {
								refreshListener.onRefresh(pullRefreshList);
							}
						}
						if (!AppContext.containsProperty("app.data_tip_main_slider") && newsAdapter.getCount() > 0) {
							AppContext.setProperty("app.data_tip_main_slider", "1");
							UIHelper.showToast(getContext(), "左右滑动可切换导航", Gravity.BOTTOM, Toast.LENGTH_SHORT);
						}
						if (newsAdapter.getCount() != 0) {
							query.id(R.id.screen_reload).gone();
							query.id(R.id.screen_loading).gone();
						} else if (!AppContext.isNetworkConnected()) {
							query.id(R.id.screen_reload).visible();
							query.id(R.id.screen_loading).gone();
						}
					}
				});
				// indexOf matches by map equality, so it also finds the city item rebuilt by
				// getCityMenuItem. The neighbours' disk caches are only read for caches that are
				// still empty.
				int offset = navItems.indexOf(extra);
				Map prev = null, next = null;
				if (offset > 0 && rightCache == null) {
					String lastKey = "newslist_" + LsSimpleAdapter.hashKey(URLs.getApiUrl((String) navItems.get(offset - 1).get("api")));
					prev = AppContext.getCache(lastKey, Map.class);
				}
				if (offset < navItems.size() - 1 && leftCache == null) {
					String nextKey = "newslist_" + LsSimpleAdapter.hashKey(URLs.getApiUrl((String) navItems.get(offset + 1).get("api")));
					next = AppContext.getCache(nextKey, Map.class);
				}
				final Map prevData = prev, nextData = next;
				Q.runOnUiThread((Activity) context, new Runnable() {
					@Override
					public void run() {
						if (index != currentIndex)
							return;
						// Fills only still-empty caches so data set by a tap or response in the
						// meantime is not overwritten.
						if (rightCache == null)
							rightCache = prevData;
						if (leftCache == null)
							leftCache = nextData;
					}
				});
			}
		});
	}

	BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// setData may change the selection, so the selected index is read first and restored
			// after.
			int currentIndex = navigation.getSelectedIndex();
			navItems.set(1, getCityMenuItem());
			navigation.setData(navItems);
			NewsHomepage.this.currentIndex = currentIndex;
			// Marks that onFrameResume must reload the city-dependent cache and re-select the
			// current item.
			resumeReady = false;
			Q.execute(new Runnable() {
				@Override
				public void run() {
					// The updated list is saved to newsnav.json, which initViews and
					// onActivityResult read before the bundled default.
					String data = StringUtils.toJson(navItems);
					try {
						FileUtils.writeStringToFile(getContext().getFileStreamPath("newsnav.json"), data, "UTF-8");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Builds the navigation item for slot 1 from the current default city name and its city API.
	 */
	private Map<String, Object> getCityMenuItem() {
		String cityName = AppContext.getDefaultCity(true);
		Map<String, Object> cityMenuItem = new HashMap<String, Object>();
		cityMenuItem.put("title", cityName);
		cityMenuItem.put("api", AppContext.getCityApi());
		return cityMenuItem;
	}

}
