/*
 * Shows the hotline feed as a paged list whose list header holds a slide pager, two entry links
 * and a focus caption. loadPage fetches "trail/homepage" for a page number and passes the response
 * to parseJsonAsync. parseList then reads both the slide list and the item list from that same
 * string and keeps the slides in parsedSlides. onListUpdated copies those slides into the header
 * only when the first page is loaded. Row taps from HotLineListAdapter come back through the
 * listener methods, which open detail, comment, video, link or profile screens, or send an upvote
 * after raising the count on screen first.
 */
package cn.dordator.news.home;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.bean.hotline.SlideList;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.user.userhomepage.UserHomePageActivity;
import cn.dordator.news.home.support.HotLineListAdapter;
import cn.dordator.news.home.support.HotLineSlideViewPageAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;

/**
 * Serves as the row adapter's click listener, handed over in createAdapter, and as the tab
 * listener whose callbacks reset the title bar or reload the first page.
 */
public class HotLineFragment extends LsBaseListRecyclerViewFragment<HotLineList.HotLineItem>
    implements MainActivity.OnTabSelectedListener, HotLineListAdapter.OnHotlineClickListener
{

    /**
     * Built only on the first configureAdapterManager call and reused afterwards, so a newly
     * inflated header pager gets the same adapter and its current slides.
     */
    private HotLineSlideViewPageAdapter slideAdapter;
    private TextView focusText;
    /**
     * Slides the header is showing. onPageSelected indexes it by pager position, so it must be the
     * same list the adapter holds; onListUpdated keeps that true by giving both the same
     * reference.
     */
    private List<SlideList.Slide> slides = new ArrayList<>();
    /**
     * Written by parseList and read by onListUpdated; volatile makes the write visible when the
     * two run on different threads. A response without a slide list leaves the previous value in
     * place.
     */
    private volatile List<SlideList.Slide> parsedSlides = new ArrayList<>();

    @Override
    protected void configureAdapterManager(RefreshRecyclerAdapterManager manager)
    {

        // The header view is inflated anew on each call; only the slide adapter is guarded against
        // re-creation.
        View headerView = View.inflate(activity, R.layout.v_hotline_head, null);
        Utils.applyViewFilter(headerView.findViewById(R.id.tv_tip));
        LinearLayout revelation = headerView.findViewById(R.id.ll_revelation);
        LinearLayout discuss = headerView.findViewById(R.id.ll_discuss);
        revelation.setOnClickListener(this);
        discuss.setOnClickListener(this);

        HackyViewPager pager = headerView.findViewById(R.id.hvp_topic);
        focusText = headerView.findViewById(R.id.tv_focus);

        if (slideAdapter == null)
        {
            // Starts with no slides; onListUpdated fills it once the first page has been parsed.
            slideAdapter = new HotLineSlideViewPageAdapter(pager, new ArrayList<SlideList.Slide>(), R.layout.item_topic_today);
            slideAdapter.setOnItemClickedListener(new HotLineSlideViewPageAdapter.OnItemClickedListener()
            {
                @Override
                public void onItemClicked(SlideList.Slide slide)
                {
                    LinkUtils.openLink(activity, slide.getLink());

                }
            });
        }

        pager.setAdapter(slideAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            @Override
            public void onPageSelected(int i)
            {
                // A slide with focus 120 shows "120人参与".
                focusText.setText(slides.get(i).getFocus() + "人参与");
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        manager.addHeaderView(headerView);
    }

    @Override
    protected void widgetClick(View v)
    {
        // Both entries open the same list page and differ only in the type string, "trail" or
        // "subject". super.widgetClick runs for every id, these two included.
        Map<String, Object> params = new HashMap<String, Object>();
        switch (v.getId())
        {

            case R.id.ll_revelation:
                params.put("bundle_key_type", "trail");
                LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.HOT_LINE_LIST);
                break;
            case R.id.ll_discuss:
                params.put("bundle_key_type", "subject");
                LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.HOT_LINE_LIST);
                break;

            default:
                break;
        }
        super.widgetClick(v);
    }

    @Override
    protected void onListUpdated()
    {
        // The header changes only with the first page, so loading page 2 or later leaves the
        // slides as they were.
        if (currentPage == 1)
        {
            // The field and the adapter get the same list, which keeps onPageSelected's index
            // within what the pager shows.
            slides = parsedSlides;
            slideAdapter.setData(slides);

            if (!slides.isEmpty())
            {
                // The pager starts on the first slide, so its caption is set here. An empty list
                // leaves the old caption untouched.
                focusText.setText(slides.get(0).getFocus() + "人参与");
            }
        }
        super.onListUpdated();
    }

    @Override
    protected ListEntityInterface<HotLineList.HotLineItem> parseList(String responseStr)
            throws HttpResponseResultException
    {

        // The same response is parsed twice, once for slides and once for items. If the slide
        // parse returns null, the slides from an earlier response are kept.
        SlideList slideList = Parser.parseEntity(new SlideList(), responseStr);
        if (slideList != null)
        {
            parsedSlides = slideList.getItems();
        }
        return Parser.parseEntity(new HotLineList(), responseStr);
    }


    @Override
    protected LsBaseRecyclerViewAdapter<HotLineList.HotLineItem> createAdapter()
    {
        return new HotLineListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<HotLineList.HotLineItem>(), this);
    }

    @Override
    protected void loadPage(final int pageCount)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", pageCount);
        requestGet("trail/homepage", params, false, new HttpCallBack()
        {

            @Override
            public void onSuccess(String t)
            {
                // Parsing is handed off here. The items reach the adapter later through parseList
                // and onListUpdated, not through this callback.
                parseJsonAsync(t);
                super.onSuccess(t);
            }


            @Override
            public void onFailure(int errorNo, String strMsg)
            {
                // A failed request goes to onLoadFailed; nothing in parsedSlides or the header
                // changes.
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    @Override
    protected void onItemClicked(View v, HotLineList.HotLineItem data, int position)
    {
        openDetail(data);
    }

    @Override
    public void onTabSelected()
    {
        // Selecting this tab rebuilds the title bar, so coming back to it restores the hotline
        // title and the publish action.
        cancelParserTask();
    }

    @Override
    protected void initWidget(View view)
    {
        super.initWidget(view);

        // The title bar is set after the base widget setup, giving the same title and publish
        // action as tab selection.
        cancelParserTask();
    }

    private void cancelParserTask()
    {
        getTitleBuilder().setRightText("发布");
        getTitleBuilder().setTitle("热线");

        getTitleBuilder().setRightClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new popup is built on each tap of the right action.
                final PopupWindowUtil popupWindow = new PopupWindowUtil(v);
                popupWindow.setOutsideTouchable(true);
                View popView = LayoutInflater.from(activity).inflate(R.layout.view_action_pop_pub, null);
                popView.findViewById(R.id.tv_pop1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Map<String, Object> params = new HashMap<String, Object>();
                        // Both menu entries open the same comment publisher with request code 9009
                        // and differ only in type, 6 or 7. Each dismisses the popup after starting
                        // the screen.
                        params.put("bundle_key_type", 6);
                        LsSimpleBackActivity.startFragmentForResult(HotLineFragment.this, params, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
                        popupWindow.dismiss();
                    }
                });
                popView.findViewById(R.id.tv_pop2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("bundle_key_type", 7);
                        LsSimpleBackActivity.startFragmentForResult(HotLineFragment.this, params, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
                        popupWindow.dismiss();
                    }
                });
                popupWindow.setContentView(popView);
                popupWindow.showAsDropDownAlt(0, -20);
            }
        });

    }

    @Override
    public void onMediaClick(HotLineList.HotLineItem data)
    {
        // The intent is built on the application context and started from the host activity, with
        // the short video's play URL as an extra.
        Intent intent = new Intent(AppContext.getInstance(), NormalVideoPalyerActivity.class);
        intent.putExtra("video_url", data.getShortVideo().getPlayUrl());
        activity.startActivity(intent);
    }

    @Override
    public void onLikeClick(final HotLineList.HotLineItem data, final int position)
    {
        // The read-id collection also guards likes. An item whose id is already in it is not liked
        // again, and the tap does nothing.
        if (!AppContext.getInstance().getReadIds().contains(data.getId()))
        {
            AppContext.getInstance().getReadIds().add(data.getId());
            // The count and the row change before the request is sent. A failed request undoes
            // the raised count and the stored id.
            data.setGoodAmount(data.getGoodAmount() + 1);
            adapter.notifyItemChanged(position);
            // The item id, converted to text, is passed as the last argument next to the "%s"
            // path.
            requestPost("trail/%s/upvote", null, UserManager.isLoggedIn(), new HttpCallBack()
            {

                @Override
                public void onSuccess(String t)
                {
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg)
                {
                    // If the collection is a List, the Object cast picks removal by value rather
                    // than by index. Example: a tap raises 5 to 6, and a failure brings it back to
                    // 5 and clears the id.
                    AppContext.getInstance().getReadIds().remove((Object) data.getId());
                    data.setGoodAmount(data.getGoodAmount() - 1);
                    adapter.notifyItemChanged(position);
                    super.onFailure(errorNo, strMsg);
                }
            }, data.getId() + "");
        }
    }

    @Override
    public void onMsgClick(HotLineList.HotLineItem data)
    {
        // An item with no comments goes straight to the comment publisher; any other item opens
        // its detail page.
        if (data.getCommentAmount() == 0)
        {
            openCommentPub(data);
        }
        else
        {
            openDetail(data);
        }
    }

    private void openDetail(HotLineList.HotLineItem data)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The detail page is keyed only by the item id.
        params.put("bundle_key_id", data.getId());
        LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.HOT_LINE_INFO);
    }

    private void openCommentPub(HotLineList.HotLineItem data)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // 爆料id
        params.put("bundle_key_id", data.getId());
        // 热点类型
        params.put("bundle_key_type", 4);
        // The publisher gets the item id, type 4 and an image count of 1. It shares request code
        // 9009 with the title-bar publish entries.
        params.put("bundle_key_image_count", 1);
        LsSimpleBackActivity.startFragmentForResult(this, params, SimpleBackPage.COMMON_COMMENT_PUB, 9009);
    }

    @Override
    protected boolean isListEmpty()
    {
        // Always reports a non-empty list, whatever the adapter holds.
        return false;
    }


    @Override
    public void onRelatedClick(HotLineList.HotLineItem data)
    {
        LinkUtils.openLink(activity, data.getAdoptNews().getUrl());
    }

    @Override
    public void onAvatarClick(HotLineList.HotLineItem info)
    {
        // The profile opens only for items that are not editor-checked; for the others an avatar
        // tap does nothing.
        if (!info.isEditorChecked())
        {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("bundle_key_user_id", info.getUid());
            intent.putExtra("bundle_key_user_name", info.getNickname());
            intent.putExtra("bundle_key_avatar", info.getAvatar());
            intent.putExtra("bundle_key_anonymous", info.isAnonymous());
            intent.putExtra("bundle_key_device_id", info.getDeviceId());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onTabReselected()
    {
        // A reselected tab reloads page 1 directly.
        loadPage(1);
    }

}
