/*
 * Shows the life-help home as a paged recycler list with a slide header. loadPage requests
 * "ask/homepage" with the page number. On success the raw text goes to parseJsonAsync, and
 * parseList reads it twice: once as a SlideList stored in slides, and once as the LifeList that
 * fills the rows. onListUpdated pushes the slides into the header only for page 1. Row, user,
 * answer, publish and search actions each open a separate page through LsSimpleBackActivity or an
 * Intent.
 */
package cn.dordator.news.home;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.bean.life.LifeList;
import cn.dordator.news.bean.life.SlideList;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.home.support.LifeListAdapter;
import cn.dordator.news.home.support.TopicSlideViewPageAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.CacheUtils;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;
import cn.dordator.news.widget.viewpageindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;

public class LifeHomeFragment extends LsBaseListRecyclerViewFragment<LifeItem> implements MainActivity.OnTabSelectedListener, LifeListAdapter.ClickListener {
	private FancyButton searchButton;
	private TopicSlideViewPageAdapter slideAdapter;
	private List<SlideList.Slide> slides = new ArrayList<>();
	private boolean firstLoad = true;

	@Override
	protected void initWidget(View rootView) {
		super.initWidget(rootView);
		setupTitleBar();
		CacheUtils.fetchLifeSearchLabels();
	}

	@Override
	protected void configureAdapterManager(RefreshRecyclerAdapterManager manager) {
		// The header is inflated here and added to the recycler manager, so it scrolls with the
		// list rather than staying fixed.
		View view = View.inflate(activity, R.layout.v_life_head_layout, null);
		final HackyViewPager vpTopic = (HackyViewPager) (view.findViewById(R.id.hvp_topic));
		((TextView) (view.findViewById(R.id.tv_tip))).setText("生活帮日报 ");
		Utils.applyViewFilter(view.findViewById(R.id.tv_tip));
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.cpi_indicator);
		searchButton = (FancyButton) view.findViewById(R.id.btn_search);
		final View searchIcon = view.findViewById(R.id.ic_search);
		searchButton.setIconResource(R.mipmap.search_img);
		// Sizes the search icon to 25dp square, converted to pixels, while the button fills the
		// width and wraps its height.
		searchButton.getIconImageObject().getLayoutParams().height = DensityUtils.dip2px(AppContext.getInstance(), 25);
		searchButton.getIconImageObject().getLayoutParams().width = DensityUtils.dip2px(AppContext.getInstance(), 25);
		searchButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		searchButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		searchButton.setOnClickListener(this);
		// The adapter is created once; a rebuilt header reuses it together with its click
		// listener.
		if (slideAdapter == null) {
			slideAdapter = new TopicSlideViewPageAdapter(vpTopic, new ArrayList(), R.layout.item_topic_today);
			//焦点点击事件
			slideAdapter.setOnItemClickedListener(new TopicSlideViewPageAdapter.OnItemClickedListener() {
				@Override
				public void onItemClicked(SlideList.Slide slide) {
					//焦点跳转
					openSlide(slide);
				}
			});
		}
		vpTopic.setAdapter(slideAdapter);
		indicator.setViewPager(vpTopic);
		manager.addHeaderView(view);
	}

	@Override
	protected void onListUpdated() {
		// Only the first page updates the header. Later pages leave it unchanged even though
		// parseList may overwrite the slides field for every page.
		if (currentPage == 1) {
			slideAdapter.setData(slides);
		}
	}

	@Override
	protected ListEntityInterface<LifeItem> parseList(String ret) throws HttpResponseResultException {
		// The same response string is parsed as both entities. If the slide parse returns null,
		// the earlier slides stay in place.
		SlideList slides = Parser.parseEntity(new SlideList(), ret);
		if (slides != null) {
			this.slides = slides.getItems();
		}
		return Parser.parseEntity(new LifeList(), ret);
	}

	@Override
	protected LsBaseRecyclerViewAdapter<LifeItem> createAdapter() {
		// The adapter starts empty and receives this fragment as its ClickListener for user and
		// answer taps.
		return new LifeListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList(), this);
	}

	@Override
	protected void loadPage(int pageIndex) {
		Map<String, Object> map = new HashMap<>();
		map.put("page", pageIndex);
		// Success passes the raw text to parseJsonAsync and failure calls onLoadFailed; in both
		// cases the callback's super method runs afterward.
		requestGet("ask/homepage", map, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				parseJsonAsync(t);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				onLoadFailed();
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	@Override
	protected void onItemClicked(View v, LifeItem lifeItem, int position) {
		Map<String, Object> map = new HashMap<>();
		map.put("life_id_key", lifeItem.getId());
		LsSimpleBackActivity.startActivity(this.activity, map, SimpleBackPage.LIFE_DETAIL);
	}

	private void openSlide(SlideList.Slide slide) {
		LinkUtils.openLink(activity, slide.getLink());
	}

	@Override
	protected void widgetClick(View v) {


		// The right title text opens the publish page; the header search button opens LIFE_SEARCH.
		if (v.getId() == getTitleBuilder().getRightTextId()) {
			openPublish();
		} else if (v.getId() == searchButton.getId()) {
			cancelParserTask();
		}
		super.widgetClick(v);

	}


	private void cancelParserTask() {
		// Opens the life search page with no arguments.
		LsSimpleBackActivity.startActivity(this.activity, null, SimpleBackPage.LIFE_SEARCH);
	}

	private void openPublish() {
		Map<String, Object> bundle = new HashMap<>();
		bundle.put("bundle_key_type", 3);
		// Opens the composer with bundle_key_type 3 for a result, using request code 9009.
		LsSimpleBackActivity.startFragmentForResult(this, bundle, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
	}

	@Override
	public void onAnsweredClicked(LifeItem lifeItem) {
		Map<String, Object> map = new HashMap<>();
		map.put("life_id_key", lifeItem.getId());
		LsSimpleBackActivity.startActivity(this.activity, map, SimpleBackPage.LIFE_DETAIL);
	}


	@Override
	public void onItemClicked(LifeItem item) {
		// Editor items open nothing. For other items, the user id, nickname, avatar, hidden flag
		// and device id are passed as extras to the user home page.
		if (!item.isEditor()) {
			Intent intent = new Intent(activity, UserHomePageActivity.class);
			intent.putExtra("bundle_key_user_id", item.getUserId());
			intent.putExtra("bundle_key_user_name", item.getNickname());
			intent.putExtra("bundle_key_avatar", item.getAvatar());
			intent.putExtra("bundle_key_anonymous", item.isHidden());
			intent.putExtra("bundle_key_device_id", item.getDeviceId());
			activity.startActivity(intent);
		}
	}

	@Override
	public void onAnswerClicked(LifeItem item) {
		openReply(item);
	}

	private void openReply(LifeItem lifeItem) {
		Map<String, Object> bundle = new HashMap<>();
		bundle.put("bundle_key_id", lifeItem.getId());
		// The reply is keyed by the item id and opens the composer page without images, for a
		// result with request code 9009.
		bundle.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_LIFE_REPLY);
		LsSimpleBackActivity.startFragmentForResult(this, bundle, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
	}

	@Override
	public void onTabSelected() {
		setupTitleBar();
	}

	private void setupTitleBar() {
		// The title, the right text and this fragment as its click listener are set again on every
		// tab selection, and the left icon is hidden.
		getTitleBuilder().setRightText("我要提问").setRightClickListener(this);
		getTitleBuilder().setTitle("生活帮");
		getTitleBuilder().getLeftIconView().setVisibility(View.GONE);
	}


	@Override
	public void onTabReselected() {
		// Skips the action if the list view is not built yet; otherwise it jumps to the top and
		// starts a refresh.
		if (refreshRecyclerView != null && refreshRecyclerView.getRecyclerView() != null) {
			refreshRecyclerView.getRecyclerView().scrollToPosition(0);
			refreshRecyclerView.refresh();
		}
	}
}
