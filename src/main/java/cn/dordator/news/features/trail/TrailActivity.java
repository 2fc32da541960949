/*
 * Shows one news-trail record as a list screen: a header with the trail's details and counts, the
 * trail's comments below it, and a toolbar to like, comment on, share, modify or delete it.
 * onCreate reads the starting map and the "id", "open_comment" and "goto_comments" query
 * parameters from the intent. It then points the list at the "trail/detail" API. The list is fed
 * by the onRunCreateAdapter, onRunCreateListHeader and onRunCreateListFooter methods, and
 * apiEventListener receives each response. All paths share the mutable trailData map: API "info",
 * local like and comment counts, and a cached short link are written into it, and bindTrailInfo
 * re-renders the toolbar and header from it. bindTrailInfo dereferences trailDetail, so it only
 * works once the list header has been created.
 */
package cn.dordator.news.features.trail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.features.trail.support.LsTrailCommentListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsPlaceHolder;
import cn.dordator.news.widget.LsQuickActionGrid;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.ViewBinders;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import greendroid.widget.ActionBarItem;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;

public class TrailActivity extends BaseActivity {
	/**
	 * Header view built in onRunCreateListHeader; bindTrailInfo and addLocalComment call into it,
	 * so both need the header to exist first.
	 */
	TrailDetail trailDetail;
	/**
	 * Parsed from the "id" query parameter and left at 0 when absent; delete and modify do nothing
	 * while it is 0.
	 */
	int trailId;
	/**
	 * One-shot flag: the first successful load clears it, so later refreshes do not jump the list
	 * again.
	 */
	boolean scrollToComments = false;
	/**
	 * Shared state for the whole screen; keys starting with "_" are added locally and are not part
	 * of the API's "info".
	 */
	Map<String, Object> trailData;
	LsSimpleAdapterList adapterList;
	LsQuickActionGrid actionGrid;
	/**
	 * Both editors post to the same endpoint; the reply editor gets a comment id just before it is
	 * shown, and the post editor keeps id 0 for top-level comments.
	 */
	CommentEditor postCommentEditor;
	CommentEditor replyCommentEditor;
	/**
	 * Comment row whose quick-action grid is open; set by onHandleItemClicked and read by the ding
	 * and reply handlers.
	 */
	Map<String, Object> selectedItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copied so the later puts (counts, "_is_gooded", "_short_link") change only this
		// screen's map, never the caller's extra.
		Map<String, Object> data = (Map<String, Object>) getIntent()
				.getSerializableExtra("data");
		trailData = data == null ? null : (Map<String, Object>) Q.toSerializable(data);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_logo_with_right);

		setActionBarContentView(R.layout.activity_trail);
		// Becomes action-bar position 0, which onHandleActionBarItemClick maps to opening the post
		// page.
		addActionBarItem(ActionBarItem.Type.TakePhoto);
		postCommentEditor = new CommentEditor(this, "trail/post_comment");
		postCommentEditor.setAddPicLoading(true);

		// The screen must be started with a data URI; Integer.parseInt throws if "id" is present
		// but not a decimal integer.
		String trailIdStr = getIntent().getData().getQueryParameter("id");

		if (!TextUtils.isEmpty(trailIdStr))
			trailId = Integer.parseInt(trailIdStr);
		// The target ids are set only after parsing, so a missing "id" leaves both editors
		// targeting 0.
		postCommentEditor.setTargetId(this.trailId);
		postCommentEditor.setEventListener(this.commentEditorListener);
		replyCommentEditor = new CommentEditor(this, "trail/post_comment");
		replyCommentEditor.setTargetId(this.trailId);
		replyCommentEditor.setEventListener(this.commentEditorListener);

		// 设置按钮

		ViewBinders.defaultBinder.setViewValue(aq.id(R.id.trail_toolbar).getView(), 31L, null);
		// AQuery binds these handlers by method name, so a renamed handler must also be renamed in
		// these strings.
		UIHelper.applyClickEffect(aq.id(R.id.btn_good).clicked(this, "onHandleGoodClicked").getView());
		UIHelper.applyClickEffect(aq.id(R.id.btn_comment)
				.clicked(this, "onHandleCommentClicked").getView());
		UIHelper.applyClickEffect(aq.id(R.id.btn_modify)
				.clicked(this, "onHandleModifyClicked").getView());
		UIHelper.applyClickEffect(aq.id(R.id.btn_delete)
				.clicked(this, "onHandleDeleteClicked").getView());
		// Decided once from the intent's map only; when no "data" extra was passed, trailData is
		// null and the button becomes a share button even for the owner.
		if (this.isOwnTrail()) {
			UIHelper.applyClickEffect(aq.id(R.id.btn_more)
					.clicked(this, "onHandleMoreClicked").getView());

		} else {
			// For non-owners, the icon and label of the more button are swapped to share ("分享")
			// before it is wired to onHandleShareClicked.
			Q.createQuery(aq.id(R.id.btn_more).getView()).id(R.id.more_icon).getImageView().setImageResource(R.drawable.ico_trail_share);
			Q.createQuery(aq.id(R.id.btn_more).getView()).id(android.R.id.button1).text("分享");
			UIHelper.applyClickEffect(aq.id(R.id.btn_more).clicked(this,
					"onHandleShareClicked").getView());
		}

		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		// Uses the raw query text rather than the parsed trailId, so the request carries exactly
		// what the URI held.
		adapterList.setApi(URLs.getApiUrl("trail/detail") + "?id="
				+ getIntent().getData().getQueryParameter("id"));
		adapterList.setEventTarget(this);
		adapterList.setCacheOptions("other_", 604800,
				30);
		adapterList.setApiEventListener(apiEventListener);
		// A transparent selector, divider and negative divider height keep rows from showing list
		// chrome around the header and comment cards.
		adapterList.setUseScreenNotice(false);
		adapterList.setupView();
		adapterList.getListView().setSelector(android.R.color.transparent);
		adapterList.getListView().setDivider(
				getResources().getDrawable(android.R.color.transparent));
		adapterList.getListView().setDividerHeight(-1);

		String shouldOpenComment = getIntent().getData().getQueryParameter(
				"open_comment");

		// Any non-empty value other than "0" opens the editor; posting to the button queues the
		// call until after onCreate returns.
		if (!TextUtils.isEmpty(shouldOpenComment)
				&& !"0".equals(shouldOpenComment))
			aq.id(R.id.btn_comment).getView()
					.post(new Runnable() {

						@Override
						public void run() {

							onHandleCommentClicked(aq.id(R.id.btn_comment).getView());
						}
					});

		String gotoComments = getIntent().getData().getQueryParameter(
				"goto_comments");

		// Same rule as "open_comment": only an empty value or "0" leaves the flag off.
		if (!TextUtils.isEmpty(gotoComments) && !"0".equals(gotoComments)) {
			scrollToComments = true;
		}

		// Two columns hold the ding and reply actions that onHandleItemClicked adds.
		actionGrid = new LsQuickActionGrid(this);
		actionGrid.setColumnCount(2);
		actionGrid.setOnQuickActionClickListener(actionGridListener);
	}

	/**
	 * Shared by both editors, so it tells them apart only through the instance argument.
	 */
	CommentEditor.EventListener commentEditorListener = new CommentEditor.EventListener() {

		@Override
		public void onDismissed(CommentEditor instance, boolean commentPosted) {

			// Shows a posted comment at once; resetting the comment id keeps a reply target from
			// leaking into the editor's next use.
			if (commentPosted)
				addLocalComment(instance.getText(), instance.getCommentId());
			instance.setCommentId(0);
		}

		@Override
		public void onCommentPosted(CommentEditor instance, Result ret) {

			instance.setTargetId(trailId);
			// Reloads the list 1200 ms after every post result, whether it succeeded or not.
			adapterList.postDelayed(new Runnable() {

				@Override
				public void run() {

					adapterList.startRefresh(false);
				}
			}, 1200);
			if (!ret.OK()) {
				// Error code 6 gets a login prompt (the title says this news requires login to
				// comment) instead of a toast.
				if (ret.getErrorCode() == 6) {
					AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
					builder.setTitle("根据相关政策规定，此新闻需登录后评论");
					builder.setPositiveButton("去登录",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									UIHelper.showLogin(getContext(), null);
								}
							});
					builder.setNegativeButton("取消", null);
					aq.show(builder.create());
				} else {
					// Any other failure shows the server's message after the "comment failed"
					// prefix.
					UIHelper.showToast(getContext(), "评论未成功: "
							+ ret.getErrorMessage());
				}
			}
		}
	};

	LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {

		@Override
		public void onSuccess(String api, Result ret) {

			// The response's extras hold the trail fields under "info", while pager.data holds
			// this page's comment rows.
			Result.Pager pager = ret.makePager();
			Map<String, Object> info = (Map<String, Object>) pager.extras
					.get("info");

			// Merging keeps keys that info lacks, such as "_is_gooded" or "_short_link", so local
			// state survives a refresh.
			if (trailData == null)
				trailData = info;
			else
				for (String key : info.keySet())
					trailData.put(key, info.get(key));

			bindTrailInfo(trailData);

			// The comment label shows when either this page or the already-loaded adapter has
			// rows.
			if (pager.data.size() > 0
					|| adapterList.getAdapterAs(LsSimpleAdapter.class)
							.getCount() > 0)
				trailDetail.findViewById(R.id.comment_label).setVisibility(
						View.VISIBLE);
			else
				trailDetail.findViewById(R.id.comment_label).setVisibility(
						View.GONE);

			// Cleared before posting so only the first load scrolls; the 500 ms delay lets the
			// rows be added before row 2 is placed 58 dp from the top.
			if (scrollToComments) {
				scrollToComments = false;

				adapterList.postDelayed(new Runnable() {

					@Override
					public void run() {

						adapterList
								.getListView()
								.setSelectionFromTop(
										2,
										AQUtility.dip2pixel(
												AppContext.instance, 58));
					}
				}, 500);
			}

		}

		@Override
		public void onFailure(String api, AjaxStatus status) {

		}

		@Override
		public void onRequestStart(String api, int refreshAction, Object params) {

		}
	};

	/**
	 * True when the trail's uid equals the logged-in uid or its device_id equals this device's id;
	 * expects a "uid" key whenever trailData is non-null.
	 */
	private boolean isOwnTrail() {

		return trailData != null
				&& (trailData.get("uid").equals(AppContext.getLoginUid()) || AppContext.deviceId.equals(trailData.get("device_id")));
	}

	/**
	 * Needs selectedItem from onHandleItemClicked; the comment's id becomes the reply target.
	 */
	public void onHandlePopbarReplyClicked(View v) {

		int id = Q.getValue(selectedItem, "id", Number.class).intValue();

		replyCommentEditor.setCommentId(id);
		aq.show(replyCommentEditor);
	}

	/**
	 * Counts one ding per comment id through trailCommentDingManager; a repeat tap does nothing
	 * and leaves selectedItem set.
	 */
	public void onHandlePopbarDingClicked(View v) {

		int id = Q.getValue(selectedItem, "id", Number.class).intValue();

		if (!AppContext.trailCommentDingManager.isDinged(id)) {
			AppContext.trailCommentDingManager.addDing(id);
			Map<String, Object> params = new HashMap<String, Object>();

			params.put("id",
					"" + Q.getValue(selectedItem, "id", Number.class)
							.intValue());
			// Sent without a callback, so the counts shown come only from the local update below.
			Q.ajax(aq,
					URLs.getApiUrl("trail/comment_ding"), params, null,
					null, null);

			Number dings = Q.getValue(selectedItem, "ding_amount",
					Number.class);
			int dc = null == dings ? 0 : dings.intValue();
			Number replys = Q.getValue(selectedItem, "reply_amount",
					Number.class);
			int rc = null == replys ? 0 : replys.intValue();
			// Example: ding_amount 3 and reply_amount 2 become ding_amount 4 and the label "顶(4)
			// 回复(2)"; missing counts are read as 0.
			selectedItem.put("ding_amount", dc + 1);
			selectedItem.put("_dingcai",
					StringUtils.concatShared("顶(", dc + 1, ") 回复(", rc, ")"));
			adapterList.getAdapterAs(LsSimpleAdapter.class)
					.notifyDataSetChanged();

			UIHelper.showFloatingText(this, "+1", v, R.anim.ding);
			selectedItem = null;
		}
	}

	/**
	 * Maps the tapped comment to its on-screen row and opens the ding/reply grid anchored to it.
	 */
	public void onHandleItemClicked(Map<String, Object> item) {

		int pos = adapterList.getAdapterAs(LsSimpleAdapter.class)
				.getItems().indexOf(item);

		if (pos >= 0) {
			if (adapterList.getChildCount() <= 0)
				return;

			int firstAdapterPos = adapterList.getListView()
					.getFirstVisiblePosition();

			// Converts the adapter index to a child index: item 3, first visible list position 2
			// and one header give 3 - 2 + 1 = 2.
			pos = pos - firstAdapterPos
					+ adapterList.getListView().getHeaderViewsCount();

			View anchor = adapterList.getListView().getChildAt(
					pos);

			// A row scrolled out of view has no child view, so no grid is shown.
			if (null == anchor)
				return;

			selectedItem = item;

			int id = Q.getValue(item, "id", Number.class).intValue();

			// Rows with an id of 0 or below get no grid; comments added by addLocalComment store
			// such an id.
			if (id > 0) {
				Rect rect = new Rect();
				anchor.getLocalVisibleRect(rect);
				actionGrid.clearAllQuickActions();

				// Action order matters: index 0 (ding, shown as "已顶" once dinged) and index 1
				// (reply) must match the switch in actionGridListener.
				actionGrid.addQuickAction(new QuickAction(getResources().getDrawable(
						R.drawable.ico_trail_good), AppContext.trailCommentDingManager
						.isDinged(id) ? "已顶" : "顶"));
				actionGrid.addQuickAction(new QuickAction(getResources().getDrawable(
						R.drawable.ico_trail_comment), "回复"));
				actionGrid.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				actionGrid.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				// Points the grid's arrow at the vertical middle of the row's visible part.
				actionGrid.setArrowOffsetY(rect.height() / 2);
				actionGrid.show(anchor);
			}
		}
	}

	@Override
	protected View getScrollableView() {

		return this.adapterList.getListView();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		// Only position 0, the TakePhoto item added in onCreate, does anything; every click is
		// reported as handled.
		if (position == 0) {
			onHandlePostClicked(null);
		}

		return true;
	};

	public ListAdapter onRunCreateAdapter() {

		LsTrailCommentListAdapter adapter = new LsTrailCommentListAdapter(
				getContext());

		// The adapter is given trailId, so it must be created after onCreate has parsed the id.
		adapter.setTrailId(trailId);
		return adapter;
	}

	public void onRunCreateListHeader(ListView listView) {

		// The detail view sits in a FrameLayout that is added as a non-selectable header, then
		// filled from any map already known.
		FrameLayout placeholder = new FrameLayout(this);
		trailDetail = new TrailDetail(this);
		trailDetail.setLayoutParams(Q
				.createLayoutParams(placeholder));
		placeholder.addView(trailDetail);
		listView.setHeaderDividersEnabled(false);
		listView.addHeaderView(placeholder, null, false);

		bindTrailInfo(trailData);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// On an OK result for this request code, the header is asked to request the reward again,
		// if it exists.
		if (requestCode == 1536 + 1) {
			if (resultCode == RESULT_OK) {
				if (null != trailDetail)
					trailDetail.requestReward();
			}

		}
		// For this request code, an OK result's "media_id" is attached to the post editor; a
		// missing or non-positive id is ignored.
		if (requestCode == 2048 - 255) {
			if (resultCode == RESULT_OK) {
				long mediaId = data.getLongExtra("media_id", 0);

				if (null != postCommentEditor && mediaId > 0) {
					postCommentEditor.setImageId(mediaId);
				}
			}

		}
	};

	/**
	 * Any status other than 1 blocks commenting with a "not yet approved" toast; a missing status
	 * or map is allowed through.
	 */
	public void onHandleCommentClicked(View v) {

		Number status = trailData == null ? null : (Number) trailData.get("status");

		if (status != null && status.intValue() != 1) {
			UIHelper.showToast(this, "尚未审核通过");
		} else {
			aq.show(postCommentEditor);
		}
	}

	public void onHandleGoodClicked(View v) {

		// Unlike the comment handler, this reads trailData without a null check, so the map must
		// be loaded.
		Number status = (Number) trailData.get("status");

		if (status != null && status.intValue() != 1) {
			UIHelper.showToast(this, "尚未审核通过");
		} else {
			Number id = Q.getValue(trailData, "id", Number.class);
			Number goods = Q.getValue(trailData, "good_amount",
					Number.class);
			goods = goods == null ? 0 : goods;

			if (id != null && id.intValue() > 0) {
				// "_is_gooded" limits the like to once per screen. For example, good_amount 5
				// becomes 6 before the "trail/good" request is sent.
				if (!trailData.containsKey("_is_gooded")) {
					trailData.put("good_amount", goods.intValue() + 1);
					trailData.put("_is_gooded", true);
					Q.ajax(aq,
							URLs.getApiUrl("trail/good"), "id="
									+ trailId, this, "", null);

					UIHelper.showFloatingText((Activity) getContext(), "+1", v,
							R.anim.ding);
				}

				// Checks the value read before the increment: a stored -1 is written as 0 on the
				// first like and reset to 0 on later taps.
				if (goods.intValue() < 0)
					trailData.put("good_amount", 0);

				// Rebinds even when the like was already counted, so the toolbar always reflects
				// trailData.
				bindTrailInfo(this.trailData);
			}
		}
	}

	public void onHandlePostClicked(View v) {

		Q.openPage(getContext(), "trail_post0", "");
	}

	public void onHandleMoreClicked(final View view) {

		// Owner menu: index 0 shares and index 1 deletes, matching the ids of the two ActionItems
		// added below.
		net.londatiga.android.QuickAction actionMenu = new net.londatiga.android.QuickAction(getContext(), 1);
		actionMenu.setOnActionItemClickListener(new net.londatiga.android.QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(net.londatiga.android.QuickAction actionMenu, int index, int position) {

				if (index == 0) {
					onHandleShareClicked(view);
				} else if (index == 1) {
					onHandleDeleteClicked();
				}
			}

		});
		actionMenu.addActionItem(new ActionItem(0, "分享", getResources()
				.getDrawable(R.drawable.ico_trail_share)));
		actionMenu.addActionItem(new ActionItem(1, "删除", getResources()
				.getDrawable(R.drawable.ico_trail_delete)));
		actionMenu.show(
				view,
				0,
				-(getContext().getResources()
						.getDrawable(android.R.drawable.arrow_down_float)
						.getIntrinsicHeight() - AQUtility
						.dip2pixel(getContext(), 2)));
	}

	/**
	 * Builds the share in several passes: it may fetch a short link and call itself again, then
	 * may download the first picture and call itself with a null view, and shares on the last
	 * pass.
	 */
	public void onHandleShareClicked(final View v) {

		Number status = (Number) trailData.get("status");

		if (status != null && status.intValue() != 1) {
			UIHelper.showToast(this, "尚未审核通过");
		} else {
			String text = Q.getValue(trailData, "text", String.class);

			if (TextUtils.isEmpty(text))
				text = "";
			// Text is capped at 100 characters; a 250-character trail keeps its first 100,
			// followed by the app tag and the short link.
			text = text.substring(0, Math.min(text.length(), 100));
			text += " 【示例新闻客户端】 ";
			if (trailData.containsKey("_short_link")) {
				String link = Q.getValue(trailData, "_short_link",
						String.class);

				// An empty stored link ends the share without showing anything.
				if (TextUtils.isEmpty(link))
					return;
				text += link;
			} else {
				final AQuery progressQuery = Q.createQuery(getContext()).progress(
						UIHelper.createProgressDialog(getContext(),
								"正在载入数据, 请稍候..."));
				// The link is shortened inside Q.execute, and the result is handed back through
				// Q.runOnUiThread before trailData is touched.
				Q.execute(new Runnable() {

					@Override
					public void run() {

						String link = Q.buildUri("trail",
								"id=" + trailId).toString();
						final Object shortLink = ApiClient
								.shortenUrl(link, true);

						Q.runOnUiThread(null,
								new Runnable() {

									@Override
									public void run() {

										// A null or empty result only closes the progress dialog;
										// nothing is stored, so the next tap tries again.
										if (null == shortLink || "".equals(shortLink)) {
											progressQuery.dismiss();
											return;
										}
										trailData.put("_short_link", shortLink);
										progressQuery.dismiss();
										// The second call finds "_short_link" and goes on to the
										// picture step.
										onHandleShareClicked(v);
									}
								});
					}
				});
				return;
			}

			@SuppressWarnings("unchecked")
			List<String> pics = (List<String>) trailData.get("pics");

			Uri uri = null;

			if (pics != null && pics.size() > 0) {

				// Thumbnail URL for the first picture, sized from the screen width in dp.
				String url = cn.dordator.news.common.URLs
						.getThumbUrl(pics.get(0), new float[] {
								(int) AQUtility.pixel2dip(this,
										AppContext.displayMetrics.widthPixels),
								3000.0f }, 1.0f, 70.0f, 1);
				File file = AQUtility.getCacheFile(AQUtility.getCacheDir(this), url);

				// Only a call with a view downloads; the callback passes null, so the next pass
				// does not download again and goes on without an image if the file is still
				// missing.
				if (null != v && (file == null || !file.exists())) {
					aq.progress(UIHelper.createProgressDialog(this, "正在载入数据, 请稍候..."))
							.download(url,
									file,
									new AjaxCallback<File>() {

										@Override
										public void callback(
												String url,
												File object,
												AjaxStatus status) {

											super.callback(url,
													object, status);
											onHandleShareClicked(null);
										}
									});
					return;
				}

				if (file.exists()) {
					// The fixed title lets a later share find the copy already inserted in the
					// MediaStore instead of inserting the picture again.
					String title = "cn.dordator.news.trail_pic_"
							+ trailId + "_0";
					Cursor c = MediaStore.Images.Media
							.query(getContentResolver(),
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									new String[] { MediaStore.Images.Media._ID },
									MediaStore.Images.Media.TITLE + "=?",
									new String[] { title },
									null);
					int id = 0;

					if (c != null) {
						if (c.moveToNext()) {
							id = c.getInt(0);
						}
						c.close();
						c = null;
					}
					// A found row gives a content URI with its id appended; otherwise the file is
					// inserted, and any failure leaves uri null so only text is shared.
					if (id > 0)
						uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								.buildUpon().appendPath(id + "").build();
					else {
						try {
							String imageUrl = MediaStore.Images.Media
									.insertImage(
											getContentResolver(),
											file.getAbsolutePath(),
											title, "");

							if (!TextUtils.isEmpty(imageUrl))
								uri = Uri
										.parse(imageUrl);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			UIHelper.share(this, "示例平台 - 新闻线索", text, uri);
		}
	}

	/**
	 * Does nothing unless the id is positive and the map has a status; the confirmation warns that
	 * reward coins will be taken back only when status is 1 and reward is above 0.
	 */
	public void onHandleDeleteClicked() {

		if (trailId > 0) {
			Number status = Q
					.getValue(trailData, "status",
							Number.class);

			if (status != null) {
				int statusCode = status.intValue();
				Number rewards = Q.getValue(trailData, "reward",
						Number.class);
				int reward = rewards == null ? 0 : rewards.intValue();
				AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());

				builder.setTitle("确认删除这条线索?");

				if (statusCode == 1 && reward > 0)
					builder.setMessage("本次操作将直接删除这条线索, 所获示例币奖励将被收回, 是否确认?");
				else
					builder.setMessage("本次操作将直接删除这条线索, 信息删除后将不可见, 是否确认?");

				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确认删除",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The result goes by method name to onHandleDeleteAPISuccess.
								Q
										.ajax(aq,
												URLs.getApiUrl("trail/delete"),
												"id=" + trailId,
												TrailActivity.this,
												"onHandleDeleteAPISuccess", null);
							}
						});
				Q.createQuery(getContext()).show(
						builder.create());
			}
		}
	}

	public void onHandleModifyClicked() {

		if (trailId > 0) {
			Bundle bundle = new Bundle();

			// The modify page receives the current trailData, including local keys, under "data".
			bundle.putSerializable("data", Q.toSerializable(trailData));
			Q.openPage(getContext(), "trail_modify", "id="
					+ trailId, bundle);
		}
	}

	public void onHandleDeleteAPISuccess(String api, Result ret) {

		if (!ret.OK()) {
			UIHelper.alert(getContext(), "提示", ret.getErrorMessage());
		} else {
			// On success, it broadcasts the money change, returns the deleted id as an OK result,
			// and finishes before showing the server's message.
			Q.sendBroadcast(this, "user_money_changed");

			Intent data = new Intent();

			data.putExtra("id", trailId);
			this.setResult(RESULT_OK, data);
			this.finish();

			UIHelper.showToast(getContext(), ret.getData_String());
		}
	}

	QuickActionWidget.OnQuickActionClickListener actionGridListener = new QuickActionWidget.OnQuickActionClickListener() {

		@Override
		public void onQuickActionClicked(QuickActionWidget qActionGrid, int position) {

			// The tapped grid cell becomes the anchor for the floating "+1"; position 0 dings and
			// 1 replies, and other positions are ignored.
			if (selectedItem != null) {
				AQuery tb = Q
						.createQuery(qActionGrid.getContentView());
				View button = tb.id(R.id.gdi_grid)
						.getGridView().getChildAt(position);

				switch (position) {
				case 0: // 顶
					onHandlePopbarDingClicked(button);
					break;
				case 1: // 回复
					onHandlePopbarReplyClicked(button);
					break;
				}
			}
		}
	};

	/**
	 * Adds a 10 dp spacer as the list footer below the last comment.
	 */
	public void onRunCreateListFooter(ListView listView) {

		LsPlaceHolder placeHolder = new LsPlaceHolder(this);

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);

		layoutParams.height = AQUtility.dip2pixel(this, 10);
		placeHolder.setLayoutParams(layoutParams);
		listView.addFooterView(placeHolder);
	}

	/**
	 * Stores info as trailData and redraws the counts, the toolbar state and the header; a null
	 * map changes nothing.
	 */
	private void bindTrailInfo(Map<String, Object> info) {
		if (null == info) {
			return;
		}
		trailData = info;
		String clazz = Q.getValue(info, "clazz",
				String.class);
		clazz = (clazz == null) ? "" : clazz;
		// Example: clazz "trail" with good_amount 7 shows "好料(7)"; any other or missing clazz uses
		// "围观".
		String goodLabel = clazz.equals("trail") ? "好料" : "围观";
		Number good_amount = Q.getValue(info, "good_amount",
				Number.class);
		good_amount = good_amount == null ? 0 : good_amount;
		Q.createQuery(aq.id(R.id.btn_good).getView())
				.id(android.R.id.button1)
				.text(StringUtils.concatShared(goodLabel + "(", good_amount.intValue(),
						")"));

		Number comment_amount = Q.getValue(info, "comment_amount",
				Number.class);
		comment_amount = comment_amount == null ? 0 : comment_amount;
		Q.createQuery(aq.id(R.id.btn_comment).getView()).id(android.R.id.button1)
				.text(StringUtils.concatShared("评论(", comment_amount.intValue(), ")"));

		Number status = Q.getValue(info, "status",
				Number.class);

		// The toolbar gets its first binding value when status is missing or 1, and the second
		// otherwise.
		if (status == null || status.intValue() == 1) {
			ViewBinders.defaultBinder.setViewValue(aq.id(R.id.trail_toolbar).getView(), 31L, null);
		} else {
			ViewBinders.defaultBinder.setViewValue(aq.id(R.id.trail_toolbar).getView(), 448L, null);
		}
		trailDetail.bindData(info);
	}

	/**
	 * Inserts a just-posted comment locally: a reply goes into its root comment's "replys", and a
	 * top-level comment goes to the top of the list and raises comment_amount.
	 */
	private void addLocalComment(String text, int replyId) {

		String avatar = AppContext.getProperty("app.data.user_avatar");
		LsTrailCommentListAdapter adapter = adapterList
				.getAdapterAs(LsTrailCommentListAdapter.class);
		Map<String, Object> replyRoot = null;

		if (replyId > 0) {
			// Every item needs a numeric "id"; if several items match, the last one becomes the
			// root.
			for (Map<String, Object> item : adapter.getItems()) {
				int itemId = Q.getValue(item, "id",
						Number.class).intValue();

				if (itemId == replyId)
					replyRoot = item;
			}
		}

		Map<String, Object> newCommentMap = new HashMap<String, Object>();

		newCommentMap.put("id", (int) -Math.random());
		newCommentMap.put("uid", AppContext.getLoginUid());
		newCommentMap.put("avatar", TextUtils.isEmpty(avatar) ? "" : avatar);
		newCommentMap.put("nickname", AppContext
				.getProperty("app.data._user_nickname"));
		// Time is stored in seconds, not milliseconds.
		newCommentMap.put("time", DateUtils.currentMillis() / 1000);
		newCommentMap.put("reply_amount", 0);
		newCommentMap.put("ding_amount", 0);
		newCommentMap.put("text", text);

		// A reply whose root is not loaded falls through to the top-level branch.
		if (replyRoot != null) {
			List<Map<String, Object>> replys = new ArrayList<Map<String, Object>>();

			@SuppressWarnings("unchecked")
			List<Object> rootReplys = Q.getValue(replyRoot, "replys",
					List.class);
			Number replyAmount = Q.getValue(replyRoot,
					"reply_amount", Number.class);

			// The root's list and count change only when both keys exist; the trail's
			// comment_amount is not raised for replies.
			if (rootReplys != null && replyAmount != null) {
				rootReplys.add(0, newCommentMap);
				replyRoot.put("reply_amount", replyAmount.intValue() + 1);
			}

			replys.add(replyRoot);
			adapter.onPageDataReady(replys);
		} else {
			List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
			comments.add(newCommentMap);
			adapter.onPageDataReady(comments);

			List<Map<String, Object>> data = adapter.getItems();
			data.add(0, newCommentMap);

			if (trailData != null) {
				Number comments_amount = Q
						.getValue(trailData, "comment_amount",
								Number.class);
				comments_amount = comments_amount == null ? 0
						: comments_amount;
				trailData.put("comment_amount", comments_amount
						.intValue() + 1);

				bindTrailInfo(trailData);
			}
		}

		trailDetail.findViewById(R.id.comment_label).setVisibility(
				View.VISIBLE);
		adapter.notifyDataSetChanged();
		// After 500 ms, row 2 is placed 58 dp from the top, the same position the first load uses
		// for "goto_comments".
		adapterList.postDelayed(new Runnable() {

			@Override
			public void run() {

				adapterList.getListView().setSelectionFromTop(
						2,
						AQUtility.dip2pixel(AppContext.instance, 58));
			}
		}, 500);
	}

}
