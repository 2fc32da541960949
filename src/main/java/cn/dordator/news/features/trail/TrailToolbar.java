/*
 * A toolbar view for a trail page that shows the comment count, a post button, and share, comment
 * and more buttons. bindTrail and reset set the trail id, the count and the commenting flag, and
 * the click handlers then read them. Share, comment and menu-item clicks are forwarded by method
 * name to the hosting Context. The post button opens the CommentEditor that initViews creates.
 * Each click handler first reports a join point to TrackUIEvent before doing its own work.
 */
package cn.dordator.news.features.trail;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.widget.CombinedBaseView;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class TrailToolbar extends CombinedBaseView implements
		QuickAction.OnActionItemClickListener {

	/**
	 * Created only when the view is built with an Activity context; otherwise it stays null.
	 */
	CommentEditor commentEditor;
	/**
	 * Name of a public method on the hosting Context's class, called with the clicked View; null
	 * or empty means a share click does nothing beyond tracking.
	 */
	String shareClickCallback;
	String commentClickCallback;
	int trailId;
	int commentCount;
	boolean canComment;
	/**
	 * Each entry needs a "text" String, an "icon" drawable id as a Number and a "callback" method
	 * name. List order is the popup order, which onItemClick maps back by position.
	 */
	List<Map<String, Object>> moreMenuItems = new ArrayList<Map<String, Object>>();

	public TrailToolbar(Context context) {
		super(context);
	}

	public TrailToolbar(Context context, AttributeSet att) {
		super(context, att);
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		// Handlers are bound by method name, so the four onHandle methods must stay public, keep
		// these names and take a single View.
		query.id(R.id.btn_post).clicked(this, "onHandlePostClicked");
		query.id(android.R.id.button1).clicked(this, "onHandleCommentClicked");
		query.id(android.R.id.button3).clicked(this, "onHandleShareClicked");
		query.id(android.R.id.button2).clicked(this, "onHandleMoreClicked");
		UIHelper.applyClickEffect(query.id(R.id.btn_post).getView());
		UIHelper.applyClickEffect(query.id(android.R.id.button1).getView());
		UIHelper.applyClickEffect(query.id(android.R.id.button2).getView());
		UIHelper.applyClickEffect(query.id(android.R.id.button3).getView());
		if (context instanceof Activity) {
			this.commentEditor = new CommentEditor(context, "trail/post_comment");
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_news_toolbar;
	}

	public CommentEditor getCommentEditor() {
		return this.commentEditor;
	}

	public void setCommentClickCallback(String commentClickCallback) {
		this.commentClickCallback = commentClickCallback;
	}

	public void setShareClickCallback(String shareClickCallback) {
		this.shareClickCallback = shareClickCallback;
	}

	/**
	 * Also shows or hides the child at index 5 of the button's parent, so the layout must keep
	 * that sibling at that position.
	 */
	public void setMoreButtonVisible(boolean visible) {
		int vis = visible ? VISIBLE : GONE;
		query.id(android.R.id.button2).visibility(vis);
		((ViewGroup) query.id(android.R.id.button2).getView().getParent())
				.getChildAt(5).setVisibility(vis);
	}

	/**
	 * Toggles the whole parent of the comment button plus the child at index 1 of the more
	 * button's parent, both tied to fixed positions in ui_news_toolbar.
	 */
	public void setCommentButtonVisible(boolean visible) {
		int vis = visible ? VISIBLE : GONE;
		((View) query.id(android.R.id.button1).getView().getParent()).setVisibility(vis);
		((ViewGroup) query.id(android.R.id.button2).getView().getParent())
				.getChildAt(1).setVisibility(vis);
	}

	public boolean getCanComment() {
		return canComment;
	}

	public int getTrailId() {
		return this.trailId;
	}

	public int getComments() {
		return commentCount;
	}

	/**
	 * Only the first non-empty call takes effect; later calls are ignored while the list holds
	 * items, so the menu is never duplicated. An empty list leaves it open for a later call.
	 */
	public void setMoreMenu(List menuList) {
		if (moreMenuItems.size() == 0) {
			moreMenuItems.addAll(menuList);
		}
	}

	/**
	 * Static parts handed to TrackUIEvent by each handler. They are declared above the static
	 * block because field initializers run in text order, and a later "= null" would wipe the
	 * built parts.
	 */
	private static JoinPoint.StaticPart shareClickJoinPoint = null;
	private static JoinPoint.StaticPart commentClickJoinPoint = null;
	private static JoinPoint.StaticPart moreClickJoinPoint = null;
	private static JoinPoint.StaticPart postClickJoinPoint = null;

	static {
		initJoinPoints();
	}

	/**
	 * Builds one method-execution static part for each click handler, each describing a public
	 * void method that takes a View named v.
	 */
	private static void initJoinPoints() {
		Factory fac = new Factory("TrailToolbar.java",
				TrailToolbar.class);
		shareClickJoinPoint = fac.makeSJP("method-execution", fac.makeMethodSig("1",
				"onHandleShareClicked", "cn.dordator.news.features.trail.TrailToolbar",
				"android.view.View", "v", "", "void"), 122);
		commentClickJoinPoint = fac.makeSJP("method-execution", fac.makeMethodSig("1",
				"onHandleCommentClicked",
				"cn.dordator.news.features.trail.TrailToolbar", "android.view.View", "v", "",
				"void"), 131);
		moreClickJoinPoint = fac.makeSJP("method-execution", fac.makeMethodSig("1",
				"onHandleMoreClicked", "cn.dordator.news.features.trail.TrailToolbar",
				"android.view.View", "v", "", "void"), 139);
		postClickJoinPoint = fac.makeSJP("method-execution", fac.makeMethodSig("1",
				"onHandlePostClicked", "cn.dordator.news.features.trail.TrailToolbar",
				"android.view.View", "v", "", "void"), 154);
	}

	/**
	 * The callback is looked up on the runtime class of getContext() and receives the same View.
	 */
	public void onHandleShareClicked(View v) {
		JoinPoint jpV = Factory.makeJP(shareClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(shareClickJoinPoint, jpV);

		if (!TextUtils.isEmpty(shareClickCallback))
			Q.invokeMethod(getContext().getClass(), getContext(),
					shareClickCallback, new Class[] { View.class },
					new Object[] { v });
	}

	public void onHandleCommentClicked(View v) {
		JoinPoint jpV = Factory.makeJP(commentClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(commentClickJoinPoint, jpV);

		if (!TextUtils.isEmpty(commentClickCallback))
			Q.invokeMethod(getContext().getClass(), getContext(),
					commentClickCallback, new Class[] { View.class },
					new Object[] { v });
	}

	public void onHandleMoreClicked(View v) {
		JoinPoint jpV = Factory.makeJP(moreClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(moreClickJoinPoint, jpV);
		// Every item gets action id 0, so onItemClick tells items apart by position only.
		QuickAction popup = new QuickAction(getContext(), 1);
		popup.setOnActionItemClickListener((QuickAction.OnActionItemClickListener) this);
		for (Map<String, Object> item : moreMenuItems) {
			popup.addActionItem(new ActionItem(0, (String) item
					.get("text"), getResources().getDrawable(((Number) item
					.get("icon")).intValue())));

		}
		// The popup is anchored on v and pulled up by the arrow drawable's height less 3 dp. For
		// example, a 24 px arrow on a density-2 screen gives a y offset of -(24 - 6) = -18.
		Drawable pdp = getContext().getResources().getDrawable(
				android.R.drawable.arrow_down_float);
		popup.show(
				v,
				0,
				-(pdp.getIntrinsicHeight() - AQUtility
						.dip2pixel(getContext(), 3)));
	}

	public void onHandlePostClicked(View v) {
		JoinPoint jpV = Factory.makeJP(postClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(postClickJoinPoint, jpV);
		// A trail id of 0, as left by reset, or a closed trail leaves the button inert. This path
		// uses commentEditor, which exists only for an Activity context.
		if (this.trailId > 0 && canComment) {
			this.commentEditor.setTargetId(this.trailId);
			Q.createQuery(this.getContext()).show(this.commentEditor);
		}
	}

	@Override
	public void onItemClick(QuickAction popupItem, int position,
			int acId) {
		// Ignores positions outside the menu list; the item map itself is passed to its callback,
		// which must take a Map.
		if (position >= 0 && position < moreMenuItems.size()) {
			Map<String, Object> item = moreMenuItems.get(position);
			Q.invokeMethod(getContext().getClass(), getContext(),
					(String) item.get("callback"), new Class[] { Map.class },
					new Object[] { item });
		}
	}

	public void bindTrail(Map<String, Object> trailTopic) {
		// The count is stored one low because incrementCommentCount adds one back and refreshes
		// the label. For example, comment_count 1200 becomes 1199, then 1200, and is shown as
		// "999+".
		this.commentCount = Q.getValue(trailTopic, "comment_count",
				Number.class).intValue() - 1;
		this.trailId = Q.getValue(trailTopic, "id", Number.class).intValue();
		this.canComment = Q.getValue(trailTopic, "can_comment",
				Boolean.class).booleanValue();
		this.incrementCommentCount();
		// 设置是不是可评论
		if (canComment) {
			query.id(R.id.btn_post).text("我要说两句");
		} else {
			query.id(R.id.btn_post).text("未开放评论");
		}
	}

	/**
	 * Reads the container child at twice the floor index, so floor 3 is child 6.
	 */
	public View getCommentView(int floor) {
		return getRealContainer().getChildAt(floor * 2);
	}

	public void setTrailId(int trailId) {
		this.trailId = trailId;
	}

	/**
	 * Counts above 999, such as 1000, display as "999+"; otherwise the exact number is shown,
	 * including 0.
	 */
	public void incrementCommentCount() {
		this.commentCount = commentCount + 1;
		if (commentCount > 999)
			query.id(android.R.id.button1).text("999+");
		else
			query.id(android.R.id.button1).text(("" + commentCount));
	}

	/**
	 * Returns the toolbar to its unbound state: no trail, commenting allowed, editor target 0, and
	 * a placeholder "." in place of the count.
	 */
	public void reset() {
		this.commentCount = 0;
		this.trailId = 0;
		this.canComment = true;
		this.commentEditor.setTargetId(0);
		query.id(R.id.btn_post).text("我要说两句");
		query.id(android.R.id.button1).text(".");
	}

}
