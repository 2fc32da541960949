/*
 * A gallery screen for trail comment images that adds a trail toolbar to the base gallery, turning
 * its share button into a "ding" (+1) for the image on screen. showPage binds the toolbar to the
 * current group, and showImage points the comment editor at the current image's id and allows that
 * image one more ding. Each tap handler first reports an AspectJ join point to TrackUIEvent; the
 * static parts for these join points are built once in the static initializer. commentListener
 * remembers the trail id when the editor closes with text still pending. If a post then fails with
 * error code 6 on that same trail, it offers a login dialog.
 */
package cn.dordator.news.features.trail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.ui.GalleryActivity;

import java.util.HashMap;
import java.util.Map;

public class TrailCommentImagesActivity extends GalleryActivity {
    TrailToolbar toolbar;

    int pendingTrailId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base onCreate already sees this layout id.
        layoutId = R.layout.activity_trailimages;
        super.onCreate(savedInstanceState);

        // The view must be a TrailToolbar or this cast throws; setFullscreen, showPage and the
        // handlers all use this field after onCreate.
        toolbar = (TrailToolbar) aq.id(R.id.ls_news_toolbar).getView();

        toolbar.setMoreButtonVisible(false);
        toolbar.setCommentButtonVisible(false);
        // The share click is routed by method name, so this string must match the public handler
        // below exactly.
        toolbar.setShareClickCallback("onHandleToolbarDingClicked");
        ((ImageButton) toolbar.getCommentView(2)).setImageResource(R.drawable.ico_trail_good);
        toolbar.getCommentEditor().setEventListener(commentListener);
    }

    @Override
    protected void setFullscreen(boolean fullscreen) {
        // The toolbar is hidden in fullscreen and shown again when fullscreen ends.
        toolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        super.setFullscreen(fullscreen);
    }

    @Override
    protected void showPage(int currentPage) {
        super.showPage(currentPage);
        // A group without a numeric id leaves the toolbar bound to whatever trail it showed
        // before.
        Number id = (Number) Q.getValue(currentGroup, "id", Number.class);
        if (id != null) {
            toolbar.bindTrail(currentGroup);
        }
    }

    @Override
    protected void showImage(int currentImage) {
        super.showImage(currentImage);
        // Each newly shown image may be dinged again.
        dingPending = false;
        Number item_id = (Number) Q.getValue(this.currentImage, "id", Number.class);
        if (item_id != null) {
            // Comments are keyed to the image's id; if the image has no id, the editor keeps the
            // previous one.
            toolbar.getCommentEditor().setCommentId(item_id.intValue());
        }
    }

    public void onHandleCommentTap(View v) {
        // Tracking runs before any other check, so every tap is reported even when currentGroup is
        // null.
        JoinPoint joinPoint = Factory.makeJP(commentTapJoinPoint, this, this, v);
        TrackUIEvent.aspectOf().onHandle(commentTapJoinPoint, joinPoint);
        if (currentGroup != null) {
            Number status = (Number) currentGroup.get("status");
            // Only a status other than 1 blocks the tap; a missing status is treated like status
            // 1. Example: status 0 shows the toast, while status 1 or no status opens the trail
            // page at its comments.
            if (status != null && status.intValue() != 1) {
                UIHelper.showToast(this,"尚未审核通过");
            }else {
                Q.openPage(this, "trail", "id=" + ((Number) currentGroup.get("id")).intValue() + "&goto_comments=1", null);
            }
        }
    }

    @Override
    public void onHandleSummaryOnOffClicked(View v) {
        JoinPoint joinPoint = Factory.makeJP(summaryOnOffJoinPoint, this, this, v);
        TrackUIEvent.aspectOf().onHandle(summaryOnOffJoinPoint, joinPoint);
        // Any stored value other than "disabled", null included, counts as enabled, so the first
        // tap on a fresh install hides the summary and stores "disabled".
        if (!summaryLocked) {
            String summaryMode = AppContext.getProperty("app.conf.show_summary");
            if ("disabled".equals(summaryMode)) {
                toggleSummary(true, true);
                AppContext.setProperty("app.conf.show_summary", "enabled");
            } else {
                toggleSummary(false, true);
                AppContext.setProperty("app.conf.show_summary", "disabled");
            }
        }
    }

    /**
     * Set by the ding handler and cleared in showImage, so it limits dings per displayed image.
     */
    boolean dingPending;

    public void onHandleToolbarDingClicked(View v) {
        JoinPoint joinPoint = Factory.makeJP(toolbarDingJoinPoint, this, this, v);
        TrackUIEvent.aspectOf().onHandle(toolbarDingJoinPoint, joinPoint);
        Number commentId = (Number) Q.getValue(currentImage, "id", Number.class);
        // dingPending is never cleared here, so only the first tap on a positive id dings while
        // the same image is shown.
        if (commentId != null && !dingPending) {
            // An id of 0 or less leaves this false, so nothing happens and later taps on the same
            // image are checked again.
            dingPending = (commentId != null && commentId.intValue() > 0);
            if (dingPending) {
                // The local ding record stops repeat requests even across images, but the "+1"
                // animation below still plays for an id that was already dinged.
                if (!AppContext.trailCommentDingManager.isDinged(commentId.intValue())) {
                    AppContext.trailCommentDingManager.addDing(commentId.intValue());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", commentId.intValue() + "");
                    // No callback is given, so a failed request is not reported and the local ding
                    // stays recorded.
                    Q.ajax(aq, URLs.getApiUrl("trail/comment_ding"), params, null, null, null);
                }
                UIHelper.showFloatingText(((Activity) getContext()), "+1", toolbar.getCommentView(2), R.anim.ding);
            }
        }
    }

    /**
     * Static join point parts for the three tracked handlers, filled in by updateWindowSize from
     * the static initializer.
     */
    private static JoinPoint.StaticPart commentTapJoinPoint;
    private static JoinPoint.StaticPart summaryOnOffJoinPoint;
    private static JoinPoint.StaticPart toolbarDingJoinPoint;

    static {
        updateWindowSize();
    }

    private static void updateWindowSize() {
        // Each makeSJP describes one public void handler that takes a single View parameter named
        // v.
        Factory factory = new Factory("TrailCommentImagesActivity.java", TrailCommentImagesActivity.class);
        commentTapJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleCommentTap", "cn.dordator.news.features.trail.TrailCommentImagesActivity", "android.view.View", "v", "", "void"), 84);
        summaryOnOffJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleSummaryOnOffClicked", "cn.dordator.news.features.trail.TrailCommentImagesActivity", "android.view.View", "v", "", "void"), 105);
        toolbarDingJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleToolbarDingClicked", "cn.dordator.news.features.trail.TrailCommentImagesActivity", "android.view.View", "v", "", "void"), 120);
    }

    // 评论监听器
    CommentEditor.EventListener commentListener = new CommentEditor.EventListener() {

        @Override
        public void onDismissed(CommentEditor editor, boolean hasCommentPending) {
            if (hasCommentPending) {
                // The trail id is saved here so a later error 6 can be matched to the trail that
                // was being commented on.
                pendingTrailId = toolbar.getTrailId();
            }
        }

        @Override
        public void onCommentPosted(CommentEditor editor, Result result) {

            if (result.OK()) {
                int news_id = Q.getValue(result.getData_oMap(), "nid", Number.class).intValue();
                // The toolbar may have been rebound by showPage while posting, so the count only
                // rises if the returned nid is still the trail on screen.
                if (news_id == toolbar.getTrailId()) {
                    toolbar.incrementCommentCount();
                }

                UIHelper.showToast(getContext(), "评论成功发布");

            } else if (result.getErrorCode() == 6 && pendingTrailId == toolbar.getTrailId()) {
                AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
                builder.setTitle("根据相关政策规定，此新闻需登录后评论");
                builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The editor is shown again before login opens, so the pending comment can
                        // be resent afterwards.
                        aq.show(toolbar.getCommentEditor());
                        UIHelper.showLogin(getContext(), null);
                    }
                });
                builder.setNegativeButton("取消", null);
                aq.show(builder.create());
            } else {
                UIHelper.showToast(getContext(), "评论未成功: " + result.getErrorMessage());
            }
            // Cleared after every outcome so an old pending id cannot match a later error.
            pendingTrailId = 0;
        }
    };

}
