/*
 * Builds the hotline home screen. It has a scrolling header with two entry panels and a slide
 * pager, a sticky single-select tag row, and a child list fragment embedded under the header. Data
 * comes in through EventBus, not direct calls: onRefreshRequested posts "refresh_hotline", a
 * "refresh_hotline_header" event delivers the slides that fill the header, and "load_data_error"
 * ends the refresh and may show an error state. Subscriptions live only between onStart and
 * onStop. bindHeader must run before bindData, because bindData uses the slide adapter, focus text
 * and list fragment created there.
 */
package cn.dordator.news.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonEventBusData;
import cn.dordator.news.bean.hotline.SlideList;
import cn.dordator.news.home.support.HotLineSlideViewPageAdapter;
import cn.dordator.news.ui.base.LsBaseScrollavleContentViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

//热线首页
public class HotLineHomeNewFragment extends LsBaseScrollavleContentViewFragment implements MainActivity.OnTabSelectedListener {

	/**
	 * Value passed as the int "type" argument to the embedded list fragment; bindHeader always
	 * starts the list with this one.
	 */
	public static final int TYPE_REVELATION = 1001;
	public static final int TYPE_DISCUSS = 1002;
	/**
	 * Created once and reused if bindHeader runs again, so its click listener is attached only on
	 * first creation.
	 */
	private HotLineSlideViewPageAdapter slideAdapter;//焦点图
	private TextView focusText;//焦点文本
	private NewHotLineFragment listFragment;//列表fragment
	/**
	 * Replaced wholesale by refreshHeader with the event's list; it starts empty so bindData and
	 * the error check work before any data arrives.
	 */
	private List<SlideList.Slide> slides = new ArrayList<>();//焦点对象
	
	@Override
	protected void initWidget(View rootView) {
		super.initWidget(rootView);
		// Sets the title, the "发布" right text and its popup; onTabSelected runs the same setup
		// again.
		initPullToRefresh();
	}

	@Override
	protected void bindHeader(final LinearLayout headerLayout) {
		//加载顶部布局
		View view = View.inflate(activity,R.layout.v_hotline_head,null);
		Utils.applyViewFilter(view.findViewById(R.id.tv_tip));
		LinearLayout llRevelation = (LinearLayout) view.findViewById(R.id.ll_revelation);
		LinearLayout llDiscuss = (LinearLayout) view.findViewById(R.id.ll_discuss);
		// Both panels send their clicks to widgetClick through this fragment's click listener.
		llRevelation.setOnClickListener(this);
		llDiscuss.setOnClickListener(this);
		HackyViewPager vpTopic = (HackyViewPager) (view.findViewById(R.id.hvp_topic));
		focusText = (TextView) (view.findViewById(R.id.tv_focus));
		// The adapter keeps its own data until bindData calls setData with the slides field.
		if(slideAdapter==null){
			slideAdapter = new HotLineSlideViewPageAdapter(vpTopic,new ArrayList(),R.layout.item_topic_today);
			//焦点点击事件
			slideAdapter.setOnItemClickedListener(new HotLineSlideViewPageAdapter.OnItemClickedListener() {
				@Override
				public void onItemClicked(SlideList.Slide slide) {
					//焦点跳转
					LinkUtils.openLink(activity,slide.getLink());
				}
			});
		}
		vpTopic.setAdapter(slideAdapter);
		//监听事件
		vpTopic.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The page position indexes the slides field directly, so the pager's data and
				// this list must stay in step; for example, selecting page 2 shows the third
				// slide's focus count followed by "人参与".
				focusText.setText(slides.get(position).getFocus()+"人参与");
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		headerLayout.addView(view);
		// The list is added as a child fragment into recycler_content, and bindData later makes it
		// the scrollable container of scrollableLayout.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		listFragment = new NewHotLineFragment();
		Bundle bundle = new Bundle();
		//默认加载爆料全城
		bundle.putInt("type",TYPE_REVELATION);
		listFragment.setArguments(bundle);
		transaction.add(R.id.recycler_content, listFragment);
		transaction.commit();
	}
	//顶部布局
	@Override
	protected void bindStickyHeader(LinearLayout stickyHeader) {
		// Builds a tag row in which at most one tag can be selected, and marks index 1 (the second
		// tag) as selected once the adapter is set.
		TagFlowLayout layout = new TagFlowLayout(activity);
		ArrayList<String> strings = new ArrayList<>();
		strings.add("sdfksd");
		strings.add("sdfksd");
		strings.add("sdfksd");
		strings.add("sdfksd");
		strings.add("sdfksd");
		strings.add("sdfksd");
		layout.setMaxSelectCount(1);
		//设置适配器
		TagAdapter<String> tagAdapter = new TagAdapter<String>(strings) {

			@Override
			public View getView(FlowLayout parent, int position, String s) {
				TextView textView = new TextView(activity);
				textView.setBackgroundResource(R.drawable.flowitem_selector);
				textView.setText(s);
				return textView;
			}
		};
		layout.setAdapter(tagAdapter);
		//设置默认选中项
		tagAdapter.setSelectedList(new int[]{1});
		// Full width, with the height wrapping however many rows the tags take.
		stickyHeader.addView(layout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void widgetClick(View v) {
		// The map goes to LsSimpleBackActivity; both cases open the same HOT_LINE_LIST page and
		// differ only in "bundle_key_type" ("trail" or "subject").
		Map<String,Object> bundle = new HashMap<>();
		switch (v.getId()) {
			//爆料全城跳转
			case R.id.ll_revelation:
				bundle.put("bundle_key_type","trail");
				LsSimpleBackActivity.startActivity(activity,bundle, SimpleBackPage.HOT_LINE_LIST);
				break;
			//热议主题跳转
			case R.id.ll_discuss:
				bundle.put("bundle_key_type","subject");
				LsSimpleBackActivity.startActivity(activity,bundle, SimpleBackPage.HOT_LINE_LIST);
				break;
		}
		// super runs after the switch for every click, including ids not handled here.
		super.widgetClick(v);
	}

	@Override
	protected void bindData(Object item) {
		//设置焦点
		slideAdapter.setData(slides);
		// With an empty list, the focus text keeps whatever it showed before.
		if (!slides.isEmpty()) {
			focusText.setText(slides.get(0).getFocus() + "人参与");
		}
		// Relies on listFragment from bindHeader; without it, the scroll helper would get null.
		scrollableLayout.getHelper().setCurrentScrollableContainer(listFragment);
	}
	/**
	 * Builds the same layout of Bundle that bindHeader builds inline: an int under "type".
	 */
	private Bundle createTypeBundle(int type){
		Bundle bundle = new Bundle();
		bundle.putInt("type",type);
		return bundle;
	}

	@Override
	public void onTabSelected() {
		initPullToRefresh();
	}
	private void initPullToRefresh() {
		//设置发布按钮
		getTitleBuilder().setRightText("发布");
		getTitleBuilder().setTitle("热线");
		// Each tap builds a new popup. Both options open COMMON_COMMENT_PUB for a result with
		// request code 9009 and differ only in bundle_key_type, 6 or 7.
		getTitleBuilder().setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				PopupWindowUtil popupWindowUtil = new PopupWindowUtil(view);
				popupWindowUtil.setOutsideTouchable(true);
				View popView = LayoutInflater.from(activity).inflate(R.layout.view_action_pop_pub, null);
				popView.findViewById(R.id.tv_pop1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Map<String, Object> bundle = new HashMap<>();
						bundle.put("bundle_key_type", 6);
						LsSimpleBackActivity.startFragmentForResult(HotLineHomeNewFragment.this, bundle, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
						// Dismisses the popup after starting the page, so it is not left open on
						// return.
						popupWindowUtil.dismiss();
					}
				});
				popView.findViewById(R.id.tv_pop2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Map<String, Object> bundle = new HashMap<>();
						bundle.put("bundle_key_type", 7);
						LsSimpleBackActivity.startFragmentForResult(HotLineHomeNewFragment.this, bundle, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
						popupWindowUtil.dismiss();
					}
				});
				popupWindowUtil.setContentView(popView);
				// Shows the popup as a drop-down from the tapped title button, offset by (0, -20).
				popupWindowUtil.showAsDropDownAlt(0, -20);
			}
		});
	}

	@Override
	protected void onRefreshRequested() {
		// Only posts the event. The reload happens in whatever subscribes to "refresh_hotline",
		// and results come back through refreshHeader or loadDataError.
		EventBus.getDefault().post(new CommonEventBusData(), "refresh_hotline");
	}

	@Override
	public void onStart() {
		// Registered before super and unregistered in onStop, so events posted while the fragment
		// is stopped are not received here.
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	//收到焦点图数据后刷新头部
	@SuppressWarnings("unused")
	@Subscriber(tag = "refresh_hotline_header")
	private void refreshHeader(List<SlideList.Slide> slides) {
		// The field is stored first because bindData reads the slides field, not its argument.
		this.slides = slides;
		bindData(slides);
		// Ends the pull-to-refresh state and hides any empty layout now that data has arrived.
		completeRefresh();
		hideEmptyLayout();
	}

	@SuppressWarnings("unused")
	@Subscriber(tag = "load_data_error")
	private void loadDataError(List<SlideList.Slide> slides) {
		// The error state appears only when no slides have loaded yet; if older data is showing, a
		// failed refresh only ends the refresh.
		if (this.slides == null || this.slides.isEmpty()) {
			setErrorState(1);
		}
		completeRefresh();
	}

	@Override
	public void onTabReselected() {
		// Does nothing before the layout exists; otherwise it scrolls back to the top and starts
		// the pull-to-refresh frame's auto refresh.
		if (scrollableLayout != null) {
			scrollableLayout.scrollTo(0, 0);
			ptrFrame.autoRefresh();
		}
	}
}
