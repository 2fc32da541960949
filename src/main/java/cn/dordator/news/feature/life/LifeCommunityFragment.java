/*
 * Shows one life-community topic as a header above a paged list of questions fetched from
 * ask/lifecommunity/%s, with communityId filling the path. parseList parses each response and also
 * stores the topic, related news and total count in fields. onListUpdated then fills the header
 * from those fields on page 1 and reveals the share icon. Clicks on the bottom comment bar, the
 * share icon and the header author all go through widgetClick. There, asking is limited to the
 * topic's from/to time window and to users other than the topic owner. The owner instead answers a
 * question by long-pressing it.
 */
package cn.dordator.news.feature.life;

import android.content.Intent;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.life.LifeCommunityItem;
import cn.dordator.news.bean.life.LifeCommunityList;
import cn.dordator.news.bean.life.LifeCommunityTopic;
import cn.dordator.news.bean.life.LifeRelatedNewsList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.life.support.LifeCommunityAdapter;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;

public class LifeCommunityFragment extends LsBaseListRecyclerViewFragment<LifeCommunityItem> implements LifeCommunityAdapter.ClickListener {

    /**
     * Community Id.
     */
    public static final String LIFE_COMMUNITY_ID_KEY = "life_community_id_key";

    /**
     * Taken from the intent extra, with 0 when the extra is missing. It fills the request path and
     * is passed to the question composer.
     */
    private int communityId;

    /*
    View
     */
    private TextView nameView;
    private TextView categoryView;
    private TextView contentView;
    private TextView timeBottomView;
    private ImageView avatarView;
    private TextView statusView;
    private TextView countView;
    private TextView askTimeView;
    private LinearLayout relatedNewsLayout;
    private LinearLayout relatedNewsContainer;
    private View dividerView;

    @BindView(id = R.id.tv_comment_count)
    TextView mTvCommentCount;

    /*
    Data
     */
    private LifeCommunityTopic topic;
    /**
     * These three data fields are written only by parseList and read by the binders and click
     * handlers. They stay null or 0 until the first response parses.
     */
    private LifeRelatedNewsList relatedNews;
    private int questionCount;

    @Override
    protected void initArguments() {
        communityId = getActivityIntent().getIntExtra(LIFE_COMMUNITY_ID_KEY, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_life_detail;
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        mTvCommentCount.setVisibility(View.GONE);
        mTvEdit.setHint("我要提问");
        this.createTitleBuilder(view).setRightIcon(R.mipmap.icon_more);
        // The more/share icon is added hidden and is first shown in onListUpdated. This keeps the
        // share dialog, which reads topic, from opening before any list update.
        getTitleBuilder().getRightIconView().setVisibility(View.GONE);
    }

    /**
     * Its hint is changed in initWidget.
     */
    @BindView(id = R.id.tv_edit)
    private TextView mTvEdit;

    @Override
    protected void configureAdapterManager(RefreshRecyclerAdapterManager adapterManager) {
        // The header is inflated once and added to the adapter manager, so it scrolls with the
        // question list.
        View headerView = View.inflate(activity, R.layout.v_life_gap_detail, null);
        nameView = (TextView) headerView.findViewById(R.id.tv_name);
        categoryView = (TextView) headerView.findViewById(R.id.tv_category_name);
        contentView = (TextView) headerView.findViewById(R.id.tv_content);
        timeBottomView = (TextView) headerView.findViewById(R.id.tv_time_bottom);
        avatarView = (ImageView) headerView.findViewById(R.id.iv_avatar);
        askTimeView = (TextView) headerView.findViewById(R.id.tv_ask_time);
        countView = (TextView) headerView.findViewById(R.id.tv_count);
        statusView = (TextView) headerView.findViewById(R.id.tv_status);
        relatedNewsLayout = (LinearLayout) headerView.findViewById(R.id.ll_related_news);
        relatedNewsContainer = (LinearLayout) headerView.findViewById(R.id.ll_related_news_container);
        dividerView = headerView.findViewById(R.id.v_divider_block);

        Utils.applyViewFilter(askTimeView);
        Utils.applyViewFilter(statusView);

        adapterManager.addHeaderView(headerView);
    }

    @Override
    protected void onListUpdated() {
        // The header is filled only on page 1. Later pages just append questions and keep the
        // header as bound.
        if (currentPage == 1) {
            if (topic != null) {
                bindTopic();
            }
            // The related-news section and its divider are shown only when the item list is
            // non-null and non-empty. Otherwise both are hidden, which resets them after a
            // refresh.
            if ((relatedNews != null) && (relatedNews.getItems() != null) && (!relatedNews.getItems().isEmpty())) {
                bindRelatedNews();
                relatedNewsLayout.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                relatedNewsLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
            // Renders as "共N个提问" (N questions in total). For example, a total of 12 gives
            // "共12个提问". The total comes from the response, not from the rows loaded so far.
            countView.setText(String.format("共%s个提问", questionCount));
        }

        /*
        click actionsheet handler
        */
        getTitleBuilder().getRightIconView().setVisibility(View.VISIBLE);
        // The right icon's clicks are routed to widgetClick, where they open the share dialog.
        getTitleBuilder().setRightClickListener(this);

        super.onListUpdated();
    }

    private void showShareDialog() {
        // The share bean comes from the topic, with the topic id as a string and "life" as the
        // sharing parameters.
        new ActionSheetShareDialog(activity, activity).
                setShareBean(topic.getShare().setWechatParams(topic.getId() + "", "life")).
                createSheet().
                show();
    }

    private void bindTopic() {
        nameView.setText(topic.getNickname());
        // Name and avatar clicks go to widgetClick, which opens the author's homepage unless the
        // author is an editor.
        nameView.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        statusView.setText(topic.getStatusDesc());
        // Any status other than "进行中" (in progress), compared after trimming, gets the grey
        // background. The in-progress status keeps the layout's background.
        if (!"进行中".equalsIgnoreCase(topic.getStatusDesc().trim())){
            statusView.setBackgroundResource(R.drawable.half_corner_bg_grey);
        }


        timeBottomView.setText(Utils.formatDateTimeSlashAlt(topic.getPublishedAt() + ""));

        Spannable emojies = InputHelper.displayEmoji(AppContext.getInstance().getResources(), topic.getText());

        contentView.setText(emojies);

        categoryView.setText(topic.getCategoryName());
        ImageLoaderUtil.displaySized(URLs.getThumbUrl(topic.getAvatar(), 40.0F), avatarView, 40, 40);
        // Shows the question window as "提问时间: from-to", with both ends formatted as slash dates.
        askTimeView.setText("提问时间: " + Utils.formatDateSlash(topic.getFromTime() + "") + "-" + Utils.formatDateSlash(topic.getToTime() + ""));
    }

    private void bindRelatedNews() {
        relatedNewsLayout.setVisibility(View.VISIBLE);
        // Clearing first keeps a page-1 refresh from adding the links a second time.
        relatedNewsContainer.removeAllViews();
        // Each item adds a clickable title and then a 1-pixel divider, so n items give 2n children
        // with a divider after the last one too.
        for (final LifeRelatedNewsList.LifeRelatedNewsItem newsItem : relatedNews.getItems()) {
            //add TextView
            TextView tv = new TextView(activity);
            tv.setText(newsItem.getTitle());
            tv.setTextColor(getResources().getColor(R.color.text_color));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkUtils.openLink(activity, newsItem.getLink());
                }
            });
            relatedNewsContainer.addView(tv);
            //add Divider
            View v = new View(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // The dimension is in pixels and is used as both the top and the bottom margin of each
            // divider.
            int topBottom = (int) AppContext.getInstance().getResources().getDimension(R.dimen.box_border_margin);
            params.setMargins(0, topBottom, 0, topBottom);
            v.setLayoutParams(params);
            v.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_3));
            relatedNewsContainer.addView(v);

        }
    }

    @Override
    protected ListEntityInterface<LifeCommunityItem> parseList(String response) throws HttpResponseResultException {
        LifeCommunityList list = Parser.parseEntity(new LifeCommunityList(), response);
        // When parsing yields null, the topic, related news and count from the previous response
        // are kept.
        if (list != null) {
            relatedNews = list.getRelatedNews();
            topic = list.getTopic();
            questionCount = list.getTotal();
        }
        return list;
    }

    @Override
    protected LsBaseRecyclerViewAdapter<LifeCommunityItem> createAdapter() {
        return new LifeCommunityAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<LifeCommunityItem>(), this);
    }

    @Override
    protected void loadPage(int pageIndex) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", pageIndex);

        // communityId, as a string, fills the %s in the path, and page is sent as a query
        // parameter.
        requestGet("ask/lifecommunity/%s", params, false, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                LifeCommunityFragment.this.parseJsonAsync(result);
                super.onSuccess(result);
            }

            @Override
            public void onFailure(int i, String strMsg) {
                // Unlike success, failure tells the base class the load failed before the default
                // callback handling runs.
                LifeCommunityFragment.this.onLoadFailed();
                super.onFailure(i, strMsg);
            }
        }, communityId + "");
    }

    @Override
    protected void onItemClicked(View view, LifeCommunityItem item, int position) {

        Map<String, Object> args = new HashMap<>();
        // A row tap opens the question's detail page with the question's id.
        args.put("life_id_key", item.getId());

        LsSimpleBackActivity.startActivity(activity, args, SimpleBackPage.LIFE_DETAIL);
    }

    @Override
    protected boolean isListEmpty() {
        // Returns false whatever the item count, so the base class's empty-list handling does not
        // apply here.
        return false;
    }

    @Override
    protected void onItemLongClicked(View view, final LifeCommunityItem item, int position) {
        // Only the topic owner gets the answer popup. The check reads topic, so topic must already
        // be loaded when a row is long-pressed.
        if (topic.getUserId() == UserManager.getUserId()) {
            final PopupWindowUtil popup = new PopupWindowUtil(view);
            popup.setOutsideTouchable(true);
            popup.setBackgroundDrawable(AppContext.getInstance().getResources().getDrawable(R.drawable.msg_bg4));
            TextView tv = new TextView(activity);
            tv.setText("我要回答");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is dismissed before the composer opens, so it doesn't stay over
                    // the screen when the user returns.
                    popup.dismiss();
                    openReplyToReply(item);
                }
            });
            tv.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_4));
            popup.setContentView(tv);
            popup.showAtLocationCenter();
        }
    }

    private void openReplyToReply(LifeCommunityItem item) {
        // Repeats the owner check and also requires a login before opening the no-image composer.
        // It sends the topic id, the reply type and the question id as the second id.
        if (UserManager.isLoggedIn() && topic.getUserId() == UserManager.getUserId()) {
            Map<String, Object> args = new HashMap<>();
            args.put("bundle_key_id", topic.getId());
            args.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_LIFE_COMMUNITY_REPLY);
            args.put("bundle_key_second_id", item.getId());
            LsSimpleBackActivity.startFragmentForResult(this, args, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
        }
    }

    @Override
    protected void widgetClick(View v) {
        if (v.getId() == mLlComment.getId()) {
            // A topic owner who is logged in can't ask their own topic, and the time window is
            // checked only for other users.
            if (UserManager.isLoggedIn() && UserManager.getUserId() == topic.getUserId()) {
                showToast("抱歉，不能给自己提问哦～");
            } else {
                // Times are compared in whole seconds. For example, with fromTime 1000, toTime
                // 2000 and now 2500, the "ended" toast shows. At exactly 1000 or 2000 the composer
                // still opens.
                if (System.currentTimeMillis() / 1000 > topic.getToTime()) {
                    showToast("提问时间已结束，感谢您的关注！");
                } else if (System.currentTimeMillis() / 1000 < topic.getFromTime()) {
                    showToast("提问时间未开始，感谢您的关注！");
                } else {
                    openCommentPublish();
                }
            }

        } else if (v.getId() == getTitleBuilder().getRightIconId()) {
            showShareDialog();
        } else if ((v.getId() == nameView.getId()) || (v.getId() == avatarView.getId())) {
            // The author's homepage opens only for non-editor authors, and anonymous is always
            // false for the topic author.
            if (!topic.isEditor()) {
                Intent intent = new Intent(activity, UserHomePageActivity.class);
                intent.putExtra("bundle_key_user_id", topic.getUserId());
                intent.putExtra("bundle_key_user_name", topic.getNickname());
                intent.putExtra("bundle_key_avatar", topic.getAvatar());
                intent.putExtra("bundle_key_anonymous", false);
                activity.startActivity(intent);
            }
        }
        // The base class's click handling runs after this screen's own, for every click.
        super.widgetClick(v);
    }

    /**
     * click = true makes clicks on the bottom comment bar reach widgetClick.
     */
    @BindView(id = R.id.ll_comment, click = true)
    ViewGroup mLlComment;

    private void openCommentPublish() {
        Map<String, Object> args = new HashMap<>();
        // Questions are posted against the community id with the life-community type, on the
        // no-image composer, with request code 9009.
        args.put("bundle_key_id", communityId);
        args.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_LIFE_COMMUNITY);
        LsSimpleBackActivity.startFragmentForResult(this, args, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    /**
     * This overload comes from the adapter's ClickListener and opens the question author's
     * homepage. The base-class onItemClicked opens the question detail instead.
     */
    @Override
    public void onItemClick(LifeCommunityItem item) {
        if (!item.isEditor()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", item.getUserId());
            intent.putExtra("bundle_key_user_name", item.getNickname());
            intent.putExtra("bundle_key_avatar", item.getAvatar());
            intent.putExtra("bundle_key_anonymous", item.isHidden());
            intent.putExtra("bundle_key_device_id", item.getDeviceId());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onReplyClick(LifeCommunityItem.ReplyEntity reply) {
        // Reply authors who are editors open nothing. For others, the reply's anonymous flag and
        // device id are passed along with the id, name and avatar.
        if (!reply.isEditor()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", reply.getUserId());
            intent.putExtra("bundle_key_user_name", reply.getNickname());
            intent.putExtra("bundle_key_avatar", reply.getAvatar());
            intent.putExtra("bundle_key_anonymous", reply.isAnonymous());
            intent.putExtra("bundle_key_device_id", reply.getDeviceId());
            activity.startActivity(intent);
        }
    }
}
