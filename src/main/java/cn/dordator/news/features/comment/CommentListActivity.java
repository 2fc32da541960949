/*
 * Shows a news item's comments in a paged list whose API URL is built from the id in the VIEW
 * intent, with two tabs that switch between newest and hot-first order by rebuilding the URL and
 * refreshing. Tapping a comment records it in selectedItem and pops a quick-action grid for ding,
 * cai or reply. Ding and cai bump the counters locally and post to comment/dingcai. Reply sets
 * replyMode and points the toolbar's comment editor at that comment. When the editor is dismissed
 * after a successful post, a local placeholder comment is inserted at the top. The editor is then
 * reset to target the news item, and selectedItem and replyMode are cleared.
 */
package cn.dordator.news.features.comment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListAdapter;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.support.LsCommentListAdapter;
import cn.dordator.news.features.news.NewsToolbar;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsQuickActionGrid;
import cn.dordator.news.widget.LsScrollNavigation;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommentListActivity extends BaseActivity
{

  // widgets
  LsSimpleAdapterList adapterList;
  NewsToolbar toolbar;
  // helpers
  LsQuickActionGrid actionGrid;
  LsScrollNavigation scrollNav;
  /**
   * Tab entries, where index 0 is newest and index 1 is hot-first, matching the navIndex check in
   * navTapListener.
   */
  List<Map<String, Object>> navItems;
  // for popbar targets
  Map<String, Object> selectedItem;
  int navIndex;
  // states
  int newsId = 0;
  boolean canComment = false;
  /**
   * True only between a reply click and the editor's dismissal, so a posted text quotes
   * selectedItem only when it was a reply.
   */
  boolean replyMode = false;

  /**
   * Only onSuccess acts. It shows a toast when the first page reports a total of 0, so the empty
   * notice fires once for an empty list and not on later pages.
   */
  LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {

    @Override
    public void onRequestStart(String api, int requestType, Object cache){
    }

    @Override
    public void onSuccess(String api, Result result){
      final Result.CommonPager pager = (Result.CommonPager) result.makePager();
      int pageNumber = pager.page;
      int pageCount = pager.total;
      if (pageNumber == 1 && pageCount == 0) {
        UIHelper.showToast(getContext(), "暂无评论");
      }
    }

    @Override
    public void onFailure(String api, AjaxStatus status){
    }
  };
  // for comment editor
  CommentEditor.EventListener commentEditorListener = new CommentEditor.EventListener() {

    @Override
    public void onDismissed(CommentEditor commentEditor, boolean succeed){
      // The typed text becomes a local placeholder, and it nests under the tapped comment only in
      // reply mode. Resetting the comment id to 0 makes the next post target the news item rather
      // than the last replied comment.
      if (succeed) {
        appendLocalComment(replyMode ? selectedItem : null, commentEditor.getText());
      }
      toolbar.getCommentEditor().setCommentId(0);
      selectedItem = null;
      replyMode = false;
    }

    @Override
    public void onCommentPosted(CommentEditor commentEditor, Result result){
      // Re-targets the editor at the news item after every post, whatever the result.
      toolbar.getCommentEditor().setTargetId(newsId);
      adapterList.startRefresh(false);
      if (!result.OK()) {
        // Error code 6 gets a login prompt. Any other failure shows the server's message in a
        // toast.
        if (result.getErrorCode() == 6) {
          AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
          builder.setTitle("根据相关政策规定，此新闻需登录后评论");
          builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton){
              UIHelper.showLogin(getContext(), null);
            }
          });
          builder.setNegativeButton("取消", null);
          aq.show(builder.create());
        } else {
          UIHelper.showToast(getContext(), "评论未成功: " + result.getErrorMessage());
        }
      }
    }
  };
  QuickActionWidget.OnQuickActionClickListener popbarListener = new QuickActionWidget.OnQuickActionClickListener() {

    @Override
    public void onQuickActionClicked(QuickActionWidget source, int position){
      // Ignores clicks when no comment was tapped or a vote already cleared the selection.
      if (selectedItem == null) {
        return;
      }
      // Fetches the tapped cell inside the grid so the floating "+1" animation starts from that
      // button. Positions follow the order the actions are added in onHandleItemClicked: 0 ding, 1
      // cai, 2 reply.
      View view = ((ViewGroup) Q.createQuery(source.getContentView()).id(R.id.gdi_grid).getView()).getChildAt(position);
      switch (position) {
        case 0: // ding
          onHandlePopbarDingClicked(view);
          break;
        case 1: // cai
          onHandlePopbarCaiClicked(view);
          break;
        case 2: // reply
          onHandlePopbarReplyClicked(view);
          break;
      }
    }
  };
  LsScrollNavigation.OnTappedListener navTapListener = new LsScrollNavigation.OnTappedListener() {

    @Override
    public void onTapped(Map<String, Object> item){
      // The selected tab index decides the URL: 1 appends hot_first=1 and 0 lists newest. The
      // pending request for the old URL is cancelled before a full refresh starts with the new
      // one.
      UIHelper.hideSoftInput(getContext());
      adapterList.resetRefresh();
      navIndex = scrollNav.getSelectedIndex();
      String api;
      if (navIndex == 1) {
        api = URLs.getApiUrl("comment/list") + "?id=" + newsId + "&hot_first=1";

      } else {
        api = URLs.getApiUrl("comment/list") + "?id=" + newsId;
      }
      adapterList.setApi(api);
      adapterList.getAdapterAs(LsAPIPagerAdapter.class).cancelRequest();
      adapterList.startRefresh(true);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    // news parameters come from the view uri
    Intent intent = getIntent();
    Uri data = intent.getData();
    boolean hotFirst = false;
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      newsId = (int) Long.parseLong(data.getQueryParameter("id"));
      canComment = Long.parseLong(data.getQueryParameter("can_comment")) != 0L;
      hotFirst = "1".equals(data.getQueryParameter("hot_first"));
    }

    getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
    setActionBarContentView(R.layout.activity_commentlist);
    setTitle("评论列表");
    navItems = new ArrayList<Map<String, Object>>();
    Map<String, Object> item = new HashMap<String, Object>();
    item.put("title", "最新评论");
    navItems.add(item);
    item = new HashMap<String, Object>();
    item.put("title", "热门评论");
    navItems.add(item);
    scrollNav = (LsScrollNavigation) aq.id(R.id.ls_nav).getView();
    scrollNav.setListener(navTapListener);
    scrollNav.setData(navItems);
    // initialize toolbar
    toolbar = (NewsToolbar) aq.id(R.id.ls_news_toolbar).getView();
    toolbar.setCommentClickCallback("onHandleNewsToolbarCommentClicked");
    toolbar.getCommentEditor().setEventListener(commentEditorListener);
    // hide other buttons
    toolbar.setMoreVisible(false);
    toolbar.setCommentVisible(false);
    toolbar.setShareVisible(false);
    // update news info to make comment available
    Map<String, Object> newsInfo = new HashMap<String, Object>();
    newsInfo.put("news_id", newsId);
    newsInfo.put("comment_count", 0);
    newsInfo.put("can_comment", canComment);
    toolbar.updateNewsInfo(newsInfo);
    toolbar.getCommentEditor().setTargetId(newsId);
    // for adapter list
    adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
    // A hot_first launch preselects the second tab and uses the same URL that navTapListener
    // builds for index 1.
    if (hotFirst) {
      scrollNav.setSelectedItem(1);
      adapterList.setApi(URLs.getApiUrl("comment/list") + "?id=" + newsId + "&hot_first=1");
    } else {
      adapterList.setApi(URLs.getApiUrl("comment/list") + "?id=" + newsId);
    }
    adapterList.setCacheOptions("comments_", 86400 * 2, 150);
    adapterList.setApiEventListener(apiEventListener);
    adapterList.setUseScreenNotice(false); // 不要在屏幕顶部显示通知了
    adapterList.setupView();
    // for action grid
    actionGrid = new LsQuickActionGrid(this);
    actionGrid.setOnQuickActionClickListener(popbarListener);
  }

  @Override
  protected View getScrollableView() {
    return adapterList.getListView();
  }

  /**
   * Comment adapter for this list, with display of the original text switched off.
   */
  public ListAdapter onRunCreateAdapter(){
    LsCommentListAdapter adapter = new LsCommentListAdapter(this);
    adapter.setShowOriginalText(false);
    return adapter;
  }

  /**
   * Turns the item's adapter index into a ListView child index: position - firstVisible +
   * headerCount. For example, item 5 with first visible 3 and one header is child 3. An offscreen
   * row yields a null child and no popup. Local placeholders have negative ids, so they get no
   * popup, although they still become selectedItem.
   */
  public void onHandleItemClicked(Map<String, Object> item){
    // 计算按钮的位置
    // list header was already in, no need for substract one
    int position = adapterList.getAdapterAs(LsSimpleAdapter.class).getItems().indexOf(item);
    if (position >= 0 && adapterList.getChildCount() > 0) {
      Rect viewRect;
      int absPos = position - adapterList.getListView().getFirstVisiblePosition()
        + adapterList.getListView().getHeaderViewsCount();
      View itemView = adapterList.getListView().getChildAt(absPos);
      if (itemView != null) {
        selectedItem = item;
        int commentId = Q.getValue(item, "id", Number.class).intValue();
        if (commentId > 0) {
          viewRect = new Rect();
          itemView.getLocalVisibleRect(viewRect);
          actionGrid.clearAllQuickActions();
          // Labels show whether this comment was already voted on, according to dingcaiManager.
          actionGrid.addQuickAction(new QuickAction(getResources().getDrawable(R.drawable.ico_set_ding), AppContext.dingcaiManager.isDing(commentId) ? "已顶" : "顶"));
          actionGrid.addQuickAction(new QuickAction(getResources().getDrawable(R.drawable.ico_set_cai), AppContext.dingcaiManager.isCai(commentId) ? "已踩" : "踩"));
          actionGrid.addQuickAction(new QuickAction(getResources().getDrawable(R.drawable.ico_set_reply), "回复"));
          actionGrid.setWidth(LayoutParams.MATCH_PARENT);
          actionGrid.setHeight(LayoutParams.WRAP_CONTENT);
          // Places the arrow at half the row's visible height.
          actionGrid.setArrowOffsetY(viewRect.height() / 2);
          actionGrid.show(itemView);
        }
      }
    }
  }

  /**
   * Hides the keyboard whenever the list refreshes.
   */
  public void onRunRefresh(){
    UIHelper.hideSoftInput(this);
  }

  /**
   * Each comment is counted at most once, as tracked by dingcaiManager. The vote is recorded
   * locally before the request is sent with no callbacks. The count and the "_dingcai" label are
   * then rebuilt, so ding 4 and cai 1 become "顶(5) 踩(1)". If the comment was already voted up,
   * nothing happens and selectedItem stays set.
   */
  public void onHandlePopbarDingClicked(View v){
    int commentId = Q.getValue(selectedItem, "id", Number.class).intValue();
    if (!AppContext.dingcaiManager.isDing(commentId)) {
      AppContext.dingcaiManager.addDing(commentId);
      Map<String, String> params = new HashMap<String, String>();
      params.put("id", Q.getValue(selectedItem, "id", Number.class).intValue() + "");
      params.put("act", "ding");
      Q.ajax(aq, URLs.getApiUrl("comment/dingcai"), params, null, null, null);
      int srcDing = Q.getValue(selectedItem, "ding", Number.class).intValue();
      selectedItem.put("ding", srcDing + 1);
      selectedItem.put("_dingcai", StringUtils.concatShared("顶(", ((Number) selectedItem.get("ding")).intValue(), ") 踩(", ((Number) selectedItem.get("cai")).intValue(), ")"));
      adapterList.getAdapterAs(LsSimpleAdapter.class).notifyDataSetChanged();
      UIHelper.showFloatingText(this, "+1", v, R.anim.ding);
      selectedItem = null;
      replyMode = false;
    }
  }

  /**
   * Mirrors the ding handler for cai. For example, ding 4 and cai 1 become "顶(4) 踩(2)", and a
   * repeated cai does nothing.
   */
  public void onHandlePopbarCaiClicked(View v){
    int commentId = Q.getValue(selectedItem, "id", Number.class).intValue();
    if (!AppContext.dingcaiManager.isCai(commentId)) {
      AppContext.dingcaiManager.addCai(commentId);
      Map<String, String> params = new HashMap<String, String>();
      params.put("id", Q.getValue(selectedItem, "id", Number.class).intValue() + "");
      params.put("act", "cai");
      Q.ajax(aq, URLs.getApiUrl("comment/dingcai"), params, null, null, null);
      int srcCai = Q.getValue(selectedItem, "cai", Number.class).intValue();
      selectedItem.put("cai", srcCai + 1);
      selectedItem.put("_dingcai", StringUtils.concatShared("顶(", ((Number) selectedItem.get("ding")).intValue(), ") 踩(", ((Number) selectedItem.get("cai")).intValue(), ")"));
      adapterList.getAdapterAs(LsSimpleAdapter.class).notifyDataSetChanged();
      UIHelper.showFloatingText(this, "+1", v, R.anim.cai);
      selectedItem = null;
      replyMode = false;
    }
  }

  /**
   * Keeps selectedItem set so that onDismissed can quote the replied comment once the editor
   * closes.
   */
  public void onHandlePopbarReplyClicked(View v){
    int commentId = Q.getValue(selectedItem, "id", Number.class).intValue();
    toolbar.getCommentEditor().setCommentId(commentId);
    aq.show(toolbar.getCommentEditor());
    replyMode = true;
  }

  /**
   * Builds a placeholder comment and inserts it at the top before the server list refreshes.
   */
  private void appendLocalComment(Map<String, Object> parentItem, String text){
    String avatar = AppContext.getProperty("app.data.user_avatar");
    // make a new local comment
    final Map<String, Object> item = new HashMap<String, Object>();
    // user info
    item.put("id", -(int) (Math.random() * Integer.MAX_VALUE) - 1);
    item.put("uid", AppContext.getLoginUid());
    item.put("avatar", TextUtils.isEmpty(avatar) ? "" : avatar);
    item.put("nickname", AppContext.getProperty("app.data._user_nickname"));
    // metadata
    item.put("ding", 0);
    item.put("cai", 0);
    item.put("floors", new LinkedList<Map<String, Object>>());
    // Time is stored in seconds.
    item.put("time", DateUtils.currentMillis() / 1000L);
    item.put("is_expand", true);
    // comment
    item.put("text", text);
    item.put("floors_size", 0);
    // The parent is deep-copied through a JSON round trip, so changing the new floors list never
    // touches the displayed parent. The new comment inherits the parent's floors plus one, with
    // the parent appended last as the quoted floor. A parent with floors_size 2 gives 3. When the
    // parent is collapsed, its last floor is dropped before the append.
    if (parentItem != null) {
      Map<String, Object> src = StringUtils.parseJson(StringUtils.toJson(parentItem), Map.class);
      boolean isExpand = Q.getValue(src, "is_expand", Boolean.class).booleanValue();
      List<Map<String, Object>> floors = Q.getValue(item, "floors", List.class);
      item.put("is_expand", isExpand);
      item.put("floors_size", Q.getValue(src, "floors_size", Number.class).intValue() + 1);
      item.put("is_expand", src.get("is_expand"));
      floors.addAll(Q.getValue(src, "floors", List.class));
      // remove the last child floor
      if (!isExpand) {
        floors.remove(floors.size() - 1);
      }
      Map<String, Object> toFloor = new HashMap<String, Object>();
      toFloor.put("id", src.get("id"));
      toFloor.put("uid", src.get("uid"));
      toFloor.put("nickname", src.get("nickname"));
      toFloor.put("text", src.get("text"));
      floors.add(toFloor);
    }
    // activate adapter
    List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
    newItems.add(item);
    LsCommentListAdapter adapter = adapterList.getAdapterAs(LsCommentListAdapter.class);
    adapter.onPageDataReady(newItems);
    item.put("_text2", "发布中");
    adapter.getItems().add(0, item);
    adapter.notifyDataSetChanged();
    adapterList.getListView().setSelection(0);
    UIHelper.hideSoftInput(this);
  }
}
