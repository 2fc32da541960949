/*
 * Shows one special news topic as a refreshable list under a header with a banner, title,
 * collapsible summary and block tags. loadPage fetches the topic by newsId and hands the response
 * to parseJsonAsync, and parseList keeps the parsed SpecialNewsList in specialNews. onListUpdated
 * rebuilds the sticky header decoration, and onListShown fills the header and decides whether the
 * comment bar shows. The share dialog, the tag grid and tag clicks all read specialNews, so they
 * depend on a load having finished. Horizontal flings on the list open comments or go back.
 */
package cn.dordator.news.feature.news.special;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.SpecialNewsList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.news.support.SpecialNewsAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.stickheader.StickyRecyclerHeadersDecoration;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.MyGridView;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;
import cn.dordator.news.widget.simplifyspan.SimplifySpanBuild;
import cn.dordator.news.widget.simplifyspan.unit.SpecialTextUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;

public class SpecialNewsFragment extends
		LsBaseListRecyclerViewFragment<SpecialNewsList.SpecialNewsItem>implements
		AdapterView.OnItemClickListener {

	public static final String KEY_ID = "bundle_key_id";
	private int newsId;
	private SpecialNewsList specialNews;
	private RelativeLayout headerLayout;
	private ImageView headerPic;
	private TextView titleView;
	private TextView summaryView;
	private TextView summaryMoreView;
	private GridView tagGridView;
	@BindView(id = R.id.v_bottom, click = true)
	View llComment;
	@BindView(id = R.id.tv_edit, click = true)
	private TextView mTvComment;
	private GestureDetector gestureDetector;
	// 要求水平滑动首先必须大于此常量值
	private static final int MIN_SWIPE_DISTANCE = 120;
	@BindView(id = R.id.tv_comment_count, click = true)
	TextView tvCommentCount;
	// 此常量控制滑动速度
	private static final int MIN_FLING_VELOCITY = 200;
    private int maxSummaryLines=3;
	private float[] imageSize;
	private StickyRecyclerHeadersDecoration stickyHeaderDecoration;
	private SpecialNewsAdapter adapter2;

	@Override
	protected void initArguments() {
		super.initArguments();
		// A missing extra leaves newsId at 0.
		newsId = getActivityIntent().getIntExtra(KEY_ID, 0);
		// The screen width in px is turned into dp, so the variable named height holds the width.
		// imageSize is then the width and a 640:200 height in dp, with integer division: a 360 dp
		// screen gives {360, 112}.
		int width = DensityUtils.getScreenW(AppContext.getInstance());
		int height = DensityUtils
				.px2dip(AppContext.getInstance(), width);
		imageSize = new float[] { height, height * 200 / 640 };
	}
	@Override
	protected void initWidget(View view) {
		super.initWidget(view);
		createTitleBuilder(view).setRightIcon(R.mipmap.icon_more);
		// The more icon stays invisible until onListShown has loaded specialNews. The share dialog
		// reads its title and share info.
		getTitleBuilder().getRightIconView().setVisibility(View.INVISIBLE);
		// Hidden until onListShown knows the comment permission.
		llComment.setVisibility(View.GONE);
		Utils.applyViewFilter(tvCommentCount);
		gestureDetector = new GestureDetector(activity, new GestureListener());
		// 有不需要recyclerView去拦截的事件
		refreshRecyclerView.getRecyclerView().addOnItemTouchListener(
				new RecyclerView.OnItemTouchListener() {

					@Override
					public boolean onInterceptTouchEvent(
							RecyclerView rv, MotionEvent event) {
						// Only gestures the detector reports as handled, such as a fling accepted
						// by GestureListener, are intercepted; other touches reach the rows.
						return gestureDetector.onTouchEvent(event);
					}

					@Override
					public void onTouchEvent(RecyclerView rv,
											 MotionEvent e) {

					}

					@Override
					public void onRequestDisallowInterceptTouchEvent(
							boolean disallowIntercept) {

					}
				});
	}

	@Override
	public void onItemInserted(int commentCount) {
		// Relies on the text being a plain integer, which onListShown writes. Any other text makes
		// Integer.valueOf throw NumberFormatException.
		int count = Integer.valueOf(tvCommentCount.getText().toString());
		// Adds the newly inserted comments to the shown total, e.g. "4" plus 1 becomes "5".
		tvCommentCount.setText("" + (count + commentCount));
	}

	private void showShareDialog() {
		// The share bean comes from specialNews, which is why the more icon stays hidden until the
		// first load.
		new ActionSheetShareDialog(activity, activity)
				.setFavoriteListener(new ActionSheetShareDialog.OnFavoriteLinstener() {
					@Override
					public void onFavoriteClick() {
						// Toggles the favorite state, and the toast tells which way it went.
						if (FavoriteManager.isFavorited(
								 getFavBean())) {
							FavoriteManager.saveFavorite(
									 getFavBean(),
									new FavoriteManager.OnSucceedHandler() {

										@Override
										public void onSucceed() {
											showToast("取消收藏成功");
										}
									});
						} else {
							FavoriteManager.addFavorite(
									 getFavBean(),
									new FavoriteManager.OnSucceedHandler() {

										@Override
										public void onSucceed() {
											showToast("收藏成功");
										}
									});
						}
					}

					@Override
					public FavBean getFavBean() {
						// The link is the LINK_URL intent extra stored by parseList, not a value
						// from the response.
						FavBean favBean = new FavBean(newsId,
								specialNews.getTitle(), specialNews.getLink(),
								"news");
						return favBean;
					}
				}).setRefreshListener(new ActionSheetShareDialog.OnRefreshLinstener() {
			@Override
			public void onRefresh() {
				reloadData();
			}
		})
				.setShareBean(specialNews.getShare().setWechatParams("" + newsId, "news")).createSheet()
				.show();
	}

	@Override
	protected ListEntityInterface<SpecialNewsList.SpecialNewsItem> parseList(
			String content) throws HttpResponseResultException {
		specialNews = Parser.parseEntity(new SpecialNewsList(), content);
		// Overwrites any link in the parsed entity with the one the opening activity passed.
		specialNews.setLink(getActivityIntent().getStringExtra(
				"LINK_URL"));
		return specialNews;
	}

	@Override
	protected void onListUpdated() {
		// On a first page or refresh, the old decoration is removed before a new one is added
		// around adapter2. This keeps decorations from stacking and makes the headers follow the
		// new data.
		if (currentPage <= 1) {
			refreshRecyclerView.removeItemDecoration(stickyHeaderDecoration);
			stickyHeaderDecoration = new StickyRecyclerHeadersDecoration(adapter2);
			refreshRecyclerView.addItemDecoration(stickyHeaderDecoration);
		}
		super.onListUpdated();
	}

	@Override
	protected LsBaseRecyclerViewAdapter<SpecialNewsList.SpecialNewsItem> createAdapter() {
		// A reference is kept in adapter2 so onListUpdated can rebuild the sticky header
		// decoration around the same adapter.
		adapter2 = new SpecialNewsAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<>(),
				new ArrayList<>());
		stickyHeaderDecoration = new StickyRecyclerHeadersDecoration(adapter2);
		refreshRecyclerView.addItemDecoration(stickyHeaderDecoration);
	return adapter2;
	}

	@Override
	protected void configureAdapterManager(RefreshRecyclerAdapterManager refreshRecyclerAdapterManager) {
		super.configureAdapterManager(refreshRecyclerAdapterManager);
		// The header is inflated without a parent and added to the adapter manager, so it takes
		// adapter position 0 ahead of the items.
		View headerView = View.inflate(activity, R.layout.v_special_news_header,
				null);
		headerLayout = (RelativeLayout) headerView
				.findViewById(R.id.iv_header);
		headerPic = (ImageView) headerLayout.findViewById(R.id.iv_pic);
		titleView = (TextView) headerView.findViewById(R.id.tv_title);
		summaryView = (TextView) headerView.findViewById(R.id.tv_summary);
		summaryMoreView = (TextView) headerView
				.findViewById(R.id.tv_summary_more);
		tagGridView = (MyGridView) headerView.findViewById(R.id.gridview);
		refreshRecyclerAdapterManager.addHeaderView(headerView);
		
	}

	@Override
	protected void onListShown() {
		// Block titles go to the adapter before the header is filled.
		super.onListShown();
		((SpecialNewsAdapter) adapter).setGroupList(specialNews.getBlockTitles());
		// ----------向Header中填充内容------------
		LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) headerLayout
				.getLayoutParams();
		// Converts the dp sizes from initArguments back to px, so the banner spans the screen at
		// 640:200.
		rl.width = DensityUtils.dip2px(AppContext.getInstance(),
				imageSize[0]);
		rl.height = DensityUtils.dip2px(AppContext.getInstance(),
				imageSize[1]);
		headerLayout.setLayoutParams(rl);
		titleView.setText(specialNews.getTitle());
		showSummary();
		showTags();
		tvCommentCount.setText("" + specialNews.getCommentAmount());
		ImageLoaderUtil.displayImage(URLs.getThumbUrl(
				specialNews.getBanner(), imageSize, 2),
				headerPic);
		// Comment bar rule: 0 hides it, 1 shows it only to logged-out users, 2 shows it only to
		// logged-in users, and any other value shows it.
		if (specialNews.getCommentOpen() == 0) {
			llComment.setVisibility(View.GONE);
		} else if (specialNews.getCommentOpen() == 1) {
			if (UserManager.isLoggedIn()) {
				llComment.setVisibility(View.GONE);
			} else {
				llComment.setVisibility(View.VISIBLE);
			}
		} else if (specialNews.getCommentOpen() == 2) {
			if (UserManager.isLoggedIn()) {
				llComment.setVisibility(View.VISIBLE);
			} else {
				llComment.setVisibility(View.GONE);
			}
		} else {
			llComment.setVisibility(View.VISIBLE);
		}
		// specialNews is loaded now, so the share dialog has data to read.
		getTitleBuilder().getRightIconView().setVisibility(View.VISIBLE);
	}

	private void showSummary() {
		// Lifting the limit first lets the next layout measure the full summary before the line
		// count is checked.
		summaryView.setMaxLines(99);
		SimplifySpanBuild builder = new SimplifySpanBuild(activity, summaryView);
		builder.append(new SpecialTextUnit("导语:",
				AppContext.getInstance().getResources()
						.getColor(R.color.text_color), 14));
		builder.append(new SpecialTextUnit("" + specialNews.getSummary(),
				AppContext.getInstance().getResources()
						.getColor(R.color.text_color_gray_3), 14));
		summaryView.setText(builder.build());
	
		summaryView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The line count is height divided by line height, rounded down. 150 px at
						// 30 px per line is 5 lines, above 3, so the toggle appears. 100 px counts
						// as 3 lines and fits.
						if (summaryView.getHeight()/summaryView.getLineHeight()  <= maxSummaryLines) {

							// A tag of "hide" marks the summary as collapsed and "show" as
							// expanded; the click handler reads it to decide which way to switch.
							summaryView.setTag("show");
							summaryMoreView.setVisibility(View.GONE);
						} else {
							summaryView.setTag("hide");
							summaryMoreView
									.setVisibility(View.VISIBLE);
							summaryMoreView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if ("hide".equals(summaryView
													.getTag())) {
												summaryView.setTag("show");
												summaryMoreView.setText("收起");
												summaryView.setMaxLines(99);

											} else {
												summaryView.setTag("hide");
												summaryMoreView.setText("全文");
												summaryView.setMaxLines(maxSummaryLines);
											}
										}
									});
						}
						// Runs in both branches; when the text fits in three lines the limit
						// changes nothing visible.
						summaryView.setMaxLines(maxSummaryLines);
						// Removing the listener makes the measurement run once per showSummary
						// call rather than on every layout.
						summaryView
								.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
	}

	private class TagAdapter extends BaseAdapter {
		/**
		 * The array is sized and then filled from the block titles when the adapter is built, so
		 * the tags stay as they were at that moment.
		 */
		String[] tags = new String[specialNews.getBlockTitles().size()];

		public TagAdapter() {
			for (int i = 0; i < specialNews.getBlockTitles().size(); i++) {
				tags[i] = specialNews.getBlockTitles().get(i);
			}
		}

		@Override
		public int getCount() {
			return tags.length;
		}

		@Override
		public Object getItem(int position) {
			return tags[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so a new row is inflated on every call.
			View view = LayoutInflater.from(activity).inflate(
					R.layout.simple_item, parent, false);
			TextView textView = (TextView) view.findViewById(R.id.tv_tag);
			textView.setText(tags[position]);
			// The position stored here is what onItemClick reads back as a block index.
			textView.setTag(position);
			return view;
		}
	}

	private void showTags() {
		// With zero or one block the grid is hidden; otherwise the tags show in four columns.
		if (specialNews.getBlockTitles().size() <= 1) {
			tagGridView.setVisibility(View.GONE);
		} else {
			tagGridView.setNumColumns(4);
			tagGridView.setAdapter(new TagAdapter());
			tagGridView.setOnItemClickListener(this);
		}
	}

	@Override
	protected boolean isLoadMoreEnabled() {
		// The whole topic comes in one response, so paging is off.
		return false;
	}

	@Override
	protected void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == tvCommentCount.getId()) {
			openComments();
		}
		if (v.getId() == mTvComment.getId()) {
			publishComment();
		}
		if (v.getId() == getTitleBuilder().getRightIconId()) {
			showShareDialog();
		}
	}

	void openComments() {
		// With a count of "0" and the comment bar shown this goes straight to the publish page.
		// Otherwise the list opens only while the comment bar is not GONE.
		if ("0".equals(tvCommentCount.getText()) && llComment.getVisibility() != View.GONE)
			publishComment();
		else {
			if (llComment.getVisibility() != View.GONE) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				// The key is the same string as KEY_ID, which the comment page reads.
				data.put("bundle_key_id", newsId);
				LsSimpleBackActivity.startActivity(activity, data,
						SimpleBackPage.COMMENT_INFO);
			}
		}
	}

	private void publishComment() {
		Map<String, Object> data = new HashMap<>();
		data.put("bundle_key_id", newsId);
		data.put("bundle_key_type",
				SubmitDataFactory.SubmitDataType.TYPE_NEWS_COMMENT);
		LsSimpleBackActivity.startFragmentForResult(this, data,
				SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE,
				9009);
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Either event can be null, for example when the detector never saw the down event.
			if (e1 == null || e2 == null)
				return false;
			// Rejects diagonal swipes where vertical travel exceeds 0.75 of horizontal travel. dx
			// 200 with dy 160 gives 0.8 and is rejected, while dy 100 gives 0.5 and passes.
			if (Math.abs(e1.getY() - e2.getY())
					/ Math.abs(e1.getX() - e2.getX()) > 0.75)
				return false;// 对角滑动
			// A leftward swipe of more than 120 px at more than 200 px/s opens comments, and the
			// mirrored rightward swipe goes back.
			if (e1.getX() - e2.getX() > MIN_SWIPE_DISTANCE
					&& Math.abs(velocityX) > MIN_FLING_VELOCITY) {
				// 水平向左移动
				openComments();
				return true;

			} else if (e2.getX() - e1.getX() > MIN_SWIPE_DISTANCE
					&& Math.abs(velocityX) > MIN_FLING_VELOCITY) {
				// 水平向右移动
				goBack();
				return true;
			}
			return false;
		}
	}
	@Override
	protected void loadPage(int pageIndex) {
		// The last argument fills %s with newsId, and the path carries no page number.
		requestGet("news/special/%s", null, false,
				new HttpCallBack() {
					@Override
					public void onSuccess(String t) {
						// The response is parsed before the base callback runs.
						parseJsonAsync(t);
						super.onSuccess(t);
					}

					@Override
					public void onFailure(int errorNo,
							String strMsg) {
						// Reports the failure to the list before the base callback handles it.
						onLoadFailed();
						super.onFailure(errorNo, strMsg);
					}
				}, "" + newsId);

	}

	@Override
	protected void onItemClicked(View view, SpecialNewsList.SpecialNewsItem data,
			int position) {
		LinkUtils.openLink(activity, data.getLink());
		Utils.markNewsRead(data.getId());
		// Rebinds the row after the news is marked read.
		adapter.notifyItemChanged(position);
	}


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_special_news;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the clicked tag's index. The loop finds the first item in that block and
		// scrolls to its index plus 1, since the header takes position 0: a match at index 5
		// scrolls to 6 with a 1 px offset. If no item matches, the list does not move.
		int tag = (int) view.getTag();
		int position2=0;
		for(SpecialNewsList.SpecialNewsItem item:specialNews.getItems()){
			if(tag==item.getBlockIndex()){
				position2 = specialNews.getItems().indexOf(item);
				LinearLayoutManager  layoutManager = (LinearLayoutManager) refreshRecyclerView.getRecyclerView().getLayoutManager();
				layoutManager.scrollToPositionWithOffset(position2+1,1);
				break;
			}
		}
	}
}
