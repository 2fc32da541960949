/*
 * Shows one ask post as a header above its paged comment list and lets users comment and mark a
 * best answer. The post id comes from the intent's "id" query parameter. The list is given this
 * activity through setEventTarget; its public onRun… and onHandle… methods are not called from
 * within this class. apiListener merges each response's "info" into detailInfo and rebinds the
 * AskDetail header. Comments posted through CommentEditor are first inserted locally by
 * addComment, then the list is reloaded after a delay. The post owner can pick a reply as best
 * answer, which is sent to ask/best and also applied locally.
 */
package cn.dordator.news.features.trail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.features.trail.support.LsTrailCommentListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsPlaceHolder;
import cn.dordator.news.widget.LsQuickActionGrid;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import greendroid.widget.ActionBarItem;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AskActivity extends BaseActivity {
	/**
	 * The header view, created in onRunCreateListHeader; it is null until the list builds its
	 * header.
	 */
	AskDetail detail;

	LsSimpleAdapterList commentList;

	/**
	 * The post's detail map, shared by apiListener, addComment, bindDetail and
	 * onHandleBestClicked; local edits to it live until a response overwrites the same keys.
	 */
	Map<String, Object> detailInfo;
	/**
	 * Stays 0 when the intent has no "id" parameter.
	 */
	int postId;


	/**
	 * A one-shot flag: apiListener scrolls to the comments once and then clears it.
	 */
	boolean scrollToComments = false;


	LsQuickActionGrid actionGrid;
	CommentEditor commentEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_logo_with_right);
		setActionBarContentView(R.layout.activity_ask);
		addActionBarItem(ActionBarItem.Type.TakePhoto);
		commentEditor = new CommentEditor(this,"ask/post_comment");
		// getData() is dereferenced without a check, and a non-numeric id makes parseInt throw.
		String id = getIntent().getData().getQueryParameter("id");
		if (!TextUtils
				.isEmpty(id)) {
			this.postId = Integer.parseInt(id);
		}
		commentEditor.setTargetId(this.postId);

		commentEditor.setEventListener(mCommentEditorListener);

		UIHelper.applyClickEffect(aq.id(R.id.btn_comment)
				.clicked(this, "onHandleCommentClicked").getView());
		commentList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		// The API URL uses the raw query parameter, not the parsed postId.
		commentList.setApi(URLs.getApiUrl("ask/detail") + "?id="+getIntent().getData().getQueryParameter("id"));
		commentList.setEventTarget(this);
		commentList
				.setCacheOptions("other_", 604800, 30);
		commentList.setApiEventListener(apiListener);
		commentList.setUseScreenNotice(false);
		commentList.setupView();
		commentList.getListView().setSelector(android.R.color.transparent);
		commentList.getListView().setDivider(getResources().getDrawable(android.R.color.transparent));
		commentList.getListView().setDividerHeight(-1);
		String openComment = getIntent().getData().getQueryParameter(
				"open_comment");
		// Any non-empty value other than "0" opens the editor. It is posted to the button's queue,
		// so it runs after onCreate returns.
		if (!TextUtils.isEmpty(openComment) && !"0".equals(openComment)) {
			aq.id(R.id.btn_comment).getView()
					.post(new Runnable() {
						@Override
						public void run() {
							onHandleCommentClicked(aq.id(
									R.id.btn_comment).getView());
						}
					});
		}
		String gotoComments = getIntent().getData()
				.getQueryParameter("goto_comments");
		if (!TextUtils.isEmpty(gotoComments) && !"0".equals(gotoComments)) {
			scrollToComments = true;
		}


		actionGrid = new LsQuickActionGrid(this);
		actionGrid.setColumnCount(1);
		actionGrid.setOnQuickActionClickListener(gridListener);


	}

	/**
	 * A null map is ignored. Any exception while reading best_reply_id or updating the adapter is
	 * printed and dropped, so the header binding above still stands.
	 */
	private void bindDetail(Map<String, Object> ask) {
		if (ask != null) {
			detailInfo = ask;
			detail.bindData(ask);
			try {
				commentList
						.getAdapterAs(LsTrailCommentListAdapter.class).setAcceptedCommentId(
                                Q.getValue(ask, "best_reply_id",
										Number.class).intValue());
				commentList
						.getAdapterAs(LsTrailCommentListAdapter.class).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts a just-posted comment locally before the server list is reloaded. With replyId > 0
	 * the parent is looked up by id (the last match wins). When found, the new comment is put
	 * first in its "replys" and "reply_amount" grows, but only if both values exist; the parent is
	 * then handed back to the adapter. Otherwise it is a top-level comment, added as page data and
	 * at index 0, and the header's comment_amount is increased.
	 */
	private void addComment(final String text, final int replyId) {
		String avatar = AppContext
				.getProperty("app.data.user_avatar");
		LsTrailCommentListAdapter adapter = commentList.getAdapterAs(
				LsTrailCommentListAdapter.class);

		Map<String, Object> comment = null;
		if (replyId > 0) { // reply
			for (Map<String, Object> item : adapter.getItems()) {
				if (Q
						.getValue(item, "id", Number.class).intValue() == replyId) {
					comment = item;
				}
			}
		}

		Map<String, Object> newComment = new HashMap<String, Object>();
		newComment.put("id", (int) -Math.random());
		newComment.put("uid", AppContext.getLoginUid());
		newComment.put("avatar", TextUtils.isEmpty(avatar) ? "" : avatar);
		newComment.put("nickname", AppContext
				.getProperty("app.data._user_nickname"));
		// The time is stored in seconds, matching the server's "time" field.
		newComment.put("time", DateUtils.currentMillis() / 1000L);
		newComment.put("text", text);

		if (comment != null) {
			List<Map<String, Object>> replies = Q.getValue(
					comment, "replys", List.class);
			Number replyAmount = Q.getValue(comment,
					"reply_amount", Number.class);
			if (replies != null && replyAmount != null) {
				replies.add(0, newComment);
				comment.put("reply_amount", replyAmount.intValue() + 1);
			}
			List<Map<String, Object>> newData = new ArrayList<Map<String, Object>>();
			newData.add(comment);

			adapter.onPageDataReady(newData);
		} else {
			List<Map<String, Object>> newData = new ArrayList<Map<String, Object>>();
			newData.add(newComment);
			adapter.onPageDataReady(newData);

			((ArrayList<Map<String, Object>>) adapter.getItems()).add(0, newComment);

			// comment amount
			if (this.detailInfo != null) {
				Number commentAmount = Q.getValue(this.detailInfo,
						"comment_amount", Number.class);
				// A missing count is taken as 0, so the first local comment yields 1.
				if (commentAmount == null)
					commentAmount = 0;
				int commentValue = commentAmount.intValue();
				this.detailInfo.put("comment_amount",
						(commentValue + 1));

				bindDetail(this.detailInfo);
			}
		}

		detail.findViewById(R.id.comment_label).setVisibility(View.VISIBLE);

		adapter.notifyDataSetChanged();

		// The 500 ms delay lets the list lay out the new rows first; the same position 2 and 58 dp
		// offset are used for goto_comments in apiListener.
		commentList.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						commentList.getListView()
								.setSelectionFromTop(
										2,
										AQUtility
												.dip2pixel(AppContext.instance,
														58));
					}
				}, 500);
	}



	/**
	 * The adapter reads postId here, so it has to be created after onCreate has parsed the id.
	 */
	public ListAdapter onRunCreateAdapter() {
		LsTrailCommentListAdapter adapter = new LsTrailCommentListAdapter(
				getContext());
		adapter.setTrailId(postId);
		return adapter;
	}

	/**
	 * The header is not selectable, and it binds detailInfo right away in case a response arrived
	 * first; bindDetail skips null.
	 */
	public void onRunCreateListHeader(ListView lv) {
		FrameLayout commentFrame = new FrameLayout(this);
		detail = new AskDetail(this);
		detail
				.setLayoutParams(Q.createLayoutParams(commentFrame));
		commentFrame.addView(detail);

		lv.setHeaderDividersEnabled(false);
		lv.addHeaderView(commentFrame, null, false);
		bindDetail(detailInfo);
	}

	/**
	 * A 10 dp spacer footer.
	 */
	public void onRunCreateListFooter(ListView lv) {
		LsPlaceHolder footer = new LsPlaceHolder(this);
		AbsListView.LayoutParams footerLp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		footerLp.height = AQUtility.dip2pixel(this, 10);
		footer.setLayoutParams(footerLp);
		lv.addFooterView(footer);
	}

	/**
	 * onDismissed adds the comment locally only when it was posted. It then resets the comment id
	 * to 0, so the next editor opening writes a top-level comment, not a reply.
	 */
	CommentEditor.EventListener mCommentEditorListener = new CommentEditor.EventListener() {
		@Override
		public void onDismissed(CommentEditor editor, boolean isPosted) {
			if (isPosted) {
				addComment(editor.getText(), editor.getCommentId());
			}
			editor.setCommentId(0);
		}

		@Override
		public void onCommentPosted(CommentEditor editor,Result extra) {
			// The target is reset to the post. The list is reloaded from the API after 1200 ms.
			// Error code 6 brings up a login dialog; every other failure shows a toast with the
			// server message.
			editor.setTargetId(postId);

			//延迟刷新列表
            commentList.postDelayed(new Runnable() {
				@Override
				public void run() {
					commentList.startRefresh(false);
				}
			}, 1200);
            if(!extra.OK()){
                if(extra.getErrorCode()==6){
                    AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
                    builder.setTitle("根据相关政策规定，此新闻需登录后评论");
                    builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            UIHelper.showLogin(getContext(), null);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    aq.show(builder.create());
                }else{
                    UIHelper.showToast(getContext(),"评论未成功: "+extra.getErrorMessage());
                }


            }


		}
	};

	/**
	 * Set by onHandleItemClicked and cleared by onHandleBestClicked.
	 */
	Map<String, Object> selectedReply;

	/**
	 * Keys from "info" overwrite those in an existing detailInfo, but the map object itself is
	 * kept. The comment label is hidden only when both this page and the adapter are empty.
	 */
	LsAPIPagerAdapter.OnAPIEventListener apiListener = new LsAPIPagerAdapter.OnAPIEventListener() {

		@Override
		public void onSuccess(String url, Result extra) {
			Result.Pager parsed = extra.makePager();
			@SuppressWarnings("unchecked")
			Map<String, Object> info = (Map<String, Object>) parsed.extras
					.get("info");
			if (detailInfo == null) {
				detailInfo = info;
			} else {
				for (String key : info.keySet()) {
					detailInfo.put(key, info.get(key));
				}
			}
			bindDetail(detailInfo);

			if (parsed.data.size() <= 0
					&& commentList.getAdapterAs(LsSimpleAdapter.class)
							.getCount() <= 0) {
				detail.findViewById(R.id.comment_label).setVisibility(
						View.GONE);
			} else {
				detail.findViewById(R.id.comment_label).setVisibility(
						View.VISIBLE);
			}

			if (scrollToComments) {
				scrollToComments = false;
				commentList.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								commentList.getListView()
										.setSelectionFromTop(
												2,
												AQUtility.dip2pixel(
                                                        AppContext.instance, 58));
							}
						}, 500);
			}
		}

		@Override
		public void onRequestStart(String url, int cacheState, Object cache) {
		}

		@Override
		public void onFailure(String url, AjaxStatus status) {
		}
	};

	/**
	 * Only the post owner gets the menu, matched by uid against the login uid or by device_id
	 * against this device. The adapter index is turned into a child index as index − first visible
	 * + header count; for example, index 3 with first visible 2 and one header gives child 2. An
	 * off-screen row yields no child. Only ids > 0 open the grid.
	 */
	public void onHandleItemClicked(final Map<String, Object> item) {
		Number owner = Q.getValue(detailInfo, "uid", Number.class);
		String deviceId = Q.getValue(detailInfo, "device_id",
				String.class);
		if ((owner != null || !TextUtils.isEmpty(deviceId))
				&& ((owner != null && owner.intValue() == AppContext.getLoginUid()) || (deviceId != null && deviceId
						.equals(AppContext.deviceId)))) {
			int pos = commentList.getAdapterAs(LsSimpleAdapter.class)
					.getItems().indexOf(item);
			if (pos >= 0 && commentList.getChildCount() > 0) {
				pos = pos
						- commentList.getListView()
								.getFirstVisiblePosition()
						+ commentList.getListView().getHeaderViewsCount();
				final View child = commentList.getListView()
						.getChildAt(pos);
				if (child != null) {
					selectedReply = item;
					if (Q
							.getValue(item, "id", Number.class).intValue() > 0) {
						Rect rect = new Rect();
						child.getLocalVisibleRect(rect);
						actionGrid.clearAllQuickActions();
						actionGrid.addQuickAction(new QuickAction(getResources()
								.getDrawable(R.drawable.ico_set_ding),"最佳答案"));

						actionGrid.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
						actionGrid.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						actionGrid.setArrowOffsetY(rect.height() / 2);
						actionGrid.show(child);
					}
				}
			}
		}
	}



	/**
	 * The grid holds a single action, so only position 0 is handled, and nothing happens unless a
	 * reply was selected.
	 */
	QuickActionWidget.OnQuickActionClickListener gridListener = new QuickActionWidget.OnQuickActionClickListener() {
		@Override
		public void onQuickActionClicked(QuickActionWidget quickAction,
				int position) {
			if (selectedReply != null) {
				View found = ((ViewGroup) Q
						.createQuery(quickAction.getContentView()).id(R.id.gdi_grid)
						.getView()).getChildAt(position);
				switch (position) {



				case 0: {
					onHandleBestClicked(found);
					break;
				}

				}
			}
		}

	};

	/**
	 * The request is sent with null callbacks and does not wait for its result. The status and
	 * best_reply_id are set in detailInfo at once, so bindDetail marks the accepted reply right
	 * away.
	 */
	public void onHandleBestClicked(View view){
		int rid = Q.getValue(selectedReply, "id",
				Number.class).intValue();
		Map<String, String> params = new HashMap<String,String>();
		params.put("id",postId+"");
		params.put("rid",rid+"");
		Q.ajax(aq, URLs.getApiUrl("ask/best"), params, null, null, null);
		selectedReply = null;
		if(detailInfo!=null){
			detailInfo.put("status",3);
			detailInfo.put("best_reply_id",rid);
		}

		bindDetail(detailInfo);

	}
	/**
	 * Position 0 is the TakePhoto item added in onCreate, which opens the post page. Every click
	 * is reported as handled.
	 */
	@Override
	public boolean onHandleActionBarItemClick(
			ActionBarItem item, int position) {
		if (position == 0) {
			onHandlePostClicked(null);
		}

		return true;
	}

	public void onHandleCommentClicked(View view) {
		aq.show(commentEditor);
	}

	public void onHandlePostClicked(View view) {
		Q.openPage(getContext(), "trail_post0", "");
	}

}
