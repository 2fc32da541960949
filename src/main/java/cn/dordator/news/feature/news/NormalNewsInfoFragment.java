/*
 * Shows one news article. initViews fetches the article by id, parseResponse keeps the parsed
 * NormalNews in the news field, and onDataLoaded then fills the header, loads the article page
 * into a web view and builds the trail, vote, ad, related-news, subscription and hot-comment
 * sections from that same object. The web view's page-load callback pushes night mode, font size
 * and image hiding into the page through JavaScript calls. Per-comment popups handle reply, like,
 * dislike, report and delete, and AppContext's id sets record likes and dislikes so each is sent
 * once. Horizontal swipes open comments or go back, and the share sheet offers favourites,
 * refresh, error reports and font size.
 */
package cn.dordator.news.feature.news;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.Log;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.NormalNews;
import cn.dordator.news.bean.news.NormalNews.Comments;
import cn.dordator.news.bean.news.NormalNews.Related;
import cn.dordator.news.bean.news.NormalNews.Trail;
import cn.dordator.news.bean.news.NormalNews.Vote_options;
import cn.dordator.news.bean.news.SmallMedal;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.BaiduAdManager;
import cn.dordator.news.datamanage.BaiduAdManager.OnAdFetchListener;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.FavoriteManager.OnSucceedHandler;
import cn.dordator.news.datamanage.NewsCommentsManager;
import cn.dordator.news.datamanage.OnSuccessHandler;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.datamanage.VoteManager;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.dingyue.AuthorDingyueInfoActivity;
import cn.dordator.news.feature.user.support.MyMedalListAdapter;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import cn.dordator.news.ui.base.LsBaseSimpleDispayFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.LsWebView;
import cn.dordator.news.widget.LsWebView.EventListener;
import cn.dordator.news.ui.imageshow.ImagePreviewActivity;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.utils.ActionSheetDialog.OnSheetItemClickListener;
import cn.dordator.news.utils.ActionSheetDialog.SheetItemColor;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkObj;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.ActionSheetShareDialog.OnFavoriteLinstener;
import cn.dordator.news.widget.ActionSheetShareDialog.OnFindErrorLinstener;
import cn.dordator.news.widget.ActionSheetShareDialog.OnFontSizeChangeLinstener;
import cn.dordator.news.widget.ActionSheetShareDialog.OnRefreshLinstener;
import cn.dordator.news.widget.NewCommentPopBtn;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * Fragment for one article, opened with the article id under bundle_key_id and, for favourites, a
 * link under LINK_URL. As the title listener it scrolls back to the top on title taps.
 */
public class NormalNewsInfoFragment extends LsBaseSimpleDispayFragment
        implements LsSimpleBackActivity.OnTitleClickListener {
    /**
     * Frame that holds either the image-ad views or the GDT banner; loadBaiduAd and the banner
     * listener switch its visibility.
     */
    @BindView(id = R.id.fl_ad)
    FrameLayout flAd;
    @BindView(id = R.id.content_scrollview)
    private ScrollView mSvContent;
    /**
     * Article id from the launching intent, 0 when absent. It is used in the fetch URL, the
     * comment pages, the favourite bean and the share parameters.
     */
    private int newsId;
    @BindView(id = R.id.wv_news_content)
    private LsWebView newsWb;
    /**
     * First subscription entry of the loaded article, set by showSubscription; updateSubButton
     * writes into it, so it must be non-null before that runs.
     */
    DingyueHao dingyueHao;
    /**
     * Raw screen coordinates of the last touch-down and touch-up, compared in onTouch to detect
     * swipes.
     */
    float touchDownX;
    float touchUpX;
    float touchDownY;
    float touchUpY;
    /**
     * Shows the comment count; onResultReceived and showComments read its text back as the count.
     */
    @BindView(id = R.id.tv_comment_count, click = true)
    TextView tvCommentCount;
    /**
     * Minimum horizontal travel for a swipe, a third of the screen width, set in initWidget.
     */
    private int swipeThreshold;
    /**
     * Thumbnail width and height passed to URLs.getThumbUrl for related-news images.
     */
    private float[] imageSize = { 100, 75 };
    /**
     * Views of the image ad, shown when the image ad succeeds and hidden again when a GDT banner
     * is received.
     */
    TextView adTextView;
    ImageView adImageView;
    /**
     * Comment entry box; updateCommentBox sets its visibility and showComments ignores taps while
     * it is hidden.
     */
    @BindView(id = R.id.ll_comment, click = true)
    ViewGroup llComment;
    /**
     * Message code that hides the error layout, posted 500 ms after each page load.
     */
    private static final int MSG_SET_ERROR_TYPE = 1001;
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment. Only MSG_SET_ERROR_TYPE has an effect.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SET_ERROR_TYPE) {
                errorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            }
            super.handleMessage(msg);
        }
    };

    @BindView(id = R.id.tv_edit, click = true)
    private TextView mTvComment;
    /**
     * Article parsed by parseResponse; every section builder and listener reads it, so they can
     * only run after a load has set it.
     */
    NormalNews news;
    /**
     * GDT banner, created lazily by loadGdtBanner and destroyed when the image ad succeeds or in
     * onDestroy.
     */
    BannerView bannerView;

    public NormalNewsInfoFragment() {
        touchDownX = 0;
        touchUpX = 0;
        touchDownY = 0;
        touchUpY = 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news_info;
    }

    /**
     * SINGLE_COLUMN asks the web view to fit the article's content to the width of the view.
     */
    @Override
    protected void initSubViews(View view) {
        super.initSubViews(view);
        newsWb.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    /**
     * Routes clicks: the comment count opens comments, the compose field opens the new-comment
     * page and the title bar's right icon opens the share sheet. The base handler runs afterwards
     * in every case.
     */
    @Override
    protected void widgetClick(View v) {
        if (v.getId() == tvCommentCount.getId()) {
            showComments();
        } else if (v.getId() == mTvComment.getId()) {
            openCommentPage();
        } else if (v.getId() == getTitleBuilder().getRightIconId()) {
            showShareDialog();
        }
        super.widgetClick(v);
    }

    /**
     * Reads the article id before initViews builds the request URL from it.
     */
    @Override
    protected void initData() {
        super.initData();
        newsId = getActivityIntent().getIntExtra("bundle_key_id", 0);
    }

    @Override
    protected Object parseResponse(String strRes)
            throws HttpResponseResultException {
        // The parsed news is also kept in a field, because onDataLoaded and every later handler
        // read this.news rather than their data argument. Its link is the body's page; the
        // favourite keeps the link the page was opened with.
        NormalNews news = Parser.parseEntity(new NormalNews(), strRes);
        this.news = news;
        return news;
    }

    /**
     * Adds resultCode to the number shown in tvCommentCount, so a returned 1 turns "12" into "13".
     * Integer.valueOf needs that text to be a plain integer, which onDataLoaded writes from
     * getCommentAmount.
     */
    @Override
    public void onResultReceived(int resultCode) {
        int count = Integer.valueOf(tvCommentCount.getText().toString());
        tvCommentCount.setText("" + (count + resultCode));
    }

    /**
     * Opens the no-image comment editor for this article with request code 9009; openReplyPage
     * uses the same code with the reply type and a comment id.
     */
    private void openCommentPage() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("bundle_key_id", newsId);
        data.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_COMMENT);
        LsSimpleBackActivity.startFragmentForResult(this, data,
                SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    /**
     * Builds every section from this.news in order. The share icon, hidden in initWidget, is shown
     * only here because showShareDialog reads news fields. Touches on the scroll view go to
     * onTouch for swipe detection.
     */
    @Override
    protected void onDataLoaded(Object data) {
        bindView(R.id.content_scrollview).setOnTouchListener(this);
        showNewsInfo();
        loadNewsContent();
        tvCommentCount.setText("" + news.getCommentAmount());
        showTrail();
        showVotes(news.getVotes());
        loadBaiduAd();
        loadRelatedNews();
        showSubscription();
        loadHotComments();
        updateCommentBox();
        // 标题栏列表按钮
        getTitleBuilder().getRightIconView().setVisibility(View.VISIBLE);

    }

    /**
     * Sets the comment box from commentOpen and login state: 0 hides it, 1 shows it only to
     * logged-out users, 2 shows it only to logged-in users, and any other value shows it.
     */
    private void updateCommentBox() {
        if (news.getCommentOpen() == 0) {
            llComment.setVisibility(View.GONE);
        } else if (news.getCommentOpen() == 1) {
            if (UserManager.isLoggedIn()) {
                llComment.setVisibility(View.GONE);
            } else {
                llComment.setVisibility(View.VISIBLE);
            }
        } else if (news.getCommentOpen() == 2) {
            if (UserManager.isLoggedIn()) {
                llComment.setVisibility(View.VISIBLE);
            } else {
                llComment.setVisibility(View.GONE);
            }
        } else {
            llComment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the hot-comment list from news.getComments(), clearing earlier rows so a reload
     * does not duplicate them, and hides the whole box when the list is null or empty. Each row
     * gets medals, emoji text, like state, author, time and avatar, and its like area opens an
     * action popup.
     */
    private void loadHotComments() {
        LinearLayout commentContainer = (LinearLayout) bindView(R.id.ll_hot_comments);
        commentContainer.removeAllViews();
        List<Comments> listComments = news.getComments();
        if (listComments == null || listComments.size() <= 0) {
            bindView(R.id.ll_hot_comments_box).setVisibility(View.GONE);
            return;
        }
        bindView(R.id.ll_hot_comments_box).setVisibility(View.VISIBLE);
        for (final NormalNews.Comments comment : listComments) {
            // Rows are inflated without a parent, so the layout's root params are dropped and
            // addView gives them the container's defaults.
            View view = inflater.inflate(R.layout.v_news_comment, null, false);

            LinearLayout llMedalContainer = (LinearLayout) view
                    .findViewById(R.id.ll_badges);
            llMedalContainer.removeAllViews();
            // Medal icons are 15 dp squares with raw 3-pixel left and bottom margins; medal ids
            // without an entry in selectedMedalIcons get no icon.
            for (SmallMedal medal : comment.getMedals()) {
                ImageView iv = new ImageView(AppContext.getInstance());
                // an unknown medal is skipped
                if (MyMedalListAdapter.selectedMedalIcons.indexOfKey(medal
                        .getId()) < 0) {
                    continue;
                }
                iv.setBackgroundResource(MyMedalListAdapter.selectedMedalIcons
                        .get(medal.getId()));
                int width = DensityUtils.dip2px(AppContext.getInstance(), 15);
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                        width, width);
                lp.setMargins(3, 0, 0, 3);
                iv.setLayoutParams(lp);
                llMedalContainer.addView(iv);
            }
            // Emoji codes in the comment text become image spans before display.
            Spannable span = InputHelper.displayEmoji(AppContext.getInstance()
                    .getResources(), comment.getText());
            final TextView tv = (TextView) view.findViewById(R.id.tv_content);
            tv.setText(span);
            // 将content调整为5
            tv.setOnClickListener(new OnClickListener() {
                boolean expanded = false;

                @Override
                public void onClick(View v) {
                    if (tv.getHeight() / tv.getLineHeight() > 5) {
                        tv.setMaxLines(5);
                    } else {
                        tv.setMaxLines(100);
                    }
                }
            });
            // After the first layout the line count is estimated as height divided by line height;
            // above five lines the text is capped at five and tagged false, otherwise tagged true.
            // The listener removes itself, so this runs once. With a 40-pixel line height, a
            // 280-pixel text counts 7 lines and is capped.
            tv.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (tv.getHeight() / tv.getLineHeight() > 5) {
                        tv.setMaxLines(5);
                        tv.setTag(false);
                    } else {
                        tv.setTag(true);
                    }
                    tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            // This listener replaces the one set above. A short comment (tag true) opens the
            // comment list. A long one toggles: while capped its height gives exactly 5 lines, so
            // a tap expands it to 100 lines, and once taller than 5 lines a tap caps it again.
            tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((boolean) tv.getTag()) {
                        showComments();
                    } else {
                        if (tv.getHeight() / tv.getLineHeight() > 5) {
                            tv.setMaxLines(5);
                        } else {
                            tv.setMaxLines(100);
                        }
                    }
                }
            });
            // A zero like count shows the word 赞 instead of a number.
            if (comment.getDing() != 0) {
                ((TextView) view.findViewById(R.id.tv_like_count))
                        .setText("" + comment.getDing());
            } else {
                ((TextView) view.findViewById(R.id.tv_like_count))
                        .setText("赞");
            }
            // Ids in AppContext's ignored set are comments this user has liked; they get the
            // enabled like icon and color_1, others color_8. likeComment adds ids to the same set.
            if (AppContext.getInstance().getIgnoredIds()
                    .contains(comment.getId())) {
                view.findViewById(R.id.iv_like).setEnabled(true);
                ((TextView) view.findViewById(R.id.tv_like_count))
                        .setTextColor(getResources().getColor(R.color.color_1));
            } else {
                view.findViewById(R.id.iv_like).setEnabled(false);
                ((TextView) view.findViewById(R.id.tv_like_count))
                        .setTextColor(getResources().getColor(R.color.color_8));
            }
            // The like area opens a popup, offset 48 dp, with reply, like, dislike, report and
            // delete entries; the close button or a tap on the popup's background dismisses it.
            view.findViewById(R.id.rl_like_box).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final PopupWindowUtil util = new PopupWindowUtil(v);
                            util.setOutsideTouchable(true);
                            View menu = LayoutInflater.from(activity).inflate(
                                    R.layout.view_action_pop_comment, null);
                            menu.findViewById(R.id.pop_close).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    util.dismiss();
                                }
                            });
                            menu.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    util.dismiss();
                                }
                            });
                            menu.findViewById(R.id.pop1).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    openReplyPage(comment.getId());
                                    util.dismiss();
                                }
                            });
                            // An already liked comment shows 已赞 and gets no click action;
                            // likeComment also checks the set before sending.
                            NewCommentPopBtn pop2 = (NewCommentPopBtn) menu.findViewById(R.id.pop2);
                            if (AppContext.getInstance().getIgnoredIds()
                                    .contains(comment.getId())) {
                                pop2.setText("已赞");
                            } else {
                                pop2.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        likeComment(view.findViewById(R.id.rl_like_box), comment);
                                        util.dismiss();
                                    }
                                });
                            }
                            // Same rule for dislikes, using AppContext's blocked set and the label
                            // 已踩.
                            NewCommentPopBtn pop3 = (NewCommentPopBtn) menu.findViewById(R.id.pop3);
                            if (AppContext.getInstance().getBlockedIds()
                                    .contains(comment.getId())) {
                                pop3.setText("已踩");
                            } else {
                                pop3.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dislikeComment(view.findViewById(R.id.rl_like_box), comment);
                                        util.dismiss();
                                    }
                                });
                            }
                            // Reporting needs login; once logged in, a sheet lists four reasons
                            // and the chosen item's which value is sent as the report type. The
                            // popup is dismissed at once, not after login.
                            menu.findViewById(R.id.pop4).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                                        @Override
                                        public void onLoginSuccess() {
                                            ActionSheetDialog dialog = new ActionSheetDialog(activity).builder();
                                            dialog.setCancelable(true).setCanceledOnTouchOutside(true);
                                            final String[] text = new String[]{"低俗色情", "垃圾广告", "诈骗谣言",
                                                    "侵权（冒名、诽谤、抄袭）"};
                                            for (int i = 0; i < text.length; i++) {
                                                dialog.addSheetItem(
                                                        text[i],
                                                        SheetItemColor.Blue,
                                                        new OnSheetItemClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    int which) {
                                                                reportComment(
                                                                        comment.getId(),
                                                                        which);
                                                            }
                                                        });
                                            }
                                            dialog.show();
                                        }
                                    });
                                    util.dismiss();
                                }
                            });
                            // Delete is offered only when the logged-in user wrote the comment;
                            // otherwise the entry is hidden.
                            if (UserManager.getUserId() == comment.getUid() && UserManager.isLoggedIn()) {
                                menu.findViewById(R.id.pop5).setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        showLoadingDialog();
                                        // Sends the delete with "news" and the comment id filling
                                        // the URL, under a loading dialog that onFinish closes.
                                        // Code 0 hides the row and removes the comment from
                                        // NewsCommentsManager's store for this article; any other
                                        // code shows the server's msg, and unparseable JSON is
                                        // only logged.
                                        requestUpload("%s/comment/%s", null, true, new HttpCallBack() {
                                            @Override
                                            public void onSuccess(String t) {
                                                super.onSuccess(t);
                                                try {
                                                    JSONObject res = new JSONObject(t);
                                                    if (res.has("code") && res.getInt("code") == 0) {
                                                        // 删除评论
                                                        view.setVisibility(View.GONE);
                                                        NewsCommentsManager manager = new NewsCommentsManager();
                                                        manager.removeComment(news.getId(), comment.getId());
                                                    } else {
                                                        showToast(res.optString("msg"));
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(int errNo, String strMsg) {
                                                super.onFailure(errNo, strMsg);
                                                showToast(strMsg);
                                            }

                                            @Override
                                            public void onFinish() {
                                                dismissWaitDialog();
                                                super.onFinish();
                                            }
                                        }, "news", comment.getId() + "");
                                        util.dismiss();
                                    }
                                });
                            } else {
                                menu.findViewById(R.id.pop5).setVisibility(View.GONE);
                            }
                            util.setContentView(menu);
                            util.showAtLocationOffsetY(DensityUtils.dip2px(activity, 48));
                        }
                    });
            ((TextView) view.findViewById(R.id.tv_nickname)).setText(comment
                    .getNickname());
            ((TextView) view.findViewById(R.id.tv_time)).setText(Utils
                    .formatDateTimeSlashAlt(comment.getTime() + ""));
            // Tapping the nickname or the avatar opens the author's home page.
            view.findViewById(R.id.tv_nickname).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            openUserHome(comment);
                        }
                    });
            ImageView avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            view.findViewById(R.id.iv_avatar).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            openUserHome(comment);
                        }
                    });
            ImageLoaderUtil.displayUrl(comment.getAvatar(), avatar);

            commentContainer.addView(view);
            // Tapping anywhere else on the row opens the full comment list.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showComments();
                }
            });
        }
    }

    /**
     * Comments flagged as editors' open nothing; for the rest the user's id, name, avatar,
     * anonymity flag and device id go to UserHomePageActivity.
     */
    private void openUserHome(NormalNews.Comments comment) {
        if (!comment.isEditorFlagged()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id",
                    comment.getUid());
            intent.putExtra("bundle_key_user_name",
                    comment.getNickname());
            intent.putExtra("bundle_key_avatar",
                    comment.getAvatar());
            intent.putExtra("bundle_key_anonymous",
                    comment.isHideNickName());
            intent.putExtra("bundle_key_device_id",
                    comment.getDeviceId());
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the comment editor in reply mode, passing the article id and the replied-to comment
     * id.
     */
    private void openReplyPage(final int commentId) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("bundle_key_id", news.getId());
        data.put("bundle_key_second_id", commentId);
        data.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_REPLY_TO_COMMENT);
        LsSimpleBackActivity.startFragmentForResult(this, data,
                SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    /**
     * Posts report event "r" for the comment with reportid set to the chosen reason. Code 0 shows
     * success, any other code shows the response data as text, and unparseable JSON shows a retry
     * message.
     */
    private void reportComment(final int commentid, final int reportType) {
        Map params = new HashMap();
        params.put("reportid", reportType);
        requestPost("news/%s/comment/%s/event/%s", params,
                UserManager.isLoggedIn(), new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        try {
                            CommonHttpPostResponse res = Parser.parseResponse(t);
                            if (res.getCode() == 0) {
                                NormalNewsInfoFragment.this.showToast("举报成功");
                            } else {
                                NormalNewsInfoFragment.this
                                        .showToast(res.getData().toString());
                            }
                        } catch (JSONException e) {
                            NormalNewsInfoFragment.this.showToast("举报失败，请稍候重试");
                            e.printStackTrace();
                        }
                        super.onSuccess(t);
                    }
                }, news.getId() + "", commentid + "", "r");
    }

    /**
     * Sends dislike event "c" once per comment: the id enters AppContext's blocked set first, so
     * later calls return early. The request's result is ignored, and a "-1" label drops 50 pixels
     * while fading over 800 ms. view is the like area, which must contain tv_animation.
     */
    private void dislikeComment(View view, Comments comment) {
        if (!AppContext.getInstance().getBlockedIds()
                .contains(comment.getId())) {
            AppContext.getInstance().getBlockedIds()
                    .add(comment.getId());
            requestPost("news/%s/comment/%s/event/%s", null,
                    UserManager.isLoggedIn(), new HttpCallBack() {
                    }, news.getId() + "", comment.getId() + "", "c");
            TextView tv = (TextView) view.findViewById(R.id.tv_animation);
            tv.setText("-1");
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(tv, "translationY", tv.getTranslationY(), tv
                    .getTranslationY() + 50), ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f));
            set.setDuration(800);
            set.start();
        }
    }

    /**
     * Marks a comment liked once: the id enters AppContext's ignored set, the count shows
     * getDing() plus one in color_1 (4 becomes "5"), and event "d" is posted with its result
     * ignored. A "+1" label then rises 50 pixels while fading over 800 ms. view must be the like
     * area holding iv_like, tv_like_count and tv_animation.
     */
    private void likeComment(View view, Comments comment) {
        if (!AppContext.getInstance().getIgnoredIds()
                .contains(comment.getId())) {
            view.findViewById(R.id.iv_like).setEnabled(true);
            AppContext.getInstance().getIgnoredIds()
                    .add(comment.getId());
            ((TextView) view.findViewById(R.id.tv_like_count))
                    .setText("" + (comment.getDing() + 1));
            ((TextView) view.findViewById(R.id.tv_like_count))
                    .setTextColor(getResources().getColor(R.color.color_1));
            requestPost("news/%s/comment/%s/event/%s", null,
                    UserManager.isLoggedIn(), new HttpCallBack() {
                    }, news.getId() + "", comment.getId() + "", "d");
            TextView tv = (TextView) view.findViewById(R.id.tv_animation);
            tv.setText("+1");
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(tv, "translationY", tv.getTranslationY(), tv
                    .getTranslationY() - 50), ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f));
            set.setDuration(800);
            set.start();
        }
    }

    /**
     * Shows the article's first subscription entry, or hides the box when there is none. Tapping
     * the box opens the author page or the subscription page with request code 1, and
     * onActivityResult then refreshes the button from DingyueManager.
     */
    private void showSubscription() {
        LinearLayout subBox = (LinearLayout) bindView(R.id.ll_sub);
        List<DingyueHao> sub = news.getSubscribes();
        if (sub != null && sub.size() > 0) {
            dingyueHao = sub.get(0);
            subBox.setVisibility(View.VISIBLE);
            subBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dingyueHao.isAuthor()) {
                        Intent intent = new Intent(activity, AuthorDingyueInfoActivity.class);
                        intent.putExtra("dingyue_id",
                                dingyueHao.getId());
                        intent.putExtra("is_sub",
                                dingyueHao.getSubscribeState());
                        NormalNewsInfoFragment.this.startActivityForResult(
                                intent, 1);
                    } else {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("dingyue_id",
                                dingyueHao.getId());
                        data.put("is_sub",
                                dingyueHao.getSubscribeState());
                        LsSimpleBackActivity.startFragmentForResult(NormalNewsInfoFragment.this, data,
                                SimpleBackPage.CATEGORY_DINGYUE_INFO, 1);
                    }
                }
            });
            setTextViewText(R.id.tv_sub_name, dingyueHao.getTitle());
            setTextViewText(R.id.tv_sub_title, dingyueHao.getDescription());
            updateSubButton(dingyueHao);
            setImageViewUrl(R.id.iv_sub_avatar, dingyueHao.getIcon());

            // The action button needs login; if the entry is not yet subscribed, it is stored as
            // DingyueManager's current entry and the button is redrawn from its own state.
            bindView(R.id.tv_dingyue_action).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LoginUtils.checkLogin(activity, new JumpLoginResultListener() {

                                @Override
                                public void onLoginSuccess() {
                                    if (!dingyueHao.isSubscribed()) {
                                        DingyueManager.setCurrentHao(dingyueHao);
                                        NormalNewsInfoFragment.this
                                                .updateSubButton(dingyueHao);
                                    }
                                }
                            });
                        }
                    });
        } else {
            subBox.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds related links from news.getRelated(), clearing earlier rows, and hides the box when
     * the list is null or empty. Each row opens its link through LinkUtils, and rows without a
     * picture hide the image. The container is returned in both cases.
     */
    private LinearLayout loadRelatedNews() {
        final LinearLayout layRelatedNews = (LinearLayout) bindView(R.id.ll_related_news);
        layRelatedNews.removeAllViews();
        List<Related> listRelated = news.getRelated();
        if (listRelated == null || listRelated.size() <= 0) {
            bindView(R.id.ll_related_news_box).setVisibility(View.GONE);
            return layRelatedNews;
        }
        bindView(R.id.ll_related_news_box).setVisibility(View.VISIBLE);
        for (final Related relatedNews : listRelated) {
            // Inflating with the parent but not attaching gives each row LinearLayout params
            // before addView.
            View view = inflater.inflate(R.layout.v_related_news, layRelatedNews, false);
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    LinkUtils.openLink(activity,
                            relatedNews.getLink());
                }
            });
            ((TextView) view.findViewById(R.id.tv_realted_news_text))
                    .setText(relatedNews.getTitle());
            ImageView iv = (ImageView) view
                    .findViewById(R.id.iv_related_news_image);
            if (!TextUtils.isEmpty(relatedNews.getPic())) {
                ImageLoaderUtil.displayImage(
                        URLs.getThumbUrl(relatedNews.getPic(), imageSize), iv);
            } else {
                iv.setVisibility(View.GONE);
            }
            layRelatedNews.addView(view);
        }
        return layRelatedNews;
    }

    /**
     * Fills the header. The source line shows the editor when property is 1 and the origin
     * otherwise; an expert article replaces both with the author name.
     */
    private void showNewsInfo() {
        setTextViewText(R.id.tv_news_title, news.getTitle());
        setTextViewText(R.id.tv_news_type, news.getCatalogName());
        setTextViewText(R.id.tv_news_time, Utils.formatDateTimeSlash(news.getTime() + ""));
        setTextViewText(R.id.tv_view_count, "阅读:" + news.getPv());
        if (news.getProperty() == 1) {
            setTextViewText(R.id.tv_source, "编辑:" + news.getEditor());
        } else {
            setTextViewText(R.id.tv_source, "来源:" + news.getNewsFrom());
        }
        if (news.isExpert()) {
            String source = "作者:" + news.getExpertName();
            setTextViewText(R.id.tv_source, source);
        }
        // 设置截断
        bindView(R.id.tv_source).getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            // Runs after the first layout, so tv_view_count has a measured width. The source text
            // is capped at DensityUtils.getScreenW minus DensityUtils.dip2px(activity, 50) minus that width. The
            // listener removes itself, so the cap is set once.
            @TargetApi(16)
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ((TextView) bindView(R.id.tv_source)).setMaxWidth(DensityUtils.getScreenW(activity) -
                        DensityUtils.dip2px(activity, 50) -
                        bindView(R.id.tv_view_count).getWidth());
                bindView(R.id.tv_source).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Loads the article page on first display and reloads it when a URL is already set, as after a
     * refresh through initViews. Page settings are applied only in the load callback because they
     * call JavaScript functions of the loaded page.
     */
    private void loadNewsContent() {
        if (newsWb != null) {
            if (TextUtils.isEmpty(newsWb.getUrl())) {
                newsWb.loadUrl(news.getLink());
            } else {
                newsWb.reload();
            }
            newsWb.setEventListener(new EventListener() {

                @Override
                public void onHandlePageLoad(WebView view, String url) {
                    applyNightMode();
                    applyFontSize(Utils.getFontSize(activity));
                    // Images are hidden only when the image setting is off and the device is not
                    // on Wi-Fi.
                    resolveParamType(!Utils.isImgEnabled(activity) && !SystemTool.isWiFi(activity));
                    // Half a second after each load the handler hides the error layout.
                    handler.sendEmptyMessageDelayed(MSG_SET_ERROR_TYPE, 500);
                }

                @Override
                public void onHandlePageStart(WebView view, String url) {
                }

                @Override
                public void onHandleError(WebView view, int errorCode, String description,
                        String failingUrl) {
                }

                // Gallery links open ImagePreviewActivity with the article's pictures and
                // captions, starting at the first picture, with the watermark flag set when
                // getWaterMark is 1; returning true marks the link handled. Links that do not
                // parse, and all other types, return false.
                @Override
                public boolean onHandleProcessContentUri(WebView view, String url) {
                    LinkObj obj = LinkUtils.parseLink(url);
                    if (obj != null) {
                        if (LinkUtils.LinkType.SHOW_GALLERY == obj.getLinkType()) {
                            Intent intent = new Intent(activity, ImagePreviewActivity.class);
                            intent.putExtra("bundle_key_images",
                                    (Serializable) news.getGalleryPics());
                            intent.putExtra("bundle_key_texts",
                                    (Serializable) news.getGalleryTexts());
                            intent.putExtra("bundle_key_index", 0);
                            intent.putExtra("bundle_key_water_mark",
                                    news.getWaterMark() == 1);
                            activity.startActivity(intent);
                            return true;
                        }
                    }
                    return false;
                }
            });
            newsWb.setOnTouchListener(this);
        }
    }

    /**
     * Shows only the first trail entry, whose tap opens its link; the box is hidden when there are
     * none.
     */
    private void showTrail() {
        LinearLayout laySub = (LinearLayout) bindView(R.id.ll_trail);
        List<Trail> trails = news.getTrails();
        if (trails != null && trails.size() > 0) {
            laySub.setVisibility(View.VISIBLE);
            laySub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkUtils.openLink(activity, news.getTrails().get(0).getLink());
                }
            });
            setTextViewText(R.id.tv_trail, news.getTrails().get(0).getText());
        } else {
            laySub.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the article's first vote, rebuilding the options on each call. Percentages are
     * rounded with Math.rint, so 2 of 5 shows 40%. Percent rows stay hidden until this device has
     * voted: either VoteManager's saved option matches one here or a submission succeeds. Bars are
     * colored by getVoteColor from the 1-based option index.
     */
    private void showVotes(final List<NormalNews.Vote> votes) {
        LinearLayout layVote = (LinearLayout) bindView(R.id.ll_vote);
        boolean hasVoted = false;
        final ArrayList<View> percentViews = new ArrayList<View>();
        if (votes != null && votes.size() > 0) {
            final NormalNews.Vote vote = votes.get(0);
            layVote.setVisibility(View.VISIBLE);
            setTextViewText(R.id.voted_count, vote.getVoteAmount() + "人参与");
            setTextViewText(R.id.tv_vote_title, vote.getVoteText());
            LinearLayout layOption = (LinearLayout) bindView(R.id.ll_vote_options);
            layOption.removeAllViews();
            int optionIndex = 0;
            for (final Vote_options option : vote.getOptions()) {
                final View optionView = inflater.inflate(R.layout.v_vote_option, layOption, false);
                optionIndex++;
                ((TextView) optionView.findViewById(R.id.tv_vote_index)).setText(""
                        + optionIndex);
                ((TextView) optionView.findViewById(R.id.tv_vote_text))
                        .setText(option.getOptionText());
                ((TextView) optionView.findViewById(R.id.tv_vote_percent))
                        .setText((int) Math.rint(option.getOptionNum()
                                / (float) vote.getVoteAmount() * 100)
                                + "%");
                percentViews.add(optionView.findViewById(R.id.ll_vote_percent));
                View vWidthIndicator = optionView
                        .findViewById(R.id.v_vote_percent);
                LayoutParams lp = vWidthIndicator.getLayoutParams();
                // The bar's full width is DensityUtils.getScreenW minus DensityUtils.dip2px(activity, 105). For
                // 1080 and 315 that is 765, so 2 of 5 votes draws a 306-wide bar. Math.min caps
                // the bar at maxWidth when an option count exceeds the total, and 0/0 gives NaN,
                // which casts to zero width.
                int maxWidth = DensityUtils.getScreenW(activity)
                        - DensityUtils.dip2px(activity, 105);
                lp.width = Math.min((int) (option.getOptionNum()
                        / (float) vote.getVoteAmount() * maxWidth), maxWidth);
                vWidthIndicator.setLayoutParams(lp);
                vWidthIndicator.setBackgroundColor(getVoteColor(optionIndex));
                // After a successful submission the option and total counts rise by one locally
                // and the vote is redrawn from the same list, so the new numbers show without
                // another fetch.
                optionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VoteManager.submitVote(vote.getVoteId(),
                                option.getOptionId(), new OnSuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        option.setOptionNum(option
                                                .getOptionNum() + 1);
                                        vote.setVoteAmount(vote.getVoteAmount() + 1);
                                        optionView.findViewById(R.id.iv_voted)
                                                .setVisibility(View.VISIBLE);
                                        showVotes(votes);
                                        setViewsVisible(percentViews);
                                    }
                                });
                    }
                });
                // VoteManager's saved option for this vote marks the choice this device made
                // earlier.
                if (option.getOptionId() == VoteManager
                        .getSavedVote(vote.getVoteId())) {
                    hasVoted = true;
                    optionView.findViewById(R.id.iv_voted).setVisibility(
                            View.VISIBLE);
                }
                layOption.addView(optionView);
            }
        } else {
            layVote.setVisibility(View.GONE);
        }
        if (hasVoted) {
            setViewsVisible(percentViews);
        }
    }

    /**
     * Tries the image ad first. On success any GDT banner is removed and destroyed and the image
     * is shown, opening its link through LinkUtils; on failure the GDT banner takes over.
     */
    private void loadBaiduAd() {
        BaiduAdManager.fetchAd("YOUR_BAIDU_AD_ID", new OnAdFetchListener() {
            @Override
            public void onSuccess(int width, int height, final String link, String url) {
                if (bannerView != null) {
                    flAd.removeView(bannerView);
                    bannerView.destroy();
                    bannerView = null;
                }
                flAd.setVisibility(View.VISIBLE);
                adTextView.setVisibility(View.VISIBLE);
                adImageView.setVisibility(View.VISIBLE);
                adImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkUtils.openLink(activity, link, false);
                    }
                });
                ImageLoaderUtil.displayUrl(url, adImageView);
            }

            @Override
            public void onFail() {
                loadGdtBanner();
            }
        });
    }

    /**
     * Creates the banner once and adds it to the ad frame, then requests an ad on every call. With
     * no ad the frame hides; a received ad hides the image-ad views so only the banner shows.
     */
    private void loadGdtBanner() {
        if (bannerView == null) {
            bannerView = new BannerView(activity, ADSize.BANNER, "YOUR_GDT_APP_ID",
                    "YOUR_GDT_BANNER_POS_ID");
            bannerView.setRefresh(30);
            bannerView.setADListener(new AbstractBannerADListener() {

                @Override
                public void onNoAD(int errorCode) {
                    flAd.setVisibility(View.GONE);
                    Log.info("AD_GDT", "BannerNoAD，eCode=" + errorCode);
                }

                @Override
                public void onADReceiv() {
                    flAd.setVisibility(View.VISIBLE);
                    adTextView.setVisibility(View.GONE);
                    adImageView.setVisibility(View.GONE);
                    Log.info("AD_GDT", "ONBannerReceive");
                }
            });
            flAd.addView(bannerView);
        }
        bannerView.loadAD();
    }

    @Override
    protected boolean hasResultData() {
        return true;
    }

    /**
     * Request code 1 comes from the subscription pages; on return the button is refreshed from
     * DingyueManager's current entry, which updateSubButton ignores when null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            updateSubButton(DingyueManager.getCurrentHao());
        }
    }

    private void setViewsVisible(ArrayList<View> views) {
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the given entry's subscribe state into dingyueHao, then shows +订阅 in btn_bg when not
     * subscribed or 已订阅 in btn_unable_bg when subscribed. A null entry changes nothing.
     */
    private void updateSubButton(DingyueHao hao) {
        if (hao != null) {
            dingyueHao.setSubscribeState(hao.getSubscribeState());
            setTextViewText(R.id.tv_dingyue_action, !dingyueHao.isSubscribed() ? "+订阅"
                    : "已订阅");
            ((TextView) bindView(R.id.tv_dingyue_action)).setTextColor(!dingyueHao
                    .isSubscribed() ? AppContext.getInstance().getResources()
                            .getColor(R.color.btn_bg) : AppContext.getInstance().getResources()
                                    .getColor(R.color.btn_unable_bg));
        }
    }

    /**
     * Fetches the article by id and hands the body to loadData; a failure shows the network error
     * layout. The share sheet's refresh calls this again.
     */
    @Override
    protected void initViews() {
        requestGet("news/normal/%s", null, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                loadData(t);
            }

            @Override
            public void onFailure(int errNo, String strMsg) {
                showNetworkError();
                super.onFailure(errNo, strMsg);
            }
        }, newsId + "");
    }

    /**
     * Swipe detection for the scroll view and web view. A gesture counts only when vertical travel
     * is at most swipeThreshold; then a leftward move beyond it opens comments and a rightward one
     * goes back. On a 1080-wide screen, a move from x 900 to 400 is 500 leftward and opens
     * comments. The event is passed on to the base handler in every case.
     */
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchUpX = event.getRawX();
            touchUpY = event.getRawY();

            if (!(Math.abs(touchDownY - touchUpY) > swipeThreshold)) {
                if (touchDownX - touchUpX > swipeThreshold) {
                    // right to left swipe
                    showComments();
                } else if (touchUpX - touchDownX > swipeThreshold) {
                    // left to right swipe
                    goBack();
                }
            }

        }
        return super.onTouch(v, event);
    }

    /**
     * Releases the web view before leaving the page.
     */
    @Override
    protected void goBack() {
        newsWb.release();
        super.goBack();
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // The swipe distance is a third of DensityUtils.getScreenW(activity); for a value of 1080, a
        // horizontal move must exceed 360.
        swipeThreshold = DensityUtils.getScreenW(activity) / 3;
        adImageView = (ImageView) bindView(R.id.iv_ad);
        adTextView = (TextView) bindView(R.id.tv_ad);
        Utils.applyViewFilter(tvCommentCount);
        // The more icon is created invisible; onDataLoaded shows it once the article has loaded.
        createTitleBuilder(view).setRightIcon(R.mipmap.icon_more);
        getTitleBuilder().getRightIconView().setVisibility(View.INVISIBLE);
    }

    /**
     * 显示分享popup
     *
     */
    private void showShareDialog() {
        // Builds a new share sheet on each tap, so every listener reads the current news.
        new ActionSheetShareDialog(activity, activity)
                .setFavoriteListener(new OnFavoriteLinstener() {
                    @Override
                    public void onFavoriteClick() {
                        // An already favourited article goes to saveFavorite and reports
                        // cancellation on success; others go to addFavorite. getFavBean builds a
                        // new bean on each call from newsId, the title, the intent's LINK_URL and
                        // type "news".
                        if (FavoriteManager.isFavorited(getFavBean())) {
                            FavoriteManager
                                    .saveFavorite(
                                            getFavBean(),
                                            new OnSucceedHandler() {
                                                @Override
                                                public void onSucceed() {
                                                    showToast("取消收藏成功");
                                                }
                                            });
                        } else {
                            FavoriteManager.addFavorite(getFavBean(),
                                    new OnSucceedHandler() {
                                        @Override
                                        public void onSucceed() {
                                            showToast("收藏成功");
                                        }
                                    });
                        }
                    }

                    @Override
                    public FavBean getFavBean() {
                        FavBean bean = new FavBean(newsId, news.getTitle(),
                                getActivityIntent().getStringExtra("LINK_URL"), "news");
                        return bean;
                    }
                }).setRefreshListener(new OnRefreshLinstener() {
                    @Override
                    public void onRefresh() {
                        initViews();
                    }
                }).setFindErrorListener(new OnFindErrorLinstener() {
                    @Override
                    public void onFindError() {
                        // Error reports need login and pass the article title and id to the report
                        // page.
                        LoginUtils.checkLogin(activity,
                                new JumpLoginResultListener() {
                                    @Override
                                    public void onLoginSuccess() {
                                        HashMap<String, Object> params = new HashMap<>();
                                        params.put("CONTENDATA", news.getTitle());
                                        params.put("IDDATA", news.getId());
                                        LsSimpleBackActivity.startActivity(activity, params,
                                                SimpleBackPage.FIND_ERROR);
                                    }
                                });
                    }
                }).setFontSizeChangeListener(new OnFontSizeChangeLinstener() {

                    @Override
                    public void onFontSizeChanged(TextSize textSize) {
                        applyFontSize(textSize);
                    }
                })
                .setShareBean(news.getShare().setWechatParams(newsId + "", "news"))
                .setShowShareItems(news.isPub()).createSheet().show();
    }

    /**
     * Calls the page's background-style function with night or day to match the app setting; it
     * needs a loaded page.
     */
    private void applyNightMode() {
        if (Utils.isNightMode(AppContext.getInstance())) {
            newsWb.loadUrl("javascript:change_news_backgroundstyle('night');");
        } else {
            newsWb.loadUrl("javascript:change_news_backgroundstyle('day');");
        }
    }

    /**
     * Maps LARGER to big, SMALLER to small, and NORMAL or any other size to middle, then saves the
     * size's name so the next page load reapplies it through Utils.getFontSize.
     */
    private void applyFontSize(TextSize textSize) {
        if (textSize == TextSize.LARGER) {
            newsWb.loadUrl("javascript:change_font_size('big');");
        } else if (textSize == TextSize.NORMAL) {
            newsWb.loadUrl("javascript:change_font_size('middle');");
        } else if (textSize == TextSize.SMALLER) {
            newsWb.loadUrl("javascript:change_font_size('small');");
        } else {
            newsWb.loadUrl("javascript:change_font_size('middle');");
        }
        Utils.setFontSize(activity, textSize.toString());
    }

    /**
     * <p>
     * 控制图片显示或隐藏的逻辑
     * </p>
     */
    private void resolveParamType(boolean isNonImage) {
        // A true flag passes 1 to hide_imgs and false passes 0. onPageFinished derives the flag
        // from Utils.isImgEnabled and SystemTool.isWiFi.
        int noImage = isNonImage ? 1 : 0;
        // 修改normal图片的显示或隐藏
        newsWb.loadUrl(String.format("javascript:hide_imgs(%s)", noImage));
    }

    /**
     * Opens the editor when the count text is "0" and the comment box is shown, does nothing while
     * the box is hidden, and otherwise opens the comment list for newsId.
     */
    void showComments() {
        if ("0".equals(tvCommentCount.getText()) && llComment.getVisibility() != View.GONE) {
            openCommentPage();
        } else if (llComment.getVisibility() == View.GONE) {
            // 不允许评论暂时不响应点击
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("bundle_key_id", newsId);
            LsSimpleBackActivity.startActivity(activity, params,
                    SimpleBackPage.COMMENT_INFO);
        }
    }

    /**
     * Picks one of ten bar colors by (index - 1) % 10, so options 1 and 11 share the first color.
     * For the positive indices showVotes passes, the remainder stays between 0 and 9.
     */
    public int getVoteColor(int index) {
        int color;
        switch ((index - 1) % 10) {
            case 0:
                color = Color.parseColor("#ef4343");
                break;// 红
            case 1:
                color = Color.parseColor("#5bb79e");
                break;// 绿
            case 2:
                color = Color.parseColor("#fbc02d");
                break;// 黄
            case 3:
                color = Color.parseColor("#227dd3");
                break;// 蓝
            case 4:
                color = Color.parseColor("#1fd761");
                break;// 绿
            case 5:
                color = Color.parseColor("#ff6969");
                break;
            case 6:
                color = Color.parseColor("#20c6e9");
                break;
            case 7:
                color = Color.parseColor("#ff9900");
                break;
            case 8:
                color = Color.parseColor("#f24e8c");
                break;
            case 9:
                color = Color.parseColor("#9972e8");
                break;
            default:
                throw new NumberFormatException(":<");// throw Exception 不可能走到这里
        }
        return color;
    }

    @Override
    public void onTitleClick() {
        // Scrolls the content back to the top when the title is tapped.
        mSvContent.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Releases the web view and destroys the banner, then clears both fields.
     */
    @Override
    public void onDestroy() {
        if (newsWb != null) {
            newsWb.release();
            newsWb = null;
        }
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
    }

}
