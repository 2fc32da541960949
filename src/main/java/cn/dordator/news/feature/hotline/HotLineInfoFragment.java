/*
 * Shows one hotline post with its reply list below it, and handles the actions on both. loadPage
 * requests trail/<hotLineId> and sends the whole response to parseJsonAsync for the replies. In
 * the same callback it rebuilds hotLineItem synchronously from data.extras.info. onListUpdated
 * then fills the header view, which configureAdapterManager inflated and added before the adapter
 * manager was configured, from that shared hotLineItem. Header and quickbar clicks go through
 * widgetClick, while a tap on a reply opens a popup from onItemClicked. Likes, upvotes, reports,
 * deletes and rewards are POSTs keyed by hotLineId or the reply id, and several of them change
 * local state before the server answers.
 */
package cn.dordator.news.feature.hotline;

import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.bean.hotline.HotLineReplyList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.component.MultiPicsPart;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.HotLineCommentsManager;
import cn.dordator.news.datamanage.LsLocalCommentCacheManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.hotline.support.HotLineReplyAdapter;
import cn.dordator.news.feature.news.support.CommentAdapter;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import cn.dordator.news.ui.base.LsBaseListRecyclerWithCacheViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.ColorPhrase;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.NewCommentPopBtn;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * Implements the adapter's user-click callback, because createAdapter registers this fragment as
 * the listener and onUserClick then receives taps on a reply author.
 */
public class HotLineInfoFragment extends LsBaseListRecyclerWithCacheViewFragment<HotLineReplyList.HotLineReply> implements HotLineReplyAdapter.OnUserHomePageClickListener {

    /**
     * Both keys are read from the hosting activity's intent in initArguments, not from fragment
     * arguments.
     */
    public static final String BUNDLE_KEY_FROM_USER_CENTER = "bundle_key_from_user_center";
    public static final String BUNDLE_KEY_ID = "bundle_key_id";
    /**
     * Bound only so initWidget can hide it; this screen never shows the count.
     */
    @BindView(id = R.id.tv_comment_count)
    View mTvCommentCount;
    /**
     * click = true sends taps on these bound views to widgetClick, which dispatches on the view
     * id.
     */
    @BindView(id = R.id.trail_quickbar, click = true)
    LinearLayout mLlTrailQuickbar;
    @BindView(id = R.id.ll_comment, click = true)
    LinearLayout mLlComment;
    @BindView(id = R.id.ll_liked, click = true)
    LinearLayout mLlLiked;
    /**
     * Inflated once in configureAdapterManager; every header update assumes it already exists and
     * has been added to the list.
     */
    View headerView;
    /**
     * Replaced with a new object on each successful page load, so a callback holding an older
     * reference updates an object that is no longer displayed.
     */
    HotLineList.HotLineItem  hotLineItem;
    ImageView mIvPreview;
    /**
     * Holds the width and height in dp that is requested for the large video thumbnail; it is
     * recomputed on every onListUpdated.
     */
    private float[] imageSize;
    /**
     * Defaults to 0 when the intent lacks the extra. It is the path id for every request, the
     * cache id and the upvote key.
     */
    private int hotLineId;
    /**
     * When true, the header shows the status and denial text, and the share sheet offers delete.
     */
    private boolean fromUserCenter;

    @Override
    protected ListEntityInterface<HotLineReplyList.HotLineReply> parseList(String responseString) throws HttpResponseResultException {
        // Replies are parsed into a HotLineReplyList; the post itself is parsed separately in
        // loadPage.
        return Parser.parseEntity(new HotLineReplyList(), responseString);
    }

    /**
     * Repeats the divider rule from onListUpdated so the "show in info" label and divider appear
     * as soon as the first reply is inserted, unless the post is pending or rejected.
     */
    @Override
    public void onItemInserted(int position) {
        super.onItemInserted(position);
        if (hotLineItem.isPendingOrRejected() || adapter.getItems().isEmpty()) {
            headerView.findViewById(R.id.tv_show_in_info).setVisibility(View.GONE);
            headerView.findViewById(R.id.v_divider).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.v_divider).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.tv_show_in_info).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onListUpdated() {
        super.onListUpdated();
        // Width is the screen minus 12 dp on each side, converted back to dp. Example: a 1080 px
        // screen at density 3 loses 72 px, leaving 1008 px, which is about 336 dp.
        int screenWidth = DensityUtils.getScreenW(AppContext.getInstance());
        int imageWidth = DensityUtils.px2dip(AppContext.getInstance(), screenWidth - DensityUtils.dip2px(AppContext.getInstance(), 12) * 2);
        // Height keeps a 400:710 ratio in integer math: 336 * 400 = 134400, and 134400 / 710 =
        // 189.
        imageSize = new float[]{imageWidth, imageWidth * 400 / 710};
        // Status and denial reason are only managed for posts opened from the user center;
        // otherwise those views keep their layout defaults.
        if (fromUserCenter) {
            if (hotLineItem.isPendingOrRejected()) {
                headerView.findViewById(R.id.tv_status).setVisibility(View.VISIBLE);
                ((TextView) headerView.findViewById(R.id.tv_status)).setText(hotLineItem.getStatusText());
            } else {
                headerView.findViewById(R.id.tv_status).setVisibility(View.GONE);
            }
            // The reason is shown only when it is non-empty and the status equals exactly 2; any
            // other status hides it even if a reason exists.
            if (StringUtils.isEmpty(hotLineItem.getDeniedReason()) || hotLineItem.getStatus() != 2) {
                headerView.findViewById(R.id.tv_denied_reason).setVisibility(View.GONE);
            } else {
                headerView.findViewById(R.id.tv_denied_reason).setVisibility(View.VISIBLE);
                ((TextView) headerView.findViewById(R.id.tv_denied_reason)).setText(hotLineItem.getDeniedReason());
            }
        }
        // The reward tip needs a positive reward, a zero isReward flag and a device id matching
        // this device (case is ignored). widgetClick rechecks the same test before claiming.
        if (hotLineItem.getReward() > 0
                && hotLineItem.getIsReward() == 0 &&
                (hotLineItem.getDeviceId() != null && hotLineItem.getDeviceId().equalsIgnoreCase(AppContext.deviceId))) {
            // The tip is visible in both login states; only the wording changes. Logged-out users
            // are sent to login when they tap it.
            headerView.findViewById(R.id.ll_tip).setOnClickListener(this);
            if (UserManager.isLoggedIn()) {
                headerView.findViewById(R.id.ll_tip).setVisibility(View.VISIBLE);
                ((TextView) headerView.findViewById(R.id.tv_tip)).setText(String.format("恭喜您，您提交的爆料被管理员奖励%s积分, 立即领取", hotLineItem.getReward() + ""));
            } else {
                headerView.findViewById(R.id.ll_tip).setVisibility(View.VISIBLE);
                ((TextView) headerView.findViewById(R.id.tv_tip)).setText(String.format("恭喜您，您提交的爆料被管理员奖励%s积分, 立即登录领取", hotLineItem.getReward() + ""));
            }
        } else {
            headerView.findViewById(R.id.ll_tip).setVisibility(View.GONE);
        }

        // initPics must run on the header before setImages fills the grid further down.
        MultiPicsPart multiPicsPart = (MultiPicsPart) headerView.findViewById(R.id.multi_pic);
        multiPicsPart.initPics(headerView);
        multiPicsPart.setWithWaterMark(true);
        // Only the two known categories set a title. For any other value the title, reward row and
        // video views keep whatever state they had.
        if ("trail".equals(hotLineItem.getCategory())) {
            getTitleBuilder().setTitle("线索爆料");
            ((TextView) headerView.findViewById(R.id.tv_reward)).setText(hotLineItem.getReward() + "");
            // The reward row is only hidden here and never set visible again, so a view that was
            // hidden stays hidden on later updates.
            if (hotLineItem.getReward() == 0) {
                headerView.findViewById(R.id.ll_reward).setVisibility(View.GONE);
            }
        } else if ("subject".equals(hotLineItem.getCategory())) {
            getTitleBuilder().setTitle("话题讨论");
            headerView.findViewById(R.id.ll_reward).setVisibility(View.GONE);
            headerView.findViewById(R.id.fl_video).setVisibility(View.GONE);
            headerView.findViewById(R.id.ll_video).setVisibility(View.GONE);
        }

        // A playable video with no pictures gets the large thumbnail frame. With pictures, the
        // grid stays and a compact video row is shown instead. Both start playVideo.
        if (hotLineItem.getShortVideo().isPlayable()) {
            if (hotLineItem.getPics().isEmpty()) {
                multiPicsPart.setVisibility(View.GONE);
                // The thumbnail is requested at the imageSize computed above, so its dimensions
                // follow the screen width.
                ImageLoaderUtil.displayImage(URLs.getThumbUrl(hotLineItem.getShortVideo().getVideoPic(), imageSize, 90, 2), (ImageView) headerView.findViewById(R.id.iv_video));
                ((TextView) headerView.findViewById(R.id.tv_duration)).setText(hotLineItem.getShortVideo().getDurationText() + "");
                headerView.findViewById(R.id.fl_video).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.ll_video).setVisibility(View.GONE);
                headerView.findViewById(R.id.fl_video).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playVideo(hotLineItem);
                    }
                });
            } else {
                headerView.findViewById(R.id.fl_video).setVisibility(View.GONE);
                headerView.findViewById(R.id.ll_video).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.ll_video).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playVideo(hotLineItem);
                    }
                });
            }
        } else {
            headerView.findViewById(R.id.fl_video).setVisibility(View.GONE);
            headerView.findViewById(R.id.ll_video).setVisibility(View.GONE);
        }
        // Images are set after the video branch, which may already have hidden the grid when only
        // a video exists.
        multiPicsPart.setImages(hotLineItem.getPics());

        // Both the avatar and the nickname route to widgetClick, which opens the author's homepage
        // unless the post is editor-checked.
        ImageLoaderUtil.displayImage(URLs.getThumbUrl(hotLineItem.getAvatar(), 40), (ImageView) headerView.findViewById(R.id.iv_avatar));
        headerView.findViewById(R.id.iv_avatar).setOnClickListener(this);
        ((TextView) headerView.findViewById(R.id.tv_nickname)).setOnClickListener(this);
        ((TextView) headerView.findViewById(R.id.tv_nickname)).setText(hotLineItem.getNickname());
        ((TextView) headerView.findViewById(R.id.tv_time)).setText(Utils.formatDateTimeSlashAlt(hotLineItem.getTime() + ""));
        // Emoji codes in the post text are turned into image spans before display.
        Spannable simpleText = InputHelper.displayEmoji(AppContext.getInstance().getResources(), hotLineItem.getText());
        ((TextView) headerView.findViewById(R.id.tv_content)).setText(simpleText);
        // An empty or null address shows the fixed "location not public" text instead.
        if (TextUtils.isEmpty(hotLineItem.getAddress())) {
            ((TextView) headerView.findViewById(R.id.tv_location)).setText("位置信息未公开");
        } else {
            ((TextView) headerView.findViewById(R.id.tv_location)).setText(hotLineItem.getAddress());
        }

        // The "<>" separator marks the bracketed prefix for innerColor (trail_related). The
        // adopted news title outside the brackets gets outerColor (color_6).
        if (hotLineItem.hasAdoptNews()) {
            ColorPhrase colorPhrase = ColorPhrase.from(String.format("<记者追踪:> %s", hotLineItem.getAdoptNews().getTitle()));
            CharSequence spannable = colorPhrase.withSeparator("<>").innerColor(AppContext.getInstance().getResources().getColor(R.color.trail_related)).outerColor(AppContext.getInstance().getResources().getColor(R.color.color_6)).format();
            ((TextView) headerView.findViewById(R.id.tv_related_news)).setText(spannable);
            headerView.findViewById(R.id.ll_related_news).setVisibility(View.VISIBLE);
            // The click listener is attached only in this branch, so openRelatedNews runs only
            // when hasAdoptNews is true.
            headerView.findViewById(R.id.ll_related_news).setOnClickListener(this);
        } else {
            headerView.findViewById(R.id.ll_related_news).setVisibility(View.GONE);
        }
        // Pending or rejected posts get no comment or like quickbar.
        if (hotLineItem.isPendingOrRejected()) {
            mLlTrailQuickbar.setVisibility(View.GONE);
        } else {
            mLlTrailQuickbar.setVisibility(View.VISIBLE);
            cancelParserTask();
        }
        headerView.setVisibility(View.VISIBLE);
        // Forces the header to fill the list width, since it was inflated without a parent layout.
        headerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (hotLineItem.isPendingOrRejected() || adapter.getItems().isEmpty()) {
            headerView.findViewById(R.id.tv_show_in_info).setVisibility(View.GONE);
            headerView.findViewById(R.id.v_divider).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.v_divider).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.tv_show_in_info).setVisibility(View.VISIBLE);
        }
        // The more icon, which opens the share sheet, is shown only when the status equals 1;
        // initWidget starts it hidden.
        if (hotLineItem.getStatus() == 1) {
            getTitleBuilder().getRightIconView().setVisibility(View.VISIBLE);
            getTitleBuilder().setRightClickListener(this);
        } else {
            getTitleBuilder().getRightIconView().setVisibility(View.GONE);
        }
    }

    /**
     * Uses the passed item, not the field, and sends its play URL under the "video_url" extra.
     */
    private void playVideo(HotLineList.HotLineItem hotLineItem) {
        Intent i = new Intent(AppContext.getInstance(), NormalVideoPalyerActivity.class);
        i.putExtra("video_url", hotLineItem.getShortVideo().getPlayUrl());
        activity.startActivity(i);
    }

    private void cancelParserTask() {
    }

    @Override
    protected void initArguments() {
        super.initArguments();
        // A missing id becomes 0, which still produces a request for trail/0.
        hotLineId = getActivityIntent().getIntExtra(BUNDLE_KEY_ID, 0);
        fromUserCenter = (boolean) getActivityIntent().getBooleanExtra(BUNDLE_KEY_FROM_USER_CENTER, false);
    }

    @Override
    protected boolean isListEmpty() {
        return false;
    }

    @Override
    protected LsBaseRecyclerViewAdapter<HotLineReplyList.HotLineReply> createAdapter() {
        // Starts with an empty list that pages fill. Setting this fragment as the listener routes
        // author taps to onUserClick.
        HotLineReplyAdapter adapter = new HotLineReplyAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<HotLineReplyList.HotLineReply>());
        adapter.setListener(this);
        return adapter;
    }

    @Override
    protected void configureAdapterManager(RefreshRecyclerAdapterManager adapterManager) {
        // The header is added before the super call configures the manager, so it is in place
        // before any page is bound.
        headerView = View.inflate(activity, R.layout.v_hotline_detail, null);
        adapterManager.addHeaderView(headerView);
        super.configureAdapterManager(adapterManager);
    }

    @Override
    protected void loadPage(int currentPage) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", currentPage);
        requestGet("trail/%s", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                // Reply parsing starts first. hotLineItem is rebuilt before super.onSuccess so
                // that the header code later reads the new post data.
                parseJsonAsync(t);
                hotLineItem = new HotLineList.HotLineItem();
                try {
                    hotLineItem.parse(new JSONObject(t).getJSONObject("data").getJSONObject("extras").getJSONObject("info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Lets the list show its failed-load state before the base callback runs.
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        }, hotLineId + "");
    }

    @Override
    protected void onItemClicked(final View view, final Entity entity, final int position) {
        final HotLineReplyList.HotLineReply hotLineReply = (HotLineReplyList.HotLineReply) entity;
        final PopupWindowUtil popupWindowUtil = new PopupWindowUtil(view);
        popupWindowUtil.setOutsideTouchable(true);
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.view_action_pop, null);
        NewCommentPopBtn pop1 = (NewCommentPopBtn) contentView.findViewById(R.id.pop1);
        // An already-liked reply shows the "liked" label and gets no click listener, so a second
        // like is impossible from here. likeReply also guards against it.
        if (AppContext.getInstance().getLikedIds().contains(hotLineReply.getId())) {
            pop1.setText("已赞");
        } else {
            contentView.findViewById(R.id.pop1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeReply(hotLineReply, new CommentAdapter.LikeListener() {
                        @Override
                        public void onLike() {
                            // Floats a "+1" label 50 px up while fading it out over 800 ms. It
                            // then moves it back the same 50 px while it is still transparent, so
                            // the next animation starts from the original spot.
                            final TextView tv_animation = (TextView) view.findViewById(R.id.tv_animation);
                            tv_animation.setText("+1");
                            AnimatorSet animSet = new AnimatorSet();
                            ObjectAnimator anim1 = ObjectAnimator.ofFloat(tv_animation, "translationY", new float[]{tv_animation.getTranslationY(), tv_animation.getTranslationY() - 50});
                            ObjectAnimator anim2 = ObjectAnimator.ofFloat(tv_animation, "alpha", new float[]{1, 0});
                            animSet.playTogether(anim1, anim2);
                            animSet.setDuration(800);
                            animSet.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    ObjectAnimator.ofFloat(tv_animation, "translationY", new float[]{tv_animation.getTranslationY(), tv_animation.getTranslationY() + 50}).start();
                                    // Rebinding the row after the animation shows the incremented
                                    // ding count that likeReply set.
                                    adapter.notifyItemChanged(position);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                            animSet.start();
                        }
                    });
                    popupWindowUtil.dismiss();
                }
            });
        }
        contentView.findViewById(R.id.pop2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply id becomes the second id, so the published comment answers this reply
                // rather than the post.
                openReplyPublish(hotLineReply.getId());
                popupWindowUtil.dismiss();
            }
        });
        contentView.findViewById(R.id.pop3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting requires login. After login, the sheet lists four report types, and
                // the chosen index is sent as reportid.
                LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                    @Override
                    public void onLoginSuccess() {
                        ActionSheetDialog dialog = new ActionSheetDialog(activity).builder();
                        dialog.setCancelable(true).setCanceledOnTouchOutside(true);
                        String[] reportTypes = {"低俗色情", "垃圾广告", "诈骗谣言", "侵权（冒名、诽谤、抄袭）"};
                        for (String reportType : reportTypes) {
                            dialog.addSheetItem(reportType,
                                    ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int index) {
                                            reportReply(hotLineReply.getId(), index);
                                        }
                                    });
                        }
                        dialog.show();
                    }
                });
                popupWindowUtil.dismiss();
            }
        });
        // Delete is offered only when a logged-in user's id equals the reply's uid; otherwise the
        // button is hidden.
        if (UserManager.getUserId() == hotLineReply.getUid() && UserManager.isLoggedIn()) {
            contentView.findViewById(R.id.pop4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoadingDialog();
                    // The path resolves to trail/comment/<replyId> from the "trail" and id
                    // arguments.
                    requestUpload("%s/comment/%s", null, true, new HttpCallBack() {
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            try {
                                JSONObject jsonObject = new JSONObject(t);
                                // A missing code or any non-zero code leaves the list unchanged
                                // and shows the server's msg.
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 0) {
                                    adapter.getItems().remove(hotLineReply);
                                    // The id is passed to saveCachePage after removal so the
                                    // cached page no longer contains the deleted reply.
                                    saveCachePage(hotLineReply.getId());
                                    adapter.notifyDataSetChanged();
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
                            // Closing the loading dialog in onFinish covers both success and
                            // failure.
                            dismissWaitDialog();
                            super.onFinish();
                        }
                    }, "trail", hotLineReply.getId() + "");
                    popupWindowUtil.dismiss();
                }
            });
        } else {
            contentView.findViewById(R.id.pop4).setVisibility(View.GONE);
        }
        // The content view is set only after all listeners and visibility changes, then shown
        // below the tapped row.
        popupWindowUtil.setContentView(contentView);
        popupWindowUtil.showAtLocationBelowCenter();
    }

    @Override
    protected int getCacheId() {
        // Keys the reply cache by post id, so each post keeps its own cached replies.
        return hotLineId;
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // The icon is created hidden; onListUpdated reveals it once the post status allows
        // sharing.
        createTitleBuilder(view).setRightIcon(R.mipmap.icon_more);
        getTitleBuilder().getRightIconView().setVisibility(View.GONE);
        // Hidden at startup and never shown again in this fragment.
        mTvCommentCount.setVisibility(View.GONE);
    }

    @Override
    protected LsLocalCommentCacheManager<HotLineReplyList.HotLineReply> createCacheManager() {
        return new HotLineCommentsManager();
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.ll_tip:
                // When logged in, the reward conditions are tested again before claiming.
                // Otherwise, a successful login reruns onListUpdated so the tip text switches to
                // the logged-in wording.
                if (UserManager.isLoggedIn()) {
                    if (hotLineItem.getReward() > 0
                            && hotLineItem.getIsReward() == 0 &&
                            (hotLineItem.getDeviceId() != null && hotLineItem.getDeviceId().equalsIgnoreCase(AppContext.deviceId))) {
                        requestReward(true);
                    }
                } else {
                    LoginUtils.checkLogin(activity,
                            new JumpLoginResultListener() {
                                @Override
                                public void onLoginSuccess() {
                                    onListUpdated();
                                }
                            },true);
                    break;
                }
                break;
            case R.id.ll_msg:
            case R.id.ll_comment:
                openCommentPublish();
                break;
            case R.id.ll_related_news:
                openRelatedNews();
                break;
            case R.id.iv_avatar:
            case R.id.tv_nickname:
                // Editor-checked posts do not open a homepage; the extras below mirror those sent
                // in onUserClick.
                if (!hotLineItem.isEditorChecked()) {
                    Intent i = new Intent(activity, UserHomePageActivity.class);
                    i.putExtra("bundle_key_user_id", hotLineItem.getUid());
                    i.putExtra("bundle_key_user_name", hotLineItem.getNickname());
                    i.putExtra("bundle_key_avatar", hotLineItem.getAvatar());
                    i.putExtra("bundle_key_anonymous", hotLineItem.isAnonymous());
                    i.putExtra("bundle_key_device_id", hotLineItem.getDeviceId());
                    activity.startActivity(i);
                }
                break;
            case R.id.ll_liked:
                upvoteTrail();
                break;
            default:
                break;
        }
        if (v.getId() == getTitleBuilder().getRightIconId())
            showShareDialog();
        super.widgetClick(v);
    }

    /**
     * Claims the reward for this post and shows a loading dialog until onFinish.
     */
    private void requestReward(final boolean withDialog) {
        showLoadingDialog();
        requestPost("trail/%s/getreward", null, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                try {
                    CommonHttpPostResponse httpPostResponse = Parser.parseResponse(t);
                    // Only code 0 changes state; other codes and parse errors leave the tip as it
                    // was.
                    if (httpPostResponse.getCode() == 0) {
                        if (withDialog)
                            showToast(httpPostResponse.getData().toString());
                        // Copying the reward into isReward makes the flag non-zero. Example:
                        // reward 20 sets isReward to 20, so the isReward == 0 test fails and
                        // onListUpdated hides the tip.
                        hotLineItem.setIsReward(hotLineItem.getReward());
                        onListUpdated();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }

            @Override
            public void onFinish() {
                // The loading dialog closes on any outcome.
                dismissWaitDialog();
                super.onFinish();
            }
        }, hotLineItem.getId() + "");
    }

    private void openRelatedNews() {
        // Reached only from ll_related_news, whose listener is set only when hasAdoptNews is true,
        // so getAdoptNews is expected to be present.
        LinkUtils.openLink(activity, hotLineItem.getAdoptNews().getUrl());
    }

    private void confirmDelete() {
        // Posts with at most 5 comments get a plain confirmation; with 6 or more, the reason form
        // opens directly. Example: 5 goes to showDeleteDialog, 6 goes to showDeleteReasonDialog.
        if (hotLineItem.getCommentAmount() <= 5) {
            showDeleteDialog();
        } else {
            showDeleteReasonDialog();
        }
    }

    private void showDeleteDialog() {
        // Clearing the custom view keeps the reason field that showDeleteReasonDialog attaches out
        // of this plain confirmation.
        NiftyDialogBuilder.getInstance(activity).clearCustomView();
        NiftyDialogBuilder.showTwoButtonDialog(
                activity,
                "你确定删除此爆料吗？删除后将不可恢复",
                "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Code 0 sets result 9009 on the activity and closes the screen. Code 5
                        // falls back to the reason form. Any other code shows the server's data
                        // text.
                        requestUpload("trail/%s", null, true, new HttpCallBack() {
                            @Override
                            public void onFailure(int errorNo, String strMsg) {
                                showToast("删除失败，请稍候重试");
                                super.onFailure(errorNo, strMsg);
                            }

                            @Override
                            public void onSuccess(String t) {
                                try {
                                    CommonHttpPostResponse httpPostResponse = Parser.parseResponse(t);
                                    if (httpPostResponse.getCode() == 0) {
                                        showToast("已删除爆料");
                                        activity.setResult(9009);
                                        goBack();
                                    } else if (httpPostResponse.getCode() == 5) {
                                        showDeleteReasonDialog();
                                    } else {
                                        showToast(httpPostResponse.getData().toString());
                                    }
                                } catch (JSONException e) {
                                    showToast("删除失败，请稍候重试");
                                    e.printStackTrace();
                                }
                                super.onSuccess(t);
                            }
                        }, hotLineItem.getId() + "");
                    }
                }).setParentBackgroundResource(R.drawable.border_grey);
    }

    private void showDeleteReasonDialog() {
        NiftyDialogBuilder.getInstance(activity).clearCustomView();
        // The reason field is built in code: 400 px tall, full width, with 40 px margins and text
        // starting at the top left.
        final EditText editText = new EditText(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 400);
        lp.setMargins(40, 40, 40, 40);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setLayoutParams(lp);
        editText.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.nifty_dialog_edit_color));
        editText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.text_color));
        NiftyDialogBuilder.showTwoButtonDialog(
                activity,
                "很抱歉，暂时无法删除，请填写删除理由，联系管理员删除",
                "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty reason only shows a toast and sends nothing.
                        if (StringUtils.isEmpty(editText.getText())) {
                            showToast("请填写删除理由");
                        } else {
                            Map<String, Object> params = new HashMap<>();
                            params.put("reason", editText.getText().toString());
                            // Sends the typed reason to trail/<id>/deletereason. Code 0 closes the
                            // screen; otherwise the server's data text is shown.
                            requestUpload("trail/%s/deletereason", params, true, new HttpCallBack() {
                                @Override
                                public void onSuccess(String t) {
                                    try {
                                        CommonHttpPostResponse httpPostResponse = Parser.parseResponse(t);
                                        if (httpPostResponse.getCode() == 0) {
                                            showToast("提交成功，请等待管理员审核");
                                            goBack();
                                        } else {
                                            showToast(httpPostResponse.getData().toString());
                                        }
                                    } catch (JSONException e) {
                                        showToast("删除失败，请稍候重试");
                                        e.printStackTrace();
                                    }
                                    super.onSuccess(t);
                                }

                                @Override
                                public void onFailure(int errorNo, String strMsg) {
                                    showToast("删除失败，请稍候重试");
                                    super.onFailure(errorNo, strMsg);
                                }
                            }, hotLineItem.getId() + "");
                        }
                    }
                }).setCustomView(editText, activity);
    }

    private void openCommentPublish() {
        // Opens the comment publisher for this post with type 4 and one allowed image, using
        // request code 9009.
        Map<String, Object> args = new HashMap<>();
        args.put("bundle_key_id", hotLineItem.getId());
        args.put("bundle_key_type", 4);
        args.put("bundle_key_image_count", 1);
        LsSimpleBackActivity.startFragmentForResult(this, args, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
    }

    private void openReplyPublish(int replydId) {
        // Opens the no-image publisher with the post id and the target reply id, so the new
        // comment is tied to that reply.
        Map<String, Object> args = new HashMap<>();
        args.put("bundle_key_id", hotLineItem.getId());
        args.put("bundle_key_second_id", replydId);
        args.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_HOTLINE_REPLY_TO_REPLY);
        LsSimpleBackActivity.startFragmentForResult(this, args, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    /**
     * Upvotes are tracked in the app-wide read-id set, keyed by the item id. A second tap returns
     * early. The local count goes up before the request, and a failed request takes the count
     * and the id back.
     */
    private void upvoteTrail() {
        if (AppContext.getInstance().getReadIds().contains(hotLineId))
            return;
        AppContext.getInstance().getReadIds().add(hotLineId);
        // The local reference keeps the rollback on the same object even if a reload replaces
        // hotLineItem before the request fails.
        final HotLineList.HotLineItem upvoted = hotLineItem;
        upvoted.setGoodAmount(upvoted.getGoodAmount() + 1);
        cancelParserTask();
        requestPost("trail/%s/upvote", null, UserManager.isLoggedIn(), new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // The Object cast selects remove(Object), so the id value itself is removed. If
                // the collection is a list, remove(int) would instead treat it as an index.
                AppContext.getInstance().getReadIds().remove((Object) hotLineId);
                upvoted.setGoodAmount(upvoted.getGoodAmount() - 1);
                super.onFailure(errorNo, strMsg);
            }
        }, hotLineId + "");
    }

    /**
     * Marks the reply liked and bumps its count before the request, then runs the listener's
     * animation. The server path is trail/<postId>/comments/<replyId>/event/d.
     */
    private void likeReply(HotLineReplyList.HotLineReply hotLineReply, CommentAdapter.LikeListener commentAdapterLikeListener) {
        if (AppContext.getInstance().getLikedIds().contains(hotLineReply.getId())) {
            return;
        }
        AppContext.getInstance().getLikedIds().add(hotLineReply.getId());
        hotLineReply.setDingAmount(hotLineReply.getDingAmount() + 1);
        // The listener runs after the count change, so the row rebind at the end of the animation
        // shows the new count.
        commentAdapterLikeListener.onLike();//优先更新客户端
        requestPost("trail/%s/comments/%s/event/%s", null, UserManager.isLoggedIn(), new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }
        }, hotLineId + "", hotLineReply.getId() + "", "d");
    }

    /**
     * Uses the same event path as likeReply with "r", and sends the report type as reportid. Code
     * 0 shows a success toast.
     */
    private void reportReply(int id, int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportid", type);
        requestPost("trail/%s/comments/%s/event/%s", params, UserManager.isLoggedIn(), new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                try {
                    CommonHttpPostResponse httpPostResponse = Parser.parseResponse(t);
                    if (httpPostResponse.getCode() == 0) {
                        showToast("举报成功");
                    } else {
                        // Code 8888 opens phone binding and returns early, skipping super.onSuccess(t) and
                        // the toast.
                        if (httpPostResponse.getCode() == 8888) {
                            LsSimpleBackActivity.startActivityForResult(activity, null, SimpleBackPage.BIND_PHONE, UserCenterFragment.loginResultCode);
                            return;
                        }
                        // Any other non-zero code shows the server's data text.
                        showToast(httpPostResponse.getData().toString());
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON shows the failure toast.
                    showToast("举报失败，请稍候重试");
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }
        }, hotLineId + "", id + "", "r");
    }

    private void showShareDialog() {
        // getFavBean builds a new bean on each call from the post id, text and an app scheme URL.
        // onFavoriteClick calls saveFavorite with the "cancel" toast when the bean is already
        // favorited, and addFavorite otherwise.
        ActionSheetShareDialog dialog = new ActionSheetShareDialog(activity, activity).setFavoriteListener(new ActionSheetShareDialog.OnFavoriteLinstener() {
            @Override
            public FavBean getFavBean() {
                return new FavBean(hotLineItem.getId(), hotLineItem.getText(), URLs.buildAppSchemeUrl("trail", hotLineItem.getId()), "app_trail");
            }

            @Override
            public void onFavoriteClick() {
                if (FavoriteManager.isFavorited(getFavBean()))
                    FavoriteManager.saveFavorite(getFavBean(), new FavoriteManager.OnSucceedHandler() {
                        @Override
                        public void onSucceed() {
                            showToast("取消收藏成功");
                        }
                    });
                else
                    FavoriteManager.addFavorite(getFavBean(), new FavoriteManager.OnSucceedHandler() {
                        @Override
                        public void onSucceed() {
                            showToast("收藏成功");
                        }
                    });
            }
        }).setShareBean(hotLineItem.getShare().setWechatParams(hotLineId + "", "trail"));
        // The delete action in the share sheet appears only for posts opened from the user center,
        // and goes through confirmDelete.
        if (fromUserCenter) {
            dialog.setDeleteListener(new ActionSheetShareDialog.OnDeleteLinstener() {
                @Override
                public void onDelete() {
                    confirmDelete();
                }
            });
        }
        dialog.createSheet().show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hotline_list_recyclerview;
    }

    @Override
    public void onUserClick(HotLineReplyList.HotLineReply hotLineReply) {
        if (!hotLineReply.isEditorVerified()) {
            Intent i = new Intent(activity, UserHomePageActivity.class);
            i.putExtra("bundle_key_user_id", hotLineReply.getUid());
            i.putExtra("bundle_key_user_name", hotLineReply.getNickname());
            i.putExtra("bundle_key_avatar", hotLineReply.getAvatar());
            i.putExtra("bundle_key_anonymous", hotLineReply.isAnonymous());
            i.putExtra("bundle_key_device_id", hotLineReply.getDeviceId());
            activity.startActivity(i);
        }
    }
}
