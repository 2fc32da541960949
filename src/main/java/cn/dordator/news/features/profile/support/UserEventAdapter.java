/*
 * Fills a list of user events: the base mapping binds avatar, nickname, date and source title, and
 * getView then wires each row's extra controls. Rows whose target description is "爆料" use the
 * trail ding manager and trail endpoints, all others the comment ding manager and comment
 * endpoints. A reply click opens a CommentEditor kept in one field, and eventListener reports the
 * post result or offers login.
 */
package cn.dordator.news.features.profile.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.bean.UserEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.widget.LsAPIPagerAdapter;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

public class UserEventAdapter extends LsAPIPagerAdapter {
  private CommentEditor commentEditor;

  /**
   * The two arrays pair up by index, so the data key "created_at" fills R.id.date, and so on.
   */
  public UserEventAdapter(Context c) {
    super(c);
    this.setItemLayout(R.layout.item_user_event);
    this.setMapping(new String[] {
        "avatar", "nick_name", "created_at", "target_source_title",
    }, new int[] {
        R.id.avatar, R.id.nick_name, R.id.date, R.id.target_source_title,
    });
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    final AQuery query = Q.createQuery(v);
    // The row's raw item is wrapped as a UserEvent; isTrail, targetId and targetSourceId then
    // drive every control below.
    final UserEvent event = UserEvent.newInstance(items.get(position));
    final boolean isTrail = "爆料".equals(event.getTargetDescription());
    final int targetId = Utils.toIntSafe(event.getTargetId());
    final int targetSourceId = Utils.toIntSafe(event.getTargetSourceId());
    // The operator container is shown only for events "评论" or "回复" and hidden for all other
    // events.
    if (event.getEvent().equals("评论") || event.getEvent().equals("回复")) {
      query.id(R.id.operator_container).visible();
    } else {
      query.id(R.id.operator_container).gone();
    }
    query.id(R.id.target_source_type).text(event.getTargetDescription() + ":");
    query.id(R.id.event).text(event.getEventDescription());
    query.id(R.id.content).text(Html.fromHtml(event.getContent()));
    // A target already recorded in the local ding manager shows "已顶" disabled; otherwise a click
    // marks the button, records the ding locally and posts the target id.
    if (isTrail) {
      if (AppContext.trailCommentDingManager.isDinged(targetId)) {
        query.id(R.id.ding).text("已顶").enabled(false);
      } else {
        query.id(R.id.ding).text("顶").enabled(true).clicked(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The button is disabled first and the manager is checked again, so a target already
            // recorded is not posted a second time.
            query.id(R.id.ding).text("已顶").enabled(false);
            if (AppContext.trailCommentDingManager.isDinged(targetId)) {
              return;
            }
            AppContext.trailCommentDingManager.addDing(targetId);
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", "" + targetId);
            Q.ajax(query, URLs.getApiUrl("trail/comment_ding"), params, null, null, null);
          }
        });
      }
    } else {
      // Non-trail targets use dingcaiManager and send act=ding to comment/dingcai alongside the
      // id.
      if (AppContext.dingcaiManager.isDing(targetId)) {
        query.id(R.id.ding).text("已顶").enabled(false);
      } else {
        query.id(R.id.ding).text("顶").enabled(true).clicked(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            query.id(R.id.ding).text("已顶").enabled(false);
            if (AppContext.dingcaiManager.isDing(targetId)) {
              return;
            }
            AppContext.dingcaiManager.addDing(targetId);
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", "" + targetId);
            params.put("act", "ding");
            Q.ajax(query, URLs.getApiUrl("comment/dingcai"), params, null, null, null);
          }
        });
      }
    }

    // Each click builds a fresh CommentEditor posting to the trail or comment endpoint, with
    // targetSourceId as the target and targetId as the comment being replied to.
    query.id(R.id.reply).enabled(true).clicked(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isTrail) {
          commentEditor = new CommentEditor(context, "trail/post_comment");
        } else {
          commentEditor = new CommentEditor(context, "comment/post");
        }
        commentEditor.setTargetId(targetSourceId);
        commentEditor.setCommentId(targetId);
        commentEditor.setEventListener(eventListener);
        query.show(commentEditor);
      }
    });

    UIHelper.applyClickEffect(query.id(R.id.title_container).getView());
    // Tapping the title area opens the event's URL through Q.openUri.
    query.id(R.id.title_container).enabled(true).clicked(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Q.openUri(context, Uri.parse(event.getUrl()), null);
      }
    });
    return v;
  }

  /**
   * Shared by every editor this adapter creates.
   */
  private CommentEditor.EventListener eventListener = new CommentEditor.EventListener() {

    @Override
    public void onDismissed(CommentEditor sender, boolean canceled) {
      // Dismissal, whether canceled or not, resets the editor's comment id to 0.
      sender.setCommentId(0);
    }

    @Override
    public void onCommentPosted(CommentEditor sender, Result result) {
      if (result.OK()) {
        UIHelper.showToast(context, "回复成功");
      } else {
        // Error code 6 opens a dialog whose positive button shows the login screen; any other
        // failure shows a toast with the result's error message.
        if (result.getErrorCode() == 6) {
          AlertDialog.Builder dlg = UIHelper.createDialogBuilder(context);
          dlg.setTitle("根据相关政策规定，此新闻需登录后评论");
          dlg.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              UIHelper.showLogin(context, null);
            }
          });
          dlg.setNegativeButton("取消", null);
          dlg.create().show();
        } else {
          UIHelper.showToast(context, "回复未成功: " + result.getErrorMessage());
        }
      }
    }
  };
}
