/*
 * Binds pages of trail comments from the API into list rows. onPageDataReady adds underscore keys
 * to each comment map, and the column mapping binds those keys into item views. getView picks a
 * background by position and wires the picture click once per inflated row. bindView fills each
 * row's reply area with floor views and an optional "more replies" row; resetView detaches these
 * into two queues so later rows can reuse them. The expand click fetches the comment detail, which
 * replaces the matching item. The picture click opens an image gallery of every comment that has a
 * picture.
 */
package cn.dordator.news.features.trail.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.Utils;
import cn.dordator.news.widget.LsAPIPagerAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class LsTrailCommentListAdapter extends LsAPIPagerAdapter {

	/**
	 * Passed as the gallery group's id when a comment picture is opened.
	 */
	private int trailId;
	/**
	 * Id of the comment whose row gets the "采纳" marker; 0 marks none, because bindView never
	 * matches an id of 0.
	 */
	private int acceptedCommentId;
	/**
	 * Floor and "more replies" views detached by resetView; bindView reuses them before inflating
	 * new ones.
	 */
	private Queue<View> recycledFloorViews = new LinkedList<View>();
	private Queue<View> recycledExpandViews = new LinkedList<View>();
	private Bitmap placeholderImage;
	private ImageOptions imageOptions;
	private LayoutInflater inflater;

	public LsTrailCommentListAdapter(Context context) {
		super(context);
		this.placeholderImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg3_tiny);
		this.imageOptions = new ImageOptions();
		this.imageOptions.animation = -2;
		this.imageOptions.fallback = R.drawable.noimg2_min;
		this.imageOptions.preset = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg2_min);
		inflater = LayoutInflater.from(context);
		this.setItemLayout(R.layout.item_trailcomment);
		// Keys map by index to view ids. "_loading1" and "_avatar" both target icon, and
		// "_loading2" and "_pic0" both target icon1, so each of those views receives two values
		// from one item.
		this.setMapping(
				new String[] { "nickname", "text", "_time", "_utitle",
						"_utitle2", "_loading1", "_avatar", "_loading2",
						"_pic0", "_dingcai" },
				new int[] { android.R.id.text1, R.id.text3, android.R.id.text2,
						R.id.text5, R.id.text6, android.R.id.icon,
						android.R.id.icon, android.R.id.icon1,
						android.R.id.icon1, R.id.text4 });
	}

	@Override
	public void onPageDataReady(List<Map<String, Object>> data) {
		"disabled".equals(AppContext.getProperty("app.conf.show_image"));
		// Thumbnail sizes passed to URLs.getThumbUrl: 16x16 for avatars and 60x60 for comment
		// pictures.
		float[] avatarSizes = new float[] { 16, 16 };
		float[] commentSizes = new float[] { 60, 60 };
		Object[] ops = new Object[] { "image_options", this.imageOptions };
		BitmapDrawable defaultAv = new BitmapDrawable(
				this.context.getResources(), this.placeholderImage);
		// Derived keys are added to each map in place, so items keep their raw API fields next to
		// the underscore keys the mapping reads.
		for (Map<String, Object> comment : data) {
			// API time is in seconds; for example, 1500 becomes a Date at 1,500,000 ms.
			comment.put("_time",
					new Date(((Number) comment.get("time")).longValue() * 1000));
			// Without an avatar URL, the shared default drawable is bound directly and no loading
			// placeholder is set.
			if (!TextUtils.isEmpty((String) comment.get("avatar"))) {
				comment.put("_loading1", this.placeholderImage);
				comment.put(
						"_avatar",
						URLs.getThumbUrl((String) comment.get("avatar"),
								avatarSizes, 90, 2));
			} else
				comment.put("_avatar", defaultAv);
			comment.put("_loading2", ops);

			// false marks a comment without a picture; onHandleIconClicked tests the raw pic0 the
			// same way.
			if (TextUtils.isEmpty(Q.getValue(comment, "pic0", String.class)))
				comment.put("_pic0", false);
			else
				comment.put(
						"_pic0",
						URLs.getThumbUrl((String) comment.get("pic0"),
								commentSizes, 90, 2));
			// A cert_name key wins even when its value is empty. utitle is only a fallback, and
			// false marks no title.
			if (comment.containsKey("cert_name"))
				comment.put("_utitle", Utils.toStringSafe(comment.get("cert_name")));
			else {
				String utitle = Q.getValue(comment, "utitle",
						String.class);
				if (TextUtils.isEmpty(utitle))
					comment.put("_utitle", false);
				else
					comment.put("_utitle", utitle);
			}

			// Cleared here and set for each row in bindView from acceptedCommentId.
			comment.put("_utitle2", false);
			// Both counts are required. For example, ding 3 and reply 5 give "顶(3) 回复(5)", and a
			// missing count gives false.
			if (comment.get("ding_amount") == null
					|| comment.get("reply_amount") == null)
				comment.put("_dingcai", false);
			else
				comment.put(
						"_dingcai",
						StringUtils.concatShared("顶(",
								((Number) comment.get("ding_amount")).intValue(), ") 回复(",
								((Number) comment.get("reply_amount")).intValue(), ")"));
		}
	}

	public void setTrailId(int trailId) {
		this.trailId = trailId;
	}

	public void setAcceptedCommentId(int id) {
		this.acceptedCommentId = id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		int length = this.getCount();
		AQuery aq = Q.createQuery(v);
		boolean nightMode = AppContext.isNightMode();
		// A single row uses the last-without-top style, the first row the no-top style, the last
		// row the last style, and any other row the middle style, each with a night variant. With
		// three rows, positions 0, 1 and 2 get no-top, middle and last.
		if (length == 1) {
			aq.background(nightMode ? R.drawable.sic_preference_last_notop_night
					: R.drawable.sic_preference_last_notop);
		} else if (position == 0) {
			aq.background(nightMode ? R.drawable.sic_preference_notop_night
					: R.drawable.sic_preference_notop);
		} else if (position == length - 1) {
			aq.background(nightMode ? R.drawable.sic_preference_last_night
					: R.drawable.sic_preference_last);
		} else {
			aq.background(nightMode ? R.drawable.sic_preference_night
					: R.drawable.sic_preference);
		}

		// Only a freshly inflated row gets the arrow image and the icon1 click binding; recycled
		// rows keep theirs.
		if (convertView == null) {
			aq.id(R.id.icon9)
					.image(AppContext.isNightMode() ? R.drawable.triangle1_night : R.drawable.triangle1_light);
			UIHelper.applyClickEffect(aq.id(android.R.id.icon1).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
		}
		// This position tag is how onHandleIconClicked finds which comment was tapped.
		v.findViewById(R.id.row_id).setTag(position);
		return v;
	}

	@Override
	protected void bindView(int position, View view) {
		Map commentContent = (Map) this.getItem(position);
		View replyContainer = view.findViewById(R.id.layout1);
		Number commentId = null;
		// A row is marked accepted only when its id is non-zero and equals acceptedCommentId. This
		// must happen before super.bindView so that the mapping picks up _utitle2.
		if ((commentContent == null)
				|| ((commentId = (Number) commentContent.get("id")) == null)
				|| (commentId.intValue() == 0)
				|| (commentId.intValue() != acceptedCommentId)) {
			commentContent.put("_utitle2", false);
		} else
			commentContent.put("_utitle2", "采纳");
		super.bindView(position, view);

		if (commentContent != null) {
			List arrReplys = (List) commentContent.get("replys");
			int replyCnt;
			// With no replies, the container's parent is hidden and the method returns before
			// taking anything from the queues.
			if ((arrReplys == null)
					|| ((replyCnt = arrReplys.size()) <= 0)) {
				((View) replyContainer.getParent()).setVisibility(View.GONE);
				return;
			}
			((View) replyContainer.getParent()).setVisibility(View.VISIBLE);
			ViewGroup replyLayout = (ViewGroup) replyContainer;
			// Floors are appended, so layout1 must already be emptied by resetView; otherwise
			// earlier floors would stay above the new ones.
			for (int i = 0; i < replyCnt; i++) {
				// Views come from resetView, which detaches them first. A view still
				// attached to another parent could not be added below.
				View replyView = this.recycledFloorViews.poll();
				if (replyView == null) {
					replyView = this.inflater.inflate(
							R.layout.ui_comment_floor_tiny, replyLayout, false);
				}
				this.bindReplyFloor((Map<String, String>) arrReplys.get(i),
						replyView);
				replyLayout.addView(replyView);
				if (i > 0) {
					// 需要往上偏移1个像素
					((LinearLayout.LayoutParams) replyView.getLayoutParams())
							.topMargin = -1;
				}
			}

			// A missing is_expand counts as expanded; only an explicit false appends the "more
			// replies" row.
			boolean isExapnd = (commentContent.get("is_expand") == null)
					|| ((Boolean) commentContent.get("is_expand"))
							.booleanValue();
			if (!isExapnd) {
				View expandView = recycledExpandViews.poll();
				if (expandView == null) {
					expandView = this.inflater.inflate(
							R.layout.ui_comment_expand_tiny, replyLayout, false);
					((TextView) expandView.findViewById(R.id.text3))
							.setText("更多精彩回复");
				}
				// The comment id is stored as progress1's tag and the click is bound on
				// progress1's parent, which is the view onHandleExpandClicked receives.
				AQuery progressQuery = Q.createQuery(expandView).id(R.id.progress1)
						.tag(commentContent.get("id"));
				progressQuery.id((View) progressQuery.getView().getParent())
						.clicked(this, "onHandleExpandClicked");
				replyLayout.addView(expandView);
				// 需要往上偏移1个像素
				((LinearLayout.LayoutParams) expandView.getLayoutParams()).topMargin = -1;
			}
		} else {
			((View) replyContainer.getParent()).setVisibility(View.GONE);
		}
	}

	private static JoinPoint.StaticPart iconClickJoinPoint = null;

	public void onHandleIconClicked(View v) {
		JoinPoint jpV = Factory.makeJP(iconClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(iconClickJoinPoint, jpV);

		// Walks up to the row and back down to row_id to read the position that getView stored.
		Number idrow = (Number) Q.createQuery(v).parent(R.id.row)
				.find(R.id.row_id).getTag();
		if (idrow != null) {
			int currRowIdx = idrow.intValue();
			ArrayList<Map<String, Object>> group = new ArrayList<Map<String, Object>>();
			// One gallery group holding this trail's id and every comment that has a pic0, in list
			// order.
			Map<String, Object> g = new HashMap<String, Object>();
			g.put("can_comment", true);
			g.put("comment_count", 0);
			g.put("id", this.trailId);
			List imgList = new LinkedList();
			int i = 0;
			int targetIdx = -1;
			for (Map cm : this.getItems()) {
				i++;
				String img = Q.getValue(cm, "pic0", String.class);
				if (TextUtils.isEmpty(img))
					continue;
				// targetIdx becomes the gallery index of the tapped row. With item 0 without a
				// picture and items 1 and 2 with pictures, tapping row 2 gives 1, because one
				// image precedes it. A tapped row without a picture leaves -1.
				targetIdx = (currRowIdx == i - 1) ? imgList.size() : targetIdx;
				String txt = Q.getValue(cm, "text", String.class);
				if (TextUtils.isEmpty(txt))
					txt = "";
				Map<String, Object> item = new HashMap();
				item.put("image", img);
				item.put("text", txt);
				item.put("id", cm.get("id"));
				item.put("title", "by " + cm.get("nickname"));
				imgList.add(item);
			}
			g.put("images", imgList);
			group.add(g);
			// The bundle describes one group, the starting image and the data list; the cast below
			// requires the adapter's context to be an Activity.
			Bundle b = new Bundle();
			b.putInt("group", 0);
			b.putInt("group_count", 1);
			b.putInt("index", targetIdx);
			b.putBoolean("exit_on_edge", true);
			b.putSerializable("data", group);
			Intent intent = new Intent();
			intent.setComponent(Q
					.getComponent(".features.trail.TrailCommentImagesActivity"));
			intent.putExtras(b);
			((Activity) this.context).startActivity(intent);
		}
	}

	/**
	 * 绑定回复楼层的内容
	 */
	private void bindReplyFloor(Map<String, String> reply, View replyFloor) {
		// 重设margin top
		((LinearLayout.LayoutParams) replyFloor.getLayoutParams()).topMargin = 0;
		// The map caches the four TextViews of each floor. resetView treats a child with a
		// null tag as a "more replies" row, so floors must always get this tag.
		Map tmpReplyFloorTags = (Map) replyFloor.getTag();
		// The cache is built once per inflated floor and reused whenever that floor comes back
		// from recycledFloorViews.
		if (tmpReplyFloorTags == null) {
			tmpReplyFloorTags = new HashMap<String, TextView>();
			replyFloor.setTag(tmpReplyFloorTags);
			tmpReplyFloorTags.put("nickname",
					replyFloor.findViewById(android.R.id.text1));
			tmpReplyFloorTags.put("time",
					replyFloor.findViewById(android.R.id.text2));
			tmpReplyFloorTags.put("text", replyFloor.findViewById(R.id.text3));
			tmpReplyFloorTags.put("user_alias",
					replyFloor.findViewById(R.id.user_alias));
		}

		((TextView) tmpReplyFloorTags.get("nickname")).setText(reply
				.get("nickname"));
		((TextView) tmpReplyFloorTags.get("time")).setText(StringUtils
				.formatRelativeTime(new Date(Q.getValue(reply, "time",
						Number.class).longValue() * 1000)));
		((TextView) tmpReplyFloorTags.get("text")).setText(reply.get("text"));
		// Only a non-empty cert_name shows the alias; otherwise the alias is hidden, so a recycled
		// floor does not keep a previous reply's alias.
		if (reply.containsKey("cert_name")
				&& !TextUtils.isEmpty(reply.get("cert_name"))) {
			((TextView) tmpReplyFloorTags.get("user_alias")).setText(reply
					.get("cert_name"));
			((TextView) tmpReplyFloorTags.get("user_alias"))
					.setVisibility(View.VISIBLE);
		} else {
			((TextView) tmpReplyFloorTags.get("user_alias"))
					.setVisibility(View.GONE);
		}
	}

	@Override
	protected void resetView(View v) {
		ViewGroup layout1 = (ViewGroup) v.findViewById(R.id.layout1);
		if ((layout1 != null) && layout1.getChildCount() > 0) {
			// Children are removed from the end and sorted by tag: a tagged child is a floor, and
			// an untagged one is a "more replies" row.
			while (layout1.getChildCount() > 0) {
				int idx = layout1.getChildCount() - 1;
				View c = layout1.getChildAt(idx);
				if (c.getTag() == null) {
					// 更多精彩回复
					ViewGroup parent = (ViewGroup) c.findViewById(
							R.id.progress1).getParent();
					// Restores the idle look, with the progress hidden and the down arrow back,
					// undoing what onHandleExpandClicked set before the row is reused.
					parent.findViewById(R.id.progress1).setVisibility(
							View.GONE);
					((TextView) parent.findViewById(R.id.text3))
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.comment_arrow_down, 0, 0, 0);
					recycledExpandViews.add(c);
				} else {
					recycledFloorViews.add(c);
				}
				// Detaching the view here lets bindView add it to another row.
				layout1.removeView(c);
			}
		}
	}

	private static JoinPoint.StaticPart expandClickJoinPoint = null;

	public void onHandleExpandClicked(View v) {
		JoinPoint jpV = Factory.makeJP(expandClickJoinPoint, this, this, v);
		TrackUIEvent.aspectOf().onHandle(expandClickJoinPoint, jpV);

		TextView textSource = (TextView) v.findViewById(R.id.text3);
		ProgressBar progress1 = (ProgressBar) v.findViewById(R.id.progress1);
		// Swaps the arrow for the progress spinner until the detail request answers.
		textSource.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		progress1.setVisibility(View.VISIBLE);
		int comment_id = ((Number) progress1.getTag()).intValue();
		// The response is delivered to onHandleDetailAPISuccess by method name, so that method
		// must stay public with this signature.
		Q.ajax(Q.createQuery(context), cn.dordator.news.bean.URLs
				.getApiUrl("trail/comment_detail"), "id=" + comment_id, this,
				"onHandleDetailAPISuccess", null);
	}

	private static JoinPoint.StaticPart detailSuccessJoinPoint = null;

	public void onHandleDetailAPISuccess(String url, Result ret) {
		JoinPoint jpV = Factory.makeJP(detailSuccessJoinPoint, this, this, url,
				ret);
		TrackUIEvent.aspectOf().onHandle(detailSuccessJoinPoint, jpV);

		// Every branch ends in notifyDataSetChanged, so rows are rebound even when the request
		// fails or returns no detail.
		if (ret.OK()) {
			Map<String, Object> detail = ret.getData_oMap();
			if (detail == null)
				this.notifyDataSetChanged();
			else {
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				data.add(detail);
				// The detail first goes through onPageDataReady so it carries the same derived
				// keys, then replaces each item whose id equals its id.
				this.onPageDataReady(data);
				List<Map<String, Object>> tmpData = this.getItems();
				int length = tmpData.size();
				for (int i = 0; i < length; i++) {
					// Ids compare with equals, so a match needs both the same boxed type and the
					// same value.
					if (tmpData.get(i).get("id").equals(detail.get("id")))
						tmpData.set(i, detail);
				}
				this.notifyDataSetChanged();
			}

		} else {
			this.notifyDataSetChanged();
		}
	}

	static {
		// Runs after the three static part fields above; placed before them, their "= null"
		// initializers would overwrite the built parts.
		initJoinPoints();
	}

	/**
	 * Builds one method-execution static part per tracked handler; the detail handler's signature
	 * lists both parameter types and names separated by colons.
	 */
	private static void initJoinPoints() {
		Factory fac = new Factory(
				"LsTrailCommentListAdapter.java",
				LsTrailCommentListAdapter.class);
		iconClickJoinPoint = fac.makeSJP("method-execution", fac.makeMethodSig("1",
				"onHandleIconClicked",
				"cn.dordator.news.features.trail.support.LsTrailCommentListAdapter",
				"android.view.View", "v", "", "void"), 225);
		expandClickJoinPoint = fac
				.makeSJP("method-execution", fac.makeMethodSig("1", "onHandleExpandClicked",
						"cn.dordator.news.features.trail.support.LsTrailCommentListAdapter",
						"android.view.View", "v", "", "void"), 333);
		detailSuccessJoinPoint = fac
				.makeSJP("method-execution", fac.makeMethodSig("1", "onHandleDetailAPISuccess",
						"cn.dordator.news.features.trail.support.LsTrailCommentListAdapter",
						"java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"),
						346);
	}
}
