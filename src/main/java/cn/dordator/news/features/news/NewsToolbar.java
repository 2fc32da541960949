/*
 * Provides the toolbar of a news detail screen: a post button that opens a CommentEditor, a
 * comment-count button, and share and "more" buttons. Comment, share and menu clicks are forwarded
 * by method name to the hosting Context, using names set through setCommentClickCallback,
 * setShareClickCallback and the "callback" entries of setMoreMenu. updateNewsInfo loads the news
 * id, comment count and commenting flag from a detail map, and resetState returns them to
 * defaults. Each click handler first reports a static join point to the TrackUIEvent aspect before
 * doing its own work.
 */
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

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import com.androidquery.util.AQUtility;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 新闻详情工具条
 * 
 */
public class NewsToolbar extends CombinedBaseView implements QuickAction.OnActionItemClickListener {
	/**
	 * Each entry holds "text" (a String), "icon" (a Number holding a drawable id) and "callback"
	 * (a method name on the hosting Context).
	 */
	List<Map<String, Object>> moreMenu = new ArrayList<Map<String, Object>>();
	/**
	 * Names of methods on the hosting Context that take a View; null or empty means the click does
	 * nothing.
	 */
	String commentClickCallback;
	String shareClickCallback;
	int newsId;
	/**
	 * Number shown on the comment-count button; incrementComments updates the count and the text
	 * together.
	 */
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
		query.id(R.id.btn_post).clicked(this, "onHandlePostClicked");
		query.id(android.R.id.button1).clicked(this, "onHandleCommentClicked");
		query.id(android.R.id.button3).clicked(this, "onHandleShareClicked");
		query.id(android.R.id.button2).clicked(this, "onHandleMoreClicked");
		UIHelper.applyClickEffect(query.id(R.id.btn_post).getView());
		UIHelper.applyClickEffect(query.id(android.R.id.button1).getView());
		UIHelper.applyClickEffect(query.id(android.R.id.button3).getView());
		UIHelper.applyClickEffect(query.id(android.R.id.button2).getView());
		// The editor is created only for Activity contexts; otherwise it stays null, which
		// resetState allows for.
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

	/**
	 * Along with the button, hides the sibling at child index 5 of the button row, so the result
	 * depends on the layout's child order.
	 */
	public void setMoreVisible(boolean visible) {
		int visibilityFlag = visible ? View.VISIBLE : View.GONE;
		query.id(android.R.id.button2).visibility(visibilityFlag);
		((ViewGroup) query.id(android.R.id.button2).getView().getParent()).getChildAt(5).setVisibility(visibilityFlag);
	}

	/**
	 * Hides the share button and the sibling at child index 3 of the row that holds the more
	 * button.
	 */
	public void setShareVisible(boolean visible) {
		int visibilityFlag = visible ? View.VISIBLE : View.GONE;
		query.id(android.R.id.button3).visibility(visibilityFlag);
		((ViewGroup) query.id(android.R.id.button2).getView().getParent()).getChildAt(3).setVisibility(visibilityFlag);
	}

	/**
	 * Hides the comment button's parent container rather than the button itself, plus child index
	 * 1 of the more button's row.
	 */
	public void setCommentVisible(boolean visible) {
		int visibilityFlag = visible ? View.VISIBLE : View.GONE;
		((View) query.id(android.R.id.button1).getView().getParent()).setVisibility(visibilityFlag);
		((ViewGroup) query.id(android.R.id.button2).getView().getParent()).getChildAt(1).setVisibility(visibilityFlag);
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

	/**
	 * Copies the entries into the toolbar's own list; the raw list must hold Map<String, Object>
	 * items.
	 */
	public void setMoreMenu(List list) {
		moreMenu.clear();
		moreMenu.addAll(list);
	}

	// AspectJ join points used for UI event tracking
	private static JoinPoint.StaticPart onPostClickJoinPoint = null;
	private static JoinPoint.StaticPart onShareClickJoinPoint = null;
	private static JoinPoint.StaticPart onMoreClickJoinPoint = null;
	private static JoinPoint.StaticPart onCommentClickJoinPoint = null;

	/**
	 * Builds four static join points, one per click handler; onPostClickJoinPoint describes
	 * onHandleCommentClicked and onCommentClickJoinPoint describes onHandlePostClicked.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("NewsToolbar.java", NewsToolbar.class);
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
		TrackUIEvent.aspectOf().onHandle(onPostClickJoinPoint, joinPoint);
		if (!TextUtils.isEmpty(commentClickCallback)) {
			// The clicked view is passed on, so the host method must accept a single View
			// argument.
			Q.invokeMethod(getContext().getClass(), getContext(), commentClickCallback, new Class[] { View.class }, new Object[] { v });
		}
	}

	public void onHandleShareClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(onShareClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(onShareClickJoinPoint, joinPoint);
		if (!TextUtils.isEmpty(shareClickCallback)) {
			Q.invokeMethod(getContext().getClass(), getContext(), shareClickCallback, new Class[] { View.class }, new Object[] { v });
		}
	}

	public void onHandleMoreClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(onMoreClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(onMoreClickJoinPoint, joinPoint);
		// The menu is rebuilt on every click in moreMenu order, so the index passed to onItemClick matches
		// moreMenu.
		QuickAction menu = new QuickAction(getContext(), QuickAction.VERTICAL);
		menu.setOnActionItemClickListener(this);
		for (Map<String, Object> menuItem : moreMenu) {
			// Each item gets id 0 and its icon from the entry's "icon" number, so items are told
			// apart only by index.
			menu.addActionItem(new ActionItem(0, (String) menuItem.get("text"), getResources().getDrawable(((Number) menuItem.get("icon")).intValue())));
		}

		// Raises the popup by the arrow drawable's height, less 3 dip.
		menu.show(v, 0, -(getContext().getResources().getDrawable(android.R.drawable.arrow_down_float).getIntrinsicHeight() - AQUtility.dip2pixel(getContext(), 3)));

	}

	public void onHandlePostClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(onCommentClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(onCommentClickJoinPoint, joinPoint);
		// Opens the editor only once a positive news id is set and commenting is allowed; the
		// target id is set before showing it.
		if (newsId > 0 && canComment) {
			commentEditor.setTargetId(newsId);
			Q.createQuery(getContext()).show(commentEditor);
		}

	}

	@Override
	public void onItemClick(QuickAction sender, int menuItemIndex, int buttonIndex) {
		// Guards the index against the current moreMenu, which setMoreMenu may have changed since
		// the menu was built.
		if (menuItemIndex >= 0 && menuItemIndex < moreMenu.size()) {
			Map<String, Object> menuItem = moreMenu.get(menuItemIndex);
			// The host method receives the whole menu entry, so it must accept a single Map
			// argument.
			Q.invokeMethod(getContext().getClass(), getContext(), (String) menuItem.get("callback"), new Class[] { Map.class }, new Object[] { menuItem });
		}
	}

	public void updateNewsInfo(Map<String, Object> detail) {
		// Subtracts 1 because incrementComments below adds it back while refreshing the text; for
		// example, comment_count 5 becomes 4 and is then shown as 5.
		comments = Q.getValue(detail, "comment_count", Number.class).intValue() - 1;
		newsId = Q.getValue(detail, "news_id", Number.class).intValue();
		canComment = Q.getValue(detail, "can_comment", Boolean.class);
		incrementComments();
		// The post button's label reflects whether commenting is open for this news item.
		if (canComment) {
			query.id(R.id.btn_post).text("我要说两句");
		} else {
			query.id(R.id.btn_post).text("未开放评论");
		}
	}

	public void setNewsId(int id) {
		newsId = id;

	}

	public void incrementComments() {
		comments++;
		// Counts above 999 show as "999+"; exactly 999 still shows the number.
		if (comments > 999) {
			query.id(android.R.id.button1).text("999+");
		} else {
			query.id(android.R.id.button1).text((CharSequence) ("" + comments));
		}
	}

	/**
	 * Restores defaults before other news is loaded: no id, zero comments, commenting allowed, and
	 * "." as the count text.
	 */
	public void resetState() {
		comments = 0;
		newsId = 0;
		canComment = true;
		if (commentEditor != null) {
			commentEditor.setTargetId(0);
		}
		query.id(R.id.btn_post).text("我要说两句");
		query.id(android.R.id.button1).text(".");
	}

	public Map<String, Object> getMoreMenuItem(int index) {

		// Returns null when the index is at or past the end of the menu list.
		if (index >= moreMenu.size()) {
			return null;
		}
		return moreMenu.get(index);
	}
}
