/*
 * A tab frame with five entry buttons, each of which opens a list page. initViews binds each
 * button to a handler by method name. Each handler first reports a join point to TrackUIEvent,
 * built from a static part created once at class load. It then fills a Bundle with a title and
 * optional display flags and asks Q.openPage to open a named page with an api query. The frame and
 * action bar callbacks do no work of their own.
 */
package cn.dordator.news.features.focus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.widget.CombinedBaseView;
import cn.dordator.news.widget.GJTabBar;

import greendroid.widget.ActionBarItem;

public class FocusHomepage extends CombinedBaseView implements
		GJTabBar.ViewFrame {
	public FocusHomepage(Context ctx) {
        super(ctx);
    }

	@Override
	protected int getLayoutResId() {
		return R.layout.frame_main_focushomepage;
	}

	@Override
	protected void initViews(Context ctx) {
		super.initViews(ctx);
		// Reset fading on scrollview.
        ((ScrollView) this.getRealContainer()).setVerticalFadingEdgeEnabled(false);
        // Handlers are bound by their method names as strings, so renaming a handler without
        // changing its string here breaks that button. The first three buttons use platform ids
        // and the last two use app ids.
        query.id(android.R.id.button1).clicked(this, "onHandleNewlyNewsClicked");
        query.id(android.R.id.button2).clicked(this, "onHandleHotNewsClicked");
        query.id(android.R.id.button3).clicked(this, "onHandleLapingClicked");
        query.id(R.id.button4).clicked(this, "onHandleSpecialNewsClicked");
        query.id(R.id.button5).clicked(this, "onHandleImageNewsClicked");
	}

	@Override
	public void onFrameSelected() {
	}

	@Override
	public void onFrameHidden() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onFrameResume() {
	}

	@Override
	public void onFramePause() {
	}

	@Override
	public void onFrameDestroy() {
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		return false;
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	// 最新资讯
	public void onHandleNewlyNewsClicked(View v) {
		// The join point carries this frame as both this and target, and the clicked view as the
		// argument. It is reported to TrackUIEvent before the page opens, and the other four
		// handlers follow the same order.
		JoinPoint jp = Factory.makeJP(newlyNewsClickPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(newlyNewsClickPoint, jp);
		Bundle data = new Bundle();
		data.putString("title", "最新资讯");
		Q.openPage(getContext(), "news_list",
				"api=news/list_ranking_newly", data);
	}

	// 热评资讯
	public void onHandleHotNewsClicked(View v) {
		JoinPoint jp = Factory.makeJP(hotNewsClickPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(hotNewsClickPoint, jp);
		Bundle data = new Bundle();
		data.putString("title", "热评资讯");
		// Unlike the newest-news list, this page asks for full titles and a row layout that shows
		// comments.
		data.putBoolean("use_full_title", true);
		data.putInt("default_item_layout", R.layout.item_news_with_comment);
		Q.openPage(getContext(), "news_list",
				"api=news/list_ranking_hot", data);
	}
	
	// 专栏
	public void onHandleLapingClicked(View v) {
		JoinPoint jp = Factory.makeJP(lapingClickPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(lapingClickPoint, jp);
		Bundle data = new Bundle();
		data.putString("title", "示例专栏");
		data.putBoolean("use_full_title", true);
		// Sets use_full_title but keeps the default row layout, since no default_item_layout is
		// passed.
		Q.openPage(getContext(), "news_list",
				"api=news/list_laping", data);
	}
	
	// 图片新闻
	public void onHandleImageNewsClicked(View v) {
		JoinPoint jp = Factory.makeJP(imageNewsClickPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(imageNewsClickPoint, jp);
		Bundle data = new Bundle();
		data.putString("title", "图片新闻");
		Q.openPage(getContext(), "news_list",
				"api=news/list_images", data);
	}
	
	// 专题列表
	public void onHandleSpecialNewsClicked(View v) {
		JoinPoint jp = Factory.makeJP(specialNewsClickPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(specialNewsClickPoint, jp);
		Bundle data = new Bundle();
		data.putString("title", "专题列表");
		// This is the only handler that opens the "special_list" page instead of "news_list".
		Q.openPage(getContext(), "special_list",
				"api=news/list_specials", data);
	}
	
	/**
	 * One static part per tracked handler, shared by all instances. Each is null until the static
	 * initializer below has run.
	 */
	private static JoinPoint.StaticPart newlyNewsClickPoint;
	private static JoinPoint.StaticPart hotNewsClickPoint;
	private static JoinPoint.StaticPart lapingClickPoint;
	private static JoinPoint.StaticPart imageNewsClickPoint;
	private static JoinPoint.StaticPart specialNewsClickPoint;

	static {
	        // Runs once when the class loads, so every static part exists before any click handler
	        // can use it.
	        initJoinPoints();
	    }

	    /*
	     * Method that setup the join point information, one for each tracked method.
	     */
	    private static void initJoinPoints() {
	        // Each makeSJP describes the execution of a void method that takes one View parameter
	        // named v. The method name strings must match the handler names exactly.
	        Factory factory = new Factory("FocusHomepage.java", FocusHomepage.class);
	        newlyNewsClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleNewlyNewsClicked", "cn.dordator.news.features.focus.FocusHomepage", "android.view.View", "v", "", "void"), 39);
	        hotNewsClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleHotNewsClicked", "cn.dordator.news.features.focus.FocusHomepage", "android.view.View", "v", "", "void"), 45);
	        lapingClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleLapingClicked", "cn.dordator.news.features.focus.FocusHomepage", "android.view.View", "v", "", "void"), 53);
	        imageNewsClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleImageNewsClicked", "cn.dordator.news.features.focus.FocusHomepage", "android.view.View", "v", "", "void"), 60);
	        specialNewsClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleSpecialNewsClicked", "cn.dordator.news.features.focus.FocusHomepage", "android.view.View", "v", "", "void"), 66);
	    }
}
