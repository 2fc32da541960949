/*
 * Abstract list fragment that loads a news item's comments page by page into a CommentAdapter and
 * offers a per-comment action popup with reply, like, dislike, report and delete. The news id
 * comes from the activity intent and keys the list request, the local cache and the reply screens.
 * Row clicks, adapter popup clicks and floor child clicks all go to showCommentPopup. That method
 * stores the target in selectedComment or selectedSubComment, and the popup's button handlers read
 * those fields later. Like and dislike marks live in app-wide id sets, so a comment is voted on
 * only while its id is absent from them. Subclasses add query parameters through addRequestParams.
 */
package cn.dordator.news.feature.news;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.Comment;
import cn.dordator.news.bean.news.CommentList;
import cn.dordator.news.bean.news.SubComment;
import cn.dordator.news.datamanage.LsLocalCommentCacheManager;
import cn.dordator.news.datamanage.NewsCommentsManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.news.support.CommentAdapter;
import cn.dordator.news.feature.news.view.FloorView;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import cn.dordator.news.ui.base.LsBaseListRecyclerWithCacheViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.NewCommentPopBtn;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;

public abstract class CommentFragment extends LsBaseListRecyclerWithCacheViewFragment<Comment> implements CommentAdapter.OnShowPopClickListener, CommentAdapter.OnUserHomePageClickListener, FloorView.OnFloorChildClickListener {
    /**
     * This is 0 when the intent lacks the extra, and requests then go to news 0.
     */
    protected int newsId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_comment_info;
    }

    LinearLayout pubCommentLayout;

    /**
     * Subclasses put extra filters into the map they are given. loadPage ignores the returned
     * value and relies only on the changes made to the map.
     */
    abstract Map<String, Object> addRequestParams(Map<String, Object> params);

    @Override
    protected void initArguments() {
        super.initArguments();
        newsId = getActivityIntent().getIntExtra("bundle_key_id", 0);
    }

    @Override
    protected void initWidget(View view) {
        // widgetClick compares clicked ids against this layout, so the field must be set before
        // any click arrives.
        pubCommentLayout = (LinearLayout) bindView(R.id.ll_pub_comment, true);
        super.initWidget(view);
    }

    @Override
    public void onChildClick(View clickSource, View parent, SubComment entity, int position) {
        // For replies the floor's child view is passed on and is the view whose label gets
        // animated.
        showCommentPopup(clickSource, parent, entity, position);
    }

    @Override
    protected void onItemClicked(View view, Entity entity, int position) {
        showCommentPopup(view, null, (Comment) entity, position);
    }

    @Override
    public void onPopClick(View view, Entity entity, int position) {
        showCommentPopup(view, null, (Comment) entity, position);
    }


    // 显示评论操作弹窗：回复、赞、踩、举报、删除
    private void showCommentPopup(final View anchorView, final View childView, final Entity entity, final int position) {
        // Both targets are cleared first, so a sub-comment from an earlier popup is not touched
        // when a top-level comment is opened.
        selectedComment = null;
        selectedSubComment = null;
        if (entity instanceof Comment)
            selectedComment = (Comment) entity;
        else if (entity instanceof SubComment) {
            selectedSubComment = (SubComment) entity;
            // The actions all take a Comment, so a reply is wrapped in a temporary Comment built
            // from its id, user id and like count.
            selectedComment = new Comment(selectedSubComment.getId(), selectedSubComment.getUid(), selectedSubComment.getDingAmount());
        }

        final PopupWindowUtil popup = new PopupWindowUtil(anchorView);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.view_action_pop_comment, null);
        contentView.findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        contentView.findViewById(R.id.pop1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyToComment(selectedComment.getId());
                popup.dismiss();
            }
        });
        NewCommentPopBtn pop2Button = (NewCommentPopBtn) contentView.findViewById(R.id.pop2);
        // An already-liked comment only gets its label changed and no click handler, so tapping it
        // does nothing.
        if (AppContext.getInstance().getIgnoredIds().contains(selectedComment.getId())) {
            pop2Button.setText("已赞");
        } else {
            pop2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // likeComment raises the count on selectedComment before calling onLike. For a
                    // reply that is the temporary copy, so onLike also raises the real
                    // SubComment's count.
                    likeComment(selectedComment, new CommentAdapter.LikeListener() {
                        @Override
                        public void onLike() {
                            // Must get view again after like.
                            View view = childView != null ? childView : anchorView;
                            // The label is looked up in the floor child view for replies and in
                            // the anchor row for top-level comments.
                            final TextView tvAnimation = (TextView) view.findViewById(R.id.tv_animation);
                            tvAnimation.setText("+1");
                            if (selectedSubComment != null) {
                                selectedSubComment.setDingAmount(selectedSubComment.getDingAmount() + 1);
                            }
                            AnimatorSet set = new AnimatorSet();
                            // The "+1" label rises 50 px while fading from opaque to transparent
                            // over 800 ms.
                            set.playTogether(
                                    ObjectAnimator.ofFloat(tvAnimation, "translationY", tvAnimation.getTranslationY(), tvAnimation.getTranslationY() - 50),
                                    ObjectAnimator.ofFloat(tvAnimation, "alpha", 1f, 0f));
                            set.setDuration(800L);
                            set.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The label is slid back down 50 px while still transparent,
                                    // so it starts from its original place next time. The row is
                                    // then rebound so the new like count shows.
                                    ObjectAnimator.ofFloat(tvAnimation, "translationY", tvAnimation.getTranslationY(), tvAnimation.getTranslationY() + 50).start();
                                    adapter.notifyItemChanged(position);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            set.start();
                        }
                    });
                    popup.dismiss();
                }
            });
        }
        NewCommentPopBtn pop3Button = (NewCommentPopBtn) contentView.findViewById(R.id.pop3);
        // This mirrors the like button, using the blocked-id set and the "已踩" label.
        if (AppContext.getInstance().getBlockedIds().contains(selectedComment.getId())) {
            pop3Button.setText("已踩");
        } else {
            pop3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dislikeComment(selectedComment, new CommentAdapter.DisLikeListener() {
                        @Override
                        public void onDisLike() {
                            // Must get view again after like.
                            View view = childView != null ? childView : anchorView;
                            final TextView tvAnimation = (TextView) view.findViewById(R.id.tv_animation);
                            tvAnimation.setText("-1");
                            AnimatorSet set = new AnimatorSet();
                            // The "-1" label drops 50 px and fades. The row is not rebound because
                            // no count changes.
                            set.playTogether(
                                    ObjectAnimator.ofFloat(tvAnimation, "translationY", tvAnimation.getTranslationY(), tvAnimation.getTranslationY() + 50),
                                    ObjectAnimator.ofFloat(tvAnimation, "alpha", 1f, 0f));
                            set.setDuration(800L);
                            set.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ObjectAnimator.ofFloat(tvAnimation, "translationY", tvAnimation.getTranslationY(), tvAnimation.getTranslationY() - 50).start();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            set.start();
                        }
                    });
                    popup.dismiss();
                }
            });
        }
        contentView.findViewById(R.id.pop4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reporting requires login. The reason sheet is built only in the success
                // callback.
                LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                    @Override
                    public void onLoginSuccess() {
                        ActionSheetDialog dialog = new ActionSheetDialog(activity)
                                .builder();
                        dialog.setCancelable(true).setCanceledOnTouchOutside(true);
                        String[] reports = {"低俗色情", "垃圾广告", "诈骗谣言", "侵权（冒名、诽谤、抄袭）"};
                        for (String report : reports) {
                            // The dialog's which value for the picked item is sent to
                            // reportComment as the report id.
                            dialog.addSheetItem(report, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    reportComment(selectedComment.getId(), which);
                                }
                            });
                        }
                        dialog.show();
                    }
                });
                popup.dismiss();
            }
        });
        // Delete is wired only when the user is logged in and is the comment's author. Otherwise
        // the button is removed from the layout.
        if (UserManager.getUserId() == selectedComment.getUserId() && UserManager.isLoggedIn()) {
            contentView.findViewById(R.id.pop5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoadingDialog();
                    // The format arguments fill the path, so deleting comment 42 requests
                    // "news/comment/42".
                    requestUpload("%s/comment/%s", null, true, new HttpCallBack() {
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            try {
                                JSONObject jsonObject = new JSONObject(t);
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 0) {
                                    // On code 0 the deleted id is passed to saveCachePage before
                                    // reloadData refreshes the list. Any other code shows the
                                    // server's msg.
                                    saveCachePage(selectedComment.getId());
                                    reloadData();
                                } else {
                                    showToast(jsonObject.optString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            super.onFailure(errorNo, strMsg);
                            showToast(strMsg);
                        }

                        @Override
                        public void onFinish() {
                            // Closing the loading dialog here covers both success and failure.
                            dismissWaitDialog();
                            super.onFinish();
                        }
                    }, "news", "" + selectedComment.getId());
                    popup.dismiss();
                }
            });
        } else {
            contentView.findViewById(R.id.pop5).setVisibility(View.GONE);
        }
        // INVISIBLE hides this button but keeps its space in the popup layout.
        contentView.findViewById(R.id.pop6).setVisibility(View.INVISIBLE);

        popup.setContentView(contentView);
        // The popup is offset by 48 dp, converted to pixels for this screen's density.
        popup.showAtLocationOffsetY(DensityUtils.dip2px(activity, 48.0F));
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        // A tap on the publish area calls cancelParserTask, which opens the comment editor for
        // this news item.
        if (v.getId() == pubCommentLayout.getId()) {
            cancelParserTask();
        }
    }

    /**
     * These fields are set when a popup opens and read when its buttons are clicked, so handlers
     * act on the comment of the most recently opened popup.
     */
    private Comment selectedComment;
    private SubComment selectedSubComment;

    @Override
    protected ListEntityInterface<Comment> parseList(String bodyString) throws HttpResponseResultException {
        return Parser.parseEntity(new CommentList(), bodyString);
    }

    @Override
    protected LsBaseRecyclerViewAdapter<Comment> createAdapter() {
        // The fragment registers itself for the adapter's user-page, floor-child and popup
        // callbacks.
        CommentAdapter adapter = new CommentAdapter(this.refreshRecyclerView.getRecyclerView(), new ArrayList<Comment>());
        adapter.setUserHomePageClickListener(this);
        adapter.setFloorChildClickListener(this);
        adapter.setShowPopClickListener(this);
        return adapter;
    }

    @Override
    protected void loadPage(int page) {
        // When offline, the list is hidden, the network error is shown, the refresh is ended and
        // no request is sent.
        if (!Utils.isNetworkAvailable(activity)) {
            refreshRecyclerView.setVisibility(View.GONE);
            emptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            finishRefresh();
            resolveParamType(false);
            return;
        }
        refreshRecyclerView.setVisibility(View.VISIBLE);

        HashMap<String, Object> newsCommentParams = new HashMap<String, Object>();
        // For the hot tab, page 2 of news 7 becomes a GET of news/7/commentlist with page=2 and
        // type=hot.
        newsCommentParams.put("page", page);
        addRequestParams(newsCommentParams);
        requestGet("news/%s/commentlist", newsCommentParams, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                // A successful body is parsed asynchronously through parseList, and a failure
                // reports onLoadFailed to the base list.
                parseJsonAsync(t);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        }, "" + newsId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the base handling, result code 1001 from the comment screens reloads the list.
        super.onActivityResult(requestCode, resultCode, data);
        //刷新页面
        if (resultCode == 1001) {
            reloadData();
        }
    }

    private void cancelParserTask() {
        // Publishing uses the same page and request code 9009 as replies. Only the type differs
        // and no second id is sent.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bundle_key_id", newsId);
        params.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_COMMENT);
        LsSimpleBackActivity.startFragmentForResult(this, params, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    /**
     * 踩
     */
    private void dislikeComment(final Comment comment, final CommentAdapter.DisLikeListener listener) {
        // The id is recorded and the animation played before the POST is sent. The empty callback
        // ignores the response, so the local mark stays whatever the server answers.
        if (!AppContext.getInstance().getBlockedIds().contains(comment.getId())) {
            AppContext.getInstance().getBlockedIds().add(comment.getId());
            listener.onDisLike();

            // Event "c" is posted, so comment 42 on news 7 becomes news/7/comment/42/event/c.
            requestPost("news/%s/comment/%s/event/%s", null, UserManager.isLoggedIn(), new HttpCallBack() {
            }, "" + newsId, "" + comment.getId(), "c");

        }
    }

    /**
     * 赞
     */
    private void likeComment(final Comment comment, final CommentAdapter.LikeListener listener) {
        // This mirrors dislike with the ignored-id set and event "d". The count is also raised
        // before onLike, so the listener sees the new value.
        if (!AppContext.getInstance().getIgnoredIds().contains(comment.getId())) {
            AppContext.getInstance().getIgnoredIds().add(comment.getId());
            comment.setDingAmount(comment.getDingAmount() + 1);
            listener.onLike();

            requestPost("news/%s/comment/%s/event/%s", null, UserManager.isLoggedIn(), new HttpCallBack() {
            }, "" + newsId, "" + comment.getId(), "d");
        }
    }

    /**
     * 回复评论
     */
    private void replyToComment(int commentId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bundle_key_id", newsId);
        // The comment id travels as the second id so the editor can post a reply to it.
        params.put("bundle_key_second_id", commentId);
        params.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_REPLY_TO_COMMENT);
        LsSimpleBackActivity.startFragmentForResult(this, params, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    /**
     * 评论举报
     */
    private void reportComment(final int commentId, int reportId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reportid", reportId);
        // This posts event "r" with the chosen reportid in the body.
        requestPost("news/%s/comment/%s/event/%s", params, UserManager.isLoggedIn(), new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                try {
                    CommonHttpPostResponse response = Parser.parseResponse(t);
                    // Code 0 confirms the report. Code 8888 opens the phone-binding page with the
                    // login result code. Any other code shows the response data as a message.
                    if (response.getCode() == 0) {
                        showToast("举报成功");
                    } else if (response.getCode() == 8888) {
                        // 未绑定手机号
                        LsSimpleBackActivity.startActivityForResult(activity, null, SimpleBackPage.BIND_PHONE, UserCenterFragment.loginResultCode);
                        // Returning here skips super.onSuccess for the binding case.
                        return;
                    } else {
                        showToast(response.getData().toString());
                    }
                } catch (JSONException e) {
                    showToast("举报失败，请稍候重试");
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }
        }, "" + newsId, "" + commentId, "r");
    }

    @Override
    public int getCacheId() {
        // The cache is keyed by news id, so each news item's comments are cached separately.
        return newsId;
    }

    @Override
    protected LsLocalCommentCacheManager<Comment> createCacheManager() {
        LsLocalCommentCacheManager<Comment> manager = new NewsCommentsManager();
        return manager;
    }

    @Override
    public void onUserHomePageClick(Comment entity) {
        // Editor comments open no home page. Other comments pass their author's id, nickname,
        // avatar, anonymity flag and device id.
        if (!entity.isEditor()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", entity.getUserId());
            intent.putExtra("bundle_key_user_name", entity.getNickname());
            intent.putExtra("bundle_key_avatar", entity.getAvatar());
            intent.putExtra("bundle_key_anonymous", entity.isHideNickName());
            intent.putExtra("bundle_key_device_id", entity.getDeviceId());
            activity.startActivity(intent);
        }
    }
}
