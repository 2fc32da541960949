package cn.dordator.news.features.news;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.widget.CombinedBaseView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.a.a.a_2;
import net.a.a.c_2;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 新闻详情工具条
 * 
 */
public class NewsToolbar extends CombinedBaseView implements c_2.a_2 {
	List<Map<String, Object>> moreMenu = new ArrayList<Map<String, Object>>();
	/**
	 * Name of a public method on the hosting Context that takes a View. It is called by
	 * reflection, and null or empty skips the call.
	 */
	String commentClickCallback;
	String shareClickCallback;
	int newsId;
	int comments;
	boolean canComment;
	CommentEditor commentEditor;

	public NewsToolbar(Context context) {
		super(context);
	}

	public NewsToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		query.a(R.id.btn_post).a(this, "onHandlePostClicked");
		query.a(android.R.id.button1).a(this, "onHandleCommentClicked");
		query.a(android.R.id.button3).a(this, "onHandleShareClicked");
		query.a(android.R.id.button2).a(this, "onHandleMoreClicked");
		UIHelper.applyClickEffect(query.a(R.id.btn_post).c());
		UIHelper.applyClickEffect(query.a(android.R.id.button1).c());
		UIHelper.applyClickEffect(query.a(android.R.id.button3).c());
		UIHelper.applyClickEffect(query.a(android.R.id.button2).c());
		if (context instanceof Activity) {
			commentEditor = new CommentEditor(context);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_news_toolbar;
	}

	public CommentEditor getCommentEditor() {
		return commentEditor;
	}

	public void setCommentClickCallback(String commentClickCallback) {
		this.commentClickCallback = commentClickCallback;
	}

	public void setShareClickCallback(String shareClickCallback) {
		this.shareClickCallback = shareClickCallback;
	}

	public void setMoreVisible(boolean visible) {
		int visibilityFlag = visible ? View.VISIBLE : View.GONE;
		query.a(android.R.id.button2).f(visibilityFlag);
		// Relies on the fixed child order of the button row. Index 5 here, 3 and 1 below are
		// toggled together with their buttons.
		query.a(android.R.id.button2).a().b(ViewGroup.class).getChildAt(5).setVisibility(visibilityFlag);
	}

	public void setShareVisible(boolean visible) {
		int visibilityFlag = visible ? View.VISIBLE : View.GONE;
		query.a(android.R.id.button3).f(visibilityFlag);
		query.a(android.R.id.button2).a().b(ViewGroup.class).getChildAt(3).setVisibility(visibilityFlag);
	}

	public void setCommentVisible(boolean visible) {
		int visibilityFlag = visible ? View.VISIBLE : View.GONE;
		query.a(android.R.id.button1).a().f(visibilityFlag);
		query.a(android.R.id.button2).a().b(ViewGroup.class).getChildAt(1).setVisibility(visibilityFlag);
	}

	public boolean getCanComment() {
		return canComment;
	}

	public int getNewsId() {
		return newsId;
	}

	public int getComments() {
		return comments;
	}

	public void setMoreMenu(List list) {
		// The list must not be null. Each entry needs "text", "icon" (a Number drawable id) and
		// "callback" (a method name on the Context that takes a Map).
		moreMenu.clear();
		moreMenu.addAll(list);
	}

	// AspectJ join points used for UI event tracking
	private static JoinPoint.StaticPart onPostClickJoinPoint = null;
	private static JoinPoint.StaticPart onShareClickJoinPoint = null;
	private static JoinPoint.StaticPart onMoreClickJoinPoint = null;
	private static JoinPoint.StaticPart onCommentClickJoinPoint = null;

	private static void initJoinPoints() {
		Factory factory = new Factory("NewsToolbar.java", NewsToolbar.class);
		// Each join point is used by the handler named in its signature, not the one its field
		// name suggests.
		onPostClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleCommentClicked", "cn.dordator.news.features.news.NewsToolbar", "android.view.View", "v", "", "void"), 125);
		onShareClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleShareClicked", "cn.dordator.news.features.news.NewsToolbar", "android.view.View", "v", "", "void"), 133);
		onMoreClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleMoreClicked", "cn.dordator.news.features.news.NewsToolbar", "android.view.View", "v", "", "void"), 141);
		onCommentClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandlePostClicked", "cn.dordator.news.features.news.NewsToolbar", "android.view.View", "v", "", "void"), 156);
	}

	static {
		initJoinPoints();
	}

	public void onHandleCommentClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(onPostClickJoinPoint, this, this, v);
		TrackUIEvent.getInstance().onHandle(onPostClickJoinPoint, joinPoint);
		if (!TextUtils.isEmpty(commentClickCallback)) {
			Q.invokeMethod(getContext().getClass(), getContext(), commentClickCallback, new Class[] { View.class }, new Object[] { v });
		}
	}

	public void onHandleShareClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(onShareClickJoinPoint, this, this, v);
		TrackUIEvent.getInstance().onHandle(onShareClickJoinPoint, joinPoint);
		if (!TextUtils.isEmpty(shareClickCallback)) {
			Q.invokeMethod(getContext().getClass(), getContext(), shareClickCallback, new Class[] { View.class }, new Object[] { v });
		}
	}

	public void onHandleMoreClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(onMoreClickJoinPoint, this, this, v);
		TrackUIEvent.getInstance().onHandle(onMoreClickJoinPoint, joinPoint);
		// The menu is rebuilt on every click in moreMenu order, so the index passed to a() matches
		// moreMenu.
		c_2 menu = new c_2(getContext(), 1);
		menu.a((c_2.a_2) this);
		for (Map<String, Object> menuItem : moreMenu) {
			menu.a(new a_2(0, (String) menuItem.get("text"), getResources().getDrawable(((Number) menuItem.get("icon")).intValue())));
		}

		// Raises the popup by the arrow drawable's height, less the value from a_2.a.
		menu.a(v, 0, -(getContext().getResources().getDrawable(android.R.drawable.arrow_down_float).getIntrinsicHeight() - com.androidquery.a.a_2.a(getContext(), 3)));

	}

	public void onHandlePostClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(onCommentClickJoinPoint, this, this, v);
		TrackUIEvent.getInstance().onHandle(onCommentClickJoinPoint, joinPoint);
		// The editor opens only once a news id is set and commenting is allowed.
		if (newsId > 0 && canComment) {
			commentEditor.setTargetId(newsId);
			Q.forContext(getContext()).b(commentEditor);
		}

	}

	@Override
	public void a(c_2 sender, int menuItemIndex, int buttonIndex) {
		// Indices outside the menu are ignored.
		if (menuItemIndex >= 0 && menuItemIndex < moreMenu.size()) {
			Map<String, Object> menuItem = moreMenu.get(menuItemIndex);
			Q.invokeMethod(getContext().getClass(), getContext(), (String) menuItem.get("callback"), new Class[] { Map.class }, new Object[] { menuItem });
		}
	}

	public void updateNewsInfo(Map<String, Object> detail) {
		// The map must hold all three keys; a missing value fails on unboxing. The minus 1 is
		// undone by incrementComments, which also refreshes the label. For example, 1500 becomes
		// 1499 here, then 1500, shown as "999+".
		comments = Q.getValue(detail, "comment_count", Number.class).intValue() - 1;
		newsId = Q.getValue(detail, "news_id", Number.class).intValue();
		canComment = Q.getValue(detail, "can_comment", Boolean.class);
		incrementComments();
		if (canComment) {
			query.a(R.id.btn_post).a((CharSequence) "我要说两句");
		} else {
			query.a(R.id.btn_post).a((CharSequence) "未开放评论");
		}
	}

	public void setNewsId(int id) {
		newsId = id;

	}

	public void incrementComments() {
		comments++;
		// Counts above 999 are capped in the label as "999+".
		if (comments > 999) {
			query.a(android.R.id.button1).a((CharSequence) "999+");
		} else {
			query.a(android.R.id.button1).a((CharSequence) ("" + comments));
		}
	}

	public void resetState() {
		comments = 0;
		newsId = 0;
		// After a reset commenting counts as allowed until updateNewsInfo says otherwise.
		canComment = true;
		commentEditor.setTargetId(0);
		query.a(R.id.btn_post).a((CharSequence) "我要说两句");
		// Placeholder label until real counts arrive.
		query.a(android.R.id.button1).a((CharSequence) ".");
	}

	public Map<String, Object> getMoreMenuItem(int index) {

		// Indices past the end return null; a negative index still throws from List.get.
		if (index >= moreMenu.size()) {
			return null;
		}
		return moreMenu.get(index);
	}
}
