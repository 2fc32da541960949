/*
 * Shows the article list of one subscription source under a banner that follows the list when it
 * is pulled down. initData reads the source id and subscription state from the intent. Each page
 * response fills the dingyueHao header model, updates the title, banner and button, and then goes
 * to the base list through parseJsonAsync. A touch hook on the refresh view moves the banner frame
 * and fades a cover image as the list's first child moves. The subscribe button goes through
 * LoginUtils.checkLogin, hands dingyueHao to DingyueManager and then redraws its label.
 */
package cn.dordator.news.feature.dingyue;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.bean.news.NewsList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.feature.news.support.NewsListAdapter;
import cn.dordator.news.feature.news.support.NewsVideoListAdapter;
import cn.dordator.news.feature.news.support.SubNewsImageListAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.refreshrecyclerview.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;

public class CategoryDingyueInfo extends LsBaseListRecyclerViewFragment<NewsItem> {
    /**
     * Source id from the "dingyue_id" extra; it fills the request path in loadPage and picks the
     * row adapter in createAdapter.
     */
    int dingyueId;
    boolean videoType;
    /**
     * Subscription state, starting from the "is_sub" extra (0 when absent). loadPage copies it
     * into dingyueHao on every successful response, so it has to stay in step with any change made
     * on this screen.
     */
    int isSub;
    @BindView(id = R.id.tv_dingyuehao, click = false)
    Button btnDingyue;
    @BindView(id = R.id.titlebar_tv_left, click = true)
    ImageView tvBack;
    @BindView(id = R.id.titlebar_tv, click = false)
    TextView tvTitle;
    @BindView(id = R.id.iv_dingyue_bg)
    ImageView ivDingyueBg;
    @BindView(id = R.id.fl_dingyue_bg)
    FrameLayout flDingyueBg;
    @BindView(id = R.id.header_cover)
    ImageView headerCover;

    /**
     * Header model, parsed again from each page response; its subscription state is then
     * overwritten from isSub.
     */
    DingyueHao dingyueHao = new DingyueHao();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_category_dingyue_info;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the label on each resume so it matches dingyueHao after the user comes back from
        // another screen.
        updateDingyueButton();
    }

    private void setHeaderAlpha(float alpha) {
        // The cover takes the inverse of the given value: 0 leaves it fully opaque and 1 makes it
        // fully transparent.
        headerCover.setAlpha(1 - alpha);
    }

    @Override
    protected void finishRefresh() {
        super.finishRefresh();
    }

    @Override
    protected void initExtraViews() {
        // tvTitle is bound with click=false, so its listener is set here to route taps to
        // widgetClick.
        tvTitle.setOnClickListener(this);
        refreshRecyclerView.setOnActionEvent(new RefreshRecyclerView.OnActionEvent() {

            @Override
            public boolean onActionEvent(MotionEvent event) {
                // Integer division, so this is 102. It goes through DensityUtils.dip2px, and the result
                // bounds how far the background follows the list.
                float headerWidthDpValue = 204 / 2;
                float headerWidth = DensityUtils.dip2px(activity, headerWidthDpValue);
                // Lifting or cancelling the touch starts a timer that tracks the list as it
                // settles; a move updates the header at once.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Y of the list's first child; a value above 0 means the list is still
                        // pulled down.
                        int tran = (int) refreshRecyclerView.getChildAt(0).getY();
                        if (tran > 0) {
                            // Runs for 1000 ms with a tick every 10 ms, about 100 ticks. Each tick
                            // repeats the move logic so the banner and cover keep following the
                            // list while it springs back.
                            CountDownTimer countDownTimer = new CountDownTimer(1000, 10) {
                                public void onTick(long millisUntilFinished) {
                                    float delta = (int) refreshRecyclerView.getChildAt(0).getY() - headerWidth;
                                    if (delta <= 0) {
                                        flDingyueBg.setTranslationY((int) refreshRecyclerView.getChildAt(0).getY());
                                        float alphaDelta = refreshRecyclerView.getChildAt(0).getY();
                                        float candidateAlpha = alphaDelta / 400f;
                                        float alpha = 2 * clamp(candidateAlpha, 0, 1);
                                        setHeaderAlpha(alpha);
                                    }
                                }

                                public void onFinish() {
                                }
                            };
                            countDownTimer.start();
                        } else {
                            Log.d("devtag", "at the top = ");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float delta = (int) refreshRecyclerView.getChildAt(0).getY() - headerWidth;
                        // The banner frame follows only while the first child's y stays at or
                        // below headerWidth; beyond that it keeps its last position.
                        if (delta <= 0) {
                            flDingyueBg.setTranslationY((int) refreshRecyclerView.getChildAt(0).getY());
                            float alphaDelta = refreshRecyclerView.getChildAt(0).getY();
                            float candidateAlpha = alphaDelta / 400f;
                            // y / 400 is clamped to 0..1 and then doubled. Example: y = 100 gives
                            // 0.25, doubled to 0.5, so the cover is left at alpha 0.5; y = 200
                            // gives 1.0 and a fully transparent cover.
                            float alpha = 2 * clamp(candidateAlpha, 0, 1);
                            setHeaderAlpha(alpha);
                        }
                        break;
                }
                return false;
            }
        });
        super.initExtraViews();
    }

    public float clamp(float value, float min, float max) {
        // Example: clamp(1.3f, 0, 1) returns 1 and clamp(-0.2f, 0, 1) returns 0.
        return Math.max(min, Math.min(value, max));
    }

    @Override
    protected ListEntityInterface<NewsItem> parseList(String responseString) throws HttpResponseResultException {
        return Parser.parseEntity(new NewsList(), responseString);
    }

    private void cancelParserTask() {
        // Binds the title, banner and button from dingyueHao; loadPage calls it after every
        // successful header parse, so it runs again for each page.
        tvTitle.setText(dingyueHao.getTitle());
        ImageLoaderUtil.displayUrl(dingyueHao.getBanner(), ivDingyueBg);

        btnDingyue.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                    @Override
                    public void onLoginSuccess() {
                        // Runs only after the login check reports success. isSub is refreshed from
                        // dingyueHao so the next page load, which writes isSub back into
                        // dingyueHao, keeps the state dingyueHao now holds.
                        DingyueManager.setCurrentHao(dingyueHao);
                        isSub = dingyueHao.getSubscribeState();
                        updateDingyueButton();
                    }
                });
            }
        });
        updateDingyueButton();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        // tvBack is bound with click=true and tvTitle gets its listener in initExtraViews, so both
        // taps arrive here.
        if (tvBack.getId() == v.getId()) {
            goBack();
        } else if (v.getId() == tvTitle.getId()) {
            onTitleClick();
        }
    }

    private void updateDingyueButton() {
        // Colour and border are the same in both states; only the text follows isSubscribed().
        btnDingyue.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
        btnDingyue.setBackgroundResource(R.drawable.border_trans_dingyue_grey);
        if (dingyueHao.isSubscribed()) {
            btnDingyue.setText("已订阅");
        } else {
            btnDingyue.setText("+ 订阅");
        }
    }

    @Override
    protected LsBaseRecyclerViewAdapter<NewsItem> createAdapter() {
        // dingyueId picks the row layout: 1297 gets the video adapter, the ids listed next get the
        // image adapter, and any other id gets the plain news adapter.
        if (dingyueId == 1297) {
            return new NewsVideoListAdapter(activity, refreshRecyclerView.getRecyclerView(), new ArrayList<NewsItem>());
        } else if (dingyueId == 1407 || dingyueId == 1418 || dingyueId == 1419 || dingyueId == 3580 || dingyueId == 6091 || dingyueId == 6092 || dingyueId == 153 || dingyueId == 380 || dingyueId == 8016) {
            //如果是大图样式
            return new SubNewsImageListAdapter(activity, refreshRecyclerView.getRecyclerView(), new ArrayList<NewsItem>());
        } else {
            return new NewsListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<NewsItem>());
        }
    }

    @Override
    protected void resolveParamType(boolean more) {
        super.resolveParamType(more);
    }

    @Override
    protected void loadPage(int pageNum) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", pageNum);


        // The dingyueId text passed as the last argument goes with the %s in the path.
        requestGet("news/subscribe/category/%s", params, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                try {
                    // The header is read from data.extras.subintro of the same response. A missing
                    // key throws JSONException, which is only printed, and the list below is still
                    // parsed.
                    dingyueHao.parseJson(new JSONObject(t).getJSONObject("data").getJSONObject("extras").getJSONObject("subintro"));
                    // Set after parseJson so the value from isSub replaces whatever state
                    // parseJson read.
                    dingyueHao.setSubscribeState(isSub);
                    cancelParserTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parseJsonAsync(t);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        }, dingyueId + "");
    }

    @Override
    protected synchronized void initData() {
        super.initData();
        dingyueId = getActivityIntent().getIntExtra("dingyue_id", -1);
        videoType = getActivityIntent().getBooleanExtra("video_type", false);
        isSub = getActivityIntent().getIntExtra("is_sub", 0);
        // -1 is the default when no "dingyue_id" extra was passed, and it leads to goBack.
        if (dingyueId == -1) {
            goBack();
        }
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // The base title bar is hidden because this layout has its own title, back button and
        // banner views.
        getTitleBuilder().getTitleBarView().setVisibility(View.GONE);
        refreshRecyclerView.setKeepHeaderWhenRefresh(false);
        headerCover.setVisibility(View.VISIBLE);
        loadNotes();
    }

    private void loadNotes() {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // The source id is sent as "id"; both callbacks only pass on to the default HttpCallBack
        // handling.
        paramsMap.put("id", dingyueId);
        requestGet("news/subscribe/notes", paramsMap, true, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
            }

        });
    }

    @Override
    protected void onItemClicked(View v, NewsItem news, int position) {
        // After the link is opened, the item is marked read and the tapped row is rebound so its
        // read state is redrawn.
        LinkUtils.openLink(activity, news.getLink());
        Utils.markNewsRead(news.getId());
        adapter.notifyItemChanged(position);
    }
}
