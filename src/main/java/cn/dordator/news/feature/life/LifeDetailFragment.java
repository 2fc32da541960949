/*
 * Shows one question with its paged replies and lets the viewer like, accept, report or delete a
 * reply. Each page is fetched from "ask/detail/%s" with the id taken from the launching intent,
 * and parseList turns the response into replies, updates the question in lifeItem and keeps the
 * related news. The base list class then drives onListUpdated, onListShown and finishRefresh,
 * which fill a header with the question, a footer with related news and a load-more button. The
 * header and footer views must exist before those callbacks run, and lifeItem must be parsed
 * before the share icon, name, avatar or a reply can be tapped.
 */
package cn.dordator.news.feature.life;

import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeCommentItem;
import cn.dordator.news.bean.life.LifeCommentList;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.bean.life.LifeRelatedNewsList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.component.MultiPicsPart;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.LifeCommensManager;
import cn.dordator.news.datamanage.LsLocalCommentCacheManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.life.support.LifeDetailAdapter;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import cn.dordator.news.ui.base.LsBaseListRecyclerWithCacheViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.NewCommentPopBtn;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RecyclerMode;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;

/**
 * Also listens to the adapter, so reply like buttons and reply author taps arrive in onLikeClick
 * and onItemClick.
 */
public class LifeDetailFragment extends
        LsBaseListRecyclerWithCacheViewFragment<LifeCommentItem> implements
        LifeDetailAdapter.LifeCommentLikeListener {
	/**
	 * Intent extra that holds the question id; a missing extra gives 0.
	 */
	public static final String LIFE_ID_KEY = "life_id_key";
	/**
	 * Null until a response carrying question info is parsed, then replaced by each later response
	 * that carries it; the share dialog, the reply popup and the name and avatar clicks all read
	 * it without a null check.
	 */
	private LifeItem lifeItem;
	@BindView(id = R.id.tv_edit)
	private TextView mTvEdit;
	@BindView(id = R.id.tv_comment_count)
	TextView mTvCommentCount;
	@BindView(click = true, id = R.id.ll_comment)
	ViewGroup mLlComment;

	/**
	 * Rows built by showRelatedNews go in here, while relatedLayout is the whole section that
	 * onListShown shows or hides.
	 */
	private LinearLayout relatedNewsLayout;
	private LinearLayout relatedLayout;
	private TextView loadMoreView;
	/**
	 * Only overwritten when a response contains related news, so a page without it keeps the
	 * earlier list.
	 */
	private LifeRelatedNewsList relatedNews;
	private View footerView;
	private View headerView;
	private TextView nameText;
	private TextView contentText;
	private TextView timeText;
	private ImageView avatarView;
	private MultiPicsPart picsView;
	private TextView categoryText;
	/**
	 * Starts true, so load-more taps made before the first finishRefresh are ignored.
	 */
	private boolean loading = true;
	/**
	 * Serves as the cache id, the path argument of every request and the "id" sent when accepting
	 * a reply.
	 */
	private int lifeId;

	@Override
	protected void initData() {
		// Assigned before delegating, so the id is already in place when the base initialization
		// runs.
		lifeId = getActivityIntent().getIntExtra(LIFE_ID_KEY, 0);
		super.initData();
	}

	@Override
	protected int getCacheId() {
		return lifeId;
	}

	@Override
	protected void initWidget(View view) {
		super.initWidget(view);
		mTvCommentCount.setVisibility(View.GONE);
		mTvEdit.setHint("立即回答");
		createTitleBuilder(view).setRightIcon(R.mipmap.icon_more);

		// The more icon stays hidden until the first onListUpdated() shows it, so the share
		// dialog cannot open before lifeItem exists.
		getTitleBuilder().getRightIconView().setVisibility(View.GONE);
	}

	@Override
	protected LsLocalCommentCacheManager<LifeCommentItem> createCacheManager() {
		return new LifeCommensManager();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_life_detail;
	}

	@Override
	protected void configureAdapterManager(final RefreshRecyclerAdapterManager manager) {
		// The header's view fields are assigned only here, and onListUpdated and updateAnswerTip
		// rely on them, so this must run before any list update.
		headerView = View.inflate(activity, R.layout.v_life_detail, null);
		nameText = (TextView) headerView.findViewById(R.id.tv_name);
		categoryText = (TextView) headerView.findViewById(R.id.tv_category_name);
		contentText = (TextView) headerView.findViewById(R.id.tv_content);
		timeText = (TextView) headerView.findViewById(R.id.tv_time_bottom);
		// The header shows the bottom time label and hides the top time, quick bar and state
		// views.
		timeText.setVisibility(View.VISIBLE);
		avatarView = (ImageView) headerView.findViewById(R.id.iv_avatar);
		picsView = (MultiPicsPart) headerView.findViewById(R.id.multi_pic);
		headerView.findViewById(R.id.trail_quickbar).setVisibility(View.GONE);
		headerView.findViewById(R.id.tv_time).setVisibility(View.GONE);
		headerView.findViewById(R.id.fb_states).setVisibility(View.GONE);
		manager.addHeaderView(headerView);
	}

	@Override
	protected void onListUpdated() {
		// The header is bound only after page 1 has loaded and a question exists; later pages
		// leave it as it was.
		if (currentPage == 1 && lifeItem != null) {
			// A closed question hides the reply bar, so openCommentEditor cannot be reached from
			// it.
			if (lifeItem.isClosed()) {
				mLlComment.setVisibility(View.GONE);
			} else {
				mLlComment.setVisibility(View.VISIBLE);
			}
			nameText.setText(lifeItem.getNickname());
			categoryText.setText(lifeItem.getCategoryName());
			Spannable emotionContent = InputHelper.displayEmoji(AppContext.getInstance()
					.getResources(), lifeItem.getText());
			contentText.setText(emotionContent);
			timeText.setText(Utils.formatRelativeTime(lifeItem.getTime()));
			// The avatar thumbnail URL is built for a 40 by 40 size before the image is loaded.
			ImageLoaderUtil.displayImage(
					URLs.getThumbUrl(lifeItem.getAvatar(), new float[]{
							40.0f, 40.0f}, 90,
							2), avatarView);
			// Both taps go to widgetClick, which opens the asker's profile unless the question is
			// hidden.
			nameText.setOnClickListener(this);
			avatarView.setOnClickListener(this);
			picsView.initPics(picsView);
			picsView.setWithWaterMark(true);
			picsView.setImages(lifeItem.getPics());
			// Passing false makes the tip follow the adapter: with no replies it shows the
			// no-answer tip.
			updateAnswerTip(false);
		}
		// This runs on every refresh once a question has been parsed, including later pages.
		if (lifeItem != null) {
			getTitleBuilder().getRightIconView().setVisibility(View.VISIBLE);
			getTitleBuilder().setRightClickListener(this);
		}

	}

	@Override
	public void onItemInserted(int count) {
		// An insertion means at least one reply now exists, so the answer tip is forced on before
		// the base class handles the new items.
		updateAnswerTip(true);
		super.onItemInserted(count);
	}

	/**
	 * With init true, or when the adapter holds items, shows the answer tip and both dividers and
	 * hides the no-answer tip. Otherwise it does the reverse. For example, deleting the last reply
	 * calls it with false and an empty list, so the no-answer tip appears.
	 */
	private void updateAnswerTip(boolean init) {
		if (init || !adapter.getItems().isEmpty()) {
			headerView.findViewById(R.id.v_divider).setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.tv_answer_tip)
					.setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.tv_no_answer_tip).setVisibility(
					View.GONE);
			headerView.findViewById(R.id.v_divider).setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.v_divider1)
					.setVisibility(View.VISIBLE);

		} else {
			headerView.findViewById(R.id.v_divider).setVisibility(View.GONE);
			headerView.findViewById(R.id.tv_answer_tip).setVisibility(
					View.GONE);
			headerView.findViewById(R.id.tv_no_answer_tip).setVisibility(
					View.VISIBLE);
			headerView.findViewById(R.id.v_divider).setVisibility(View.GONE);
			headerView.findViewById(R.id.v_divider1).setVisibility(View.GONE);

		}
	}

	@Override
	protected void onAdapterManagerBound(RefreshRecyclerAdapterManager manager) {

		// The footer fields are assigned here, and finishRefresh and widgetClick use loadMoreView,
		// so the footer is added before the base binding continues.
		footerView = View.inflate(activity, R.layout.v_life_detail_footer_view,
				null);
		relatedLayout = (LinearLayout) footerView
				.findViewById(R.id.ll_related);
		relatedNewsLayout = (LinearLayout) footerView
				.findViewById(R.id.ll_related_news);
		loadMoreView = (TextView) footerView.findViewById(R.id.tv_load_more);
		loadMoreView.setOnClickListener(this);
		manager.addFooterView(footerView);
		super.onAdapterManagerBound(manager);
	}

	@Override
	protected void onListShown() {
		// Only a page 1 load touches the related section; a null or empty item list hides it.
		if (currentPage == 1 && relatedNews != null) {
			if (relatedNews.getItems() == null || relatedNews.getItems().isEmpty()) {
				relatedLayout.setVisibility(View.GONE);
			} else {
				showRelatedNews();
				relatedLayout.setVisibility(View.VISIBLE);

			}
		}
		super.onListShown();
	}

	private void showRelatedNews() {
		relatedNewsLayout.setVisibility(View.VISIBLE);
		// Old rows are cleared first, so a repeated page 1 load does not duplicate them.
		relatedNewsLayout.removeAllViews();
		for (final LifeRelatedNewsList.LifeRelatedNewsItem relatedItem : relatedNews
				.getItems()) {
			// Each related item becomes a title of at most two lines, ending in an ellipsis, with
			// side margins; tapping it opens the item's link.
			TextView textView = new TextView(activity);
			textView.setMaxLines(2);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setLineSpacing(0, 1.2f);
			textView.setText(relatedItem.getTitle());
			textView.setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.text_color));
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LinkUtils.openLink(activity, relatedItem.getLink());
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) AppContext.getInstance().getResources()
					.getDimension(R.dimen.box_border_margin);
			params.setMargins(margin, 0, margin, 0);
			textView.setLayoutParams(params);
			relatedNewsLayout.addView(textView);
			// A one-pixel separator with vertical margins follows every title, including the last.
			View lineView = new View(activity);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			margin = (int) AppContext.getInstance().getResources()
					.getDimension(R.dimen.box_space_margin);
			params.setMargins(0, margin, 0, margin);
			lineView.setLayoutParams(params);
			lineView.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_3));
			relatedNewsLayout.addView(lineView);
		}
	}

	/**
	 * Reads lifeItem directly; it is reached only through the right icon, which onListUpdated
	 * shows once lifeItem exists.
	 */
	private void showShareDialog() {
		new ActionSheetShareDialog(activity, activity)
				.setFavoriteListener(new ActionSheetShareDialog.OnFavoriteLinstener() {

					@Override
					public void onFavoriteClick() {
						// If the item is already favorited, saveFavorite is called and the removal
						// toast shown; otherwise addFavorite adds it.
						if (FavoriteManager.isFavorited(getFavBean())) {
							FavoriteManager.saveFavorite(getFavBean(),
									new FavoriteManager.OnSucceedHandler() {
										@Override
										public void onSucceed() {
											showToast("取消收藏成功");
										}
									});
						} else {
							FavoriteManager.addFavorite(getFavBean(),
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
						// A new bean is built on each call from the question id, its text, an
						// "ask" app-scheme URL and the type "app_ask".
						return new FavBean(lifeItem.getId(), lifeItem.getText(), URLs
								.buildAppSchemeUrl("ask", lifeItem.getId()), "app_ask");
					}
				})
				.setShareBean(
						lifeItem.getShare().setWechatParams(lifeItem.getId() + "", "life"))
				.createSheet().show();

	}

	@Override
	protected ListEntityInterface<LifeCommentItem> parseList(String responseString)
			throws HttpResponseResultException {
		// The parsed list is returned to the base class as the page's replies. Its info block also
		// updates lifeItem and the adapter's accepted reply id, and its related news is kept for
		// onListShown.
		LifeCommentList commentList = new LifeCommentList();
		commentList = Parser.parseEntity(commentList, responseString);
		if (commentList.getInfo() != null) {
			lifeItem = commentList.getInfo();
			if (lifeItem != null) {
				((LifeDetailAdapter) adapter).setAcceptedReplyId(lifeItem.getBestReplyId());

			}
		}
		if (commentList.getRelatedNews() != null) {
			relatedNews = commentList.getRelatedNews();
		}
		return commentList;

	}

	@Override
	protected LsBaseRecyclerViewAdapter<LifeCommentItem> createAdapter() {
		final LifeDetailAdapter adapter = new LifeDetailAdapter(
				refreshRecyclerView.getRecyclerView(), new ArrayList<LifeCommentItem>());
		adapter.setLikeListener(this);
		return adapter;
	}

	@Override
	protected void loadPage(int pageIndex) {
		// This flag is cleared in finishRefresh. While it is set, taps on the load-more footer
		// are ignored.
		loading = true;
		// The page index goes in the query, and lifeId fills the %s in the path.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", pageIndex);
		requestGet("ask/detail/%s", params,
				false, new HttpCallBack() {
					@Override
					public void onSuccess(String data) {
						// A successful body is handed to parseJsonAsync, and a failure to
						// onLoadFailed.
						parseJsonAsync(data);
						super.onSuccess(data);
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						onLoadFailed();
						super.onFailure(errorNo, strMsg);
					}
				}, lifeId + "");
	}

	@Override
	protected void finishRefresh() {
		// Resets the footer label that widgetClick changed to the loading text, or hides the
		// button when no pages remain.
		if (hasMorePages()) {
			loadMoreView.setText("加载更多");
			loadMoreView.setVisibility(View.VISIBLE);
		} else {
			loadMoreView.setVisibility(View.GONE);
		}
		// Pull-to-refresh is limited to the top. Further pages load only through the footer
		// button, because isLoadMoreEnabled() returns false.
		refreshRecyclerView.setMode(RecyclerMode.TOP);
		loading = false;
		super.finishRefresh();
	}

	@Override
	protected boolean isLoadMoreEnabled() {
		return false;
	}

	@Override
	protected void onItemClicked(View anchor, final Entity entity, final int position) {
		final LifeCommentItem item = (LifeCommentItem) entity;
		boolean showAccept = true;
		// Any best reply id above 0 means an answer was already accepted, so the accept option is
		// hidden.
		if (lifeItem.getBestReplyId() > 0) {
			//判断ask是否已经有commentaccepted
			showAccept = false;
		}
		// A logged-in viewer may accept when their user id or this device matches the asker. A
		// guest may accept only on the asker's device. For example, user 5 viewing user 7's
		// question on the asker's own device still sees the option.
		if (UserManager.isLoggedIn()) {
			//判断用户有没有权限(提问题本人和同一设备)
			if (!(lifeItem.getUserId() == UserManager.getUserId() || lifeItem.getDeviceId()
					.equalsIgnoreCase(AppContext.deviceId))) {
				showAccept = false;
			}

		} else {
			//判断是否同一设备
			if (!(lifeItem.getDeviceId().equalsIgnoreCase(AppContext.deviceId))) {
				showAccept = false;
			}
		}
		final PopupWindowUtil popupWindow = new PopupWindowUtil(anchor);
		popupWindow.setOutsideTouchable(true);
		View view = LayoutInflater.from(activity).inflate(
				R.layout.view_action_pop, null);
		NewCommentPopBtn pop1 = (NewCommentPopBtn) view.findViewById(R.id.pop1);
		// Reply ids found in the app-wide liked set show the liked label with no click action;
		// otherwise the button likes the reply and animates.
		if (AppContext.getInstance().getCollectedIds().contains(item.getId())) {
			pop1.setText("已赞");
		} else {
			pop1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					likeReply(item);
					// A "+1" label inside the tapped row moves up 50 pixels and fades out over 800
					// ms. It is then moved back down 50 pixels, and the row is rebound so the
					// raised like count shows.
					final TextView aniTv = (TextView) anchor
							.findViewById(R.id.tv_animation);
					aniTv.setText("+1");
					AnimatorSet set = new AnimatorSet();
					// 改变Y轴,先向上 再向下
					ObjectAnimator y = ObjectAnimator
							.ofFloat(
									aniTv,
									"translationY",
									aniTv.getTranslationY(),
									aniTv.getTranslationY()
											- 50.0f);
					// 透明度由不透明变为透明
					ObjectAnimator alpha = ObjectAnimator.ofFloat(aniTv,
							"alpha", 1f, 0f);
					set.playTogether(y, alpha);
					// 动画的执行时间800毫秒
					set.setDuration(800);
					set.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator arg0) {

						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							ObjectAnimator y = ObjectAnimator
									.ofFloat(
											aniTv,
											"translationY",
											aniTv.getTranslationY(),
											aniTv.getTranslationY()
													+ 50.0f);
							y.start();
							adapter.notifyItemChanged(position);
						}

						@Override
						public void onAnimationCancel(Animator arg0) {

						}

						@Override
						public void onAnimationRepeat(Animator arg0) {

						}
					});
					// 开始执行动画。
					set.start();
					popupWindow.dismiss();
				}
			});
		}

		// The accept button appears only when the checks above left showAccept true.
		if (showAccept) {
			NewCommentPopBtn pop2 = (NewCommentPopBtn) view.findViewById(R.id.pop2);
			pop2.setText("采纳");
			pop2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					acceptReply(item);
				}
			});

		} else {
			view.findViewById(R.id.pop2).setVisibility(View.GONE);
		}
		// Reporting goes through a login check first; after login a sheet lists four reasons, and
		// the chosen which value is sent to reportReply as the report id.
		view.findViewById(R.id.pop3).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoginUtils.checkLogin(activity,
								new JumpLoginResultListener() {
									@Override
									public void onLoginSuccess() {
										String[] items = new String[]{"低俗色情", "垃圾广告", "诈骗谣言", "侵权（冒名、诽谤、抄袭）"};
										final ActionSheetDialog sheetDialog = new ActionSheetDialog(activity).builder();
										sheetDialog.setCancelable(true).setCanceledOnTouchOutside(true);
										for (String reason : items
												) {
											sheetDialog
													.addSheetItem(reason, ActionSheetDialog.SheetItemColor.Blue,
															new ActionSheetDialog.OnSheetItemClickListener() {
																@Override
																public void onClick(int which) {
																	reportReply(item.getId(), which);
																}
															});
										}
										sheetDialog.show();

									}
								});
						popupWindow.dismiss();
					}
				});
		// Delete is offered only to a logged-in viewer who wrote the reply.
		if (UserManager.getUserId() == item.getUserId() && UserManager.isLoggedIn()) {
			view.findViewById(R.id.pop4).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showLoadingDialog();
							// Fills the path with "ask" and the reply id. Code 0 removes the reply
							// locally, calls saveCachePage with its id, redraws the list and
							// updates the tip. Any other code shows the server's msg, and JSON
							// errors are only logged.
							requestUpload("%s/comment/%s",
									null, true,
									new HttpCallBack() {

										@Override
										public void onSuccess(String result) {

											super.onSuccess(result);
											try {
												JSONObject data = new JSONObject(
														result);
												if (data.has("code")
														&& data.getInt("code") == 0) {
													// 成功
													adapter.getItems().remove(
															item);
													saveCachePage(item.getId());
													adapter.notifyDataSetChanged();
                                                    updateAnswerTip(false);
												} else {
													showToast(data.optString("msg"));
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										/**
										 * 访问网络异常时
										 */
										@Override
										public void onFailure(int errorNo, String strMsg) {

											super.onFailure(errorNo, strMsg);
											showToast(strMsg);
										}

										@Override
										public void onFinish() {
											dismissWaitDialog();
											super.onFinish();
										}

									}, "ask", item.getId()
											+ "");
							popupWindow.dismiss();
						}
					});
		} else {
			view.findViewById(R.id.pop4).setVisibility(View.GONE);
		}

		popupWindow.setContentView(view);
		popupWindow.showAtLocationBelowCenter();

	}

	/**
	 * Posts the question id and reply id. On code 0 the best reply is stored in lifeItem and the
	 * adapter, and the whole list is redrawn. Other codes and parse errors are sent to onFailure,
	 * which shows a toast. The loading dialog opened in onPreStart is closed in onFinish.
	 */
	private void acceptReply(final LifeCommentItem item) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", lifeId);
		params.put("rid", item.getId());
		requestPost("ask/setbestreply", params, true,
				new HttpCallBack() {

					@Override
					public void onPreStart() {
						showLoadingDialog();
						super.onPreStart();
					}

					@Override
					public void onSuccess(String result) {
						try {
							CommonHttpPostResponse resp = Parser.parseResponse(result);
							if (resp.getCode() == 0) {
								lifeItem.setBestReplyId(item.getId());
								((LifeDetailAdapter) adapter).setAcceptedReplyId(lifeItem.getBestReplyId());
								adapter.notifyDataSetChanged();
								showToast("提交成功");
							} else {
								onFailure(resp.getCode(), resp.getData().toString());

							}
						} catch (JSONException e) {

							onFailure(-1, "提交失败，请稍后重试");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						showToast(strMsg);
						super.onFailure(errorNo, strMsg);
					}

					@Override
					public void onFinish() {
						dismissWaitDialog();
						super.onFinish();
					}

				});

	}

	@Override
	protected void widgetClick(View v) {
		// Taps are checked in order: reply bar, load-more, share icon, then asker name or avatar.
		// The base handler is called in every case.
		int id = v.getId();
		if (id == mLlComment.getId()) {
			openCommentEditor();
		} else if (id == loadMoreView.getId()) {
			// A tap made while a page request is pending does nothing; otherwise the label changes
			// to the loading text until finishRefresh resets it.
			if (loading) {
				return;
			} else {
				if (hasMorePages()) {
					loadMoreView.setText("加载中...");
					loadNextPage();
				}
			}

		} else if (v.getId() == getTitleBuilder().getRightIconId()) {
			showShareDialog();
		} else if ((v.getId() == nameText.getId() || v.getId() == avatarView.getId())
				&& !lifeItem.isHidden()) {
			Intent intent = new Intent(activity,
					UserHomePageActivity.class);
			intent.putExtra(
					"bundle_key_user_id",
					lifeItem.getUserId());
			intent.putExtra(
					"bundle_key_user_name",
					lifeItem.getNickname());
			intent.putExtra(
					"bundle_key_avatar",
					lifeItem.getAvatar());
			intent.putExtra(
					"bundle_key_anonymous",
					lifeItem.isHidden());
			intent.putExtra(
					"bundle_key_device_id",
					lifeItem.getDeviceId());
			activity.startActivity(intent);
		}
		super.widgetClick(v);
	}

	/**
	 * Opens the no-image comment editor for a reply to this question, with result code 9009.
	 */
	private void openCommentEditor() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bundle_key_id", lifeId);
		params.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_LIFE_REPLY);
		LsSimpleBackActivity.startFragmentForResult(this,
				params, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE,
				9009);

	}

	@Override
	public void onLikeClick(int position, LifeCommentItem commentItem) {
		// The adapter's like button uses the same once-only path as the popup's like option.
		likeReply(commentItem);
	}

	@Override
	public void onItemClick(LifeCommentItem commentItem) {
		//进入用户主页
		if (!commentItem.isAnonymous()) {
			Intent intent = new Intent(activity,
					UserHomePageActivity.class);
			intent.putExtra(
					"bundle_key_user_id",
					commentItem.getUserId());
			intent.putExtra(
					"bundle_key_user_name",
					commentItem.getNickname());
			intent.putExtra(
					"bundle_key_avatar",
					commentItem.getAvatar());
			intent.putExtra(
					"bundle_key_anonymous",
					commentItem.isAnonymous());
			intent.putExtra(
					"bundle_key_device_id",
					commentItem.getDeviceId());
			activity.startActivity(intent);
		}
	}

	/**
	 * The reply id is added to the shared liked set and the count raised before the request is
	 * sent, so the UI changes at once and later calls for the same id do nothing. The callbacks
	 * only delegate to the base class, so the local count stays raised whatever the server
	 * returns.
	 */
	private void likeReply(final LifeCommentItem item) {
		if (!AppContext.getInstance().getCollectedIds()
				.contains(item.getId())) {
			AppContext.getInstance().getCollectedIds()
					.add(item.getId());
			item.setDingAmount(item.getDingAmount() + 1);
			requestPost("ask/%s/reply/%s/ding", null, UserManager.isLoggedIn(),
					new HttpCallBack() {
						@Override
						public void onSuccess(String data) {
							super.onSuccess(data);
						}

						@Override
						public void onFailure(int errorNo, String strMsg) {
							super.onFailure(errorNo, strMsg);
						}
					}, lifeId + "", item.getId() + "");
		}
	}

	/**
	 * Sends the reason as "reportid". Code 0 shows a success toast. Code 8888 opens the bind-phone
	 * page and returns before super.onSuccess. Any other code shows the response data, and a parse
	 * error shows a retry toast.
	 */
	private void reportReply(final int _id, final int replyType) {
		Map<String, Object> params = new HashMap<>();
		params.put("reportid", replyType);
		requestPost("ask/%s/reply/%s/report", params, UserManager.isLoggedIn(), new HttpCallBack() {
			@Override
			public void onSuccess(String data) {
				try {
					CommonHttpPostResponse resp = Parser.parseResponse(data);
					if (resp.getCode() == 0) {
						showToast("举报成功");
					} else {
						// 需要先绑定手机
						if (resp.getCode() == 8888) {
							LsSimpleBackActivity.startActivityForResult(activity,
									null, SimpleBackPage.BIND_PHONE,
									UserCenterFragment.loginResultCode);
							return;
						} else {
							showToast(resp.getData().toString());
						}
					}
				} catch (JSONException e) {
					showToast("举报失败，请稍候重试");
					e.printStackTrace();
				}
				super.onSuccess(data);

			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		}, lifeId + "", _id + "", "r");

	}
}
