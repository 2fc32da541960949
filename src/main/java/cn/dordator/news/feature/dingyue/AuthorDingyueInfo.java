/*
 * Fragment that shows one subscription account's header and a paged list of its news. Each page
 * request substitutes the account id read in initData into the URL. On success it parses the
 * account intro from data.extras.subintro, binds the header through cancelParserTask, then hands
 * the list to the base class. Touch events on the list move the floating header up as the first
 * row scrolls and cross-fade the logo and name against the title text. The subscribe button asks
 * for login first, then updates the current account and its label.
 */
package cn.dordator.news.feature.dingyue;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.utils.ImageUtils;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.refreshrecyclerview.RefreshRecyclerView;
import cn.dordator.news.widget.refreshrecyclerview.manager.RecyclerMode;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;

public class AuthorDingyueInfo extends LsBaseListRecyclerViewFragment<NewsItem> {
    @BindView(id = R.id.header)
    View mHeader;
    @BindView(id = R.id.header_logo)
    ImageView ivHeaderLogo;
    @BindView(id = R.id.header_picture)
    ImageView ivHeaderBanner;
    @BindView(id = R.id.tv_user_name)
    TextView tvUserAvatar;
    @BindView(id = R.id.tv_dingyuehao)
    Button btnDingyue;
    @BindView(id = R.id.tv_dingyuehao_name)
    TextView tvDingyuehaoName;
    /**
     * Bound to the same view id as tvTitlebar, so both fields refer to one TextView.
     */
    @BindView(id = R.id.titlebar_tv)
    TextView tvTitle;
    @BindView(id = R.id.titlebar_tv)
    TextView tvTitlebar;
    /**
     * Filled in initData from the "dingyue_id" extra; -1 means the extra was absent.
     */
    int dingyueId;
    /**
     * Reused across pages: each successful load parses into this same object.
     */
    DingyueHao dingyueHao = new DingyueHao();
    /**
     * A negative pixel value and the lowest translation the header may reach; it is set in
     * initExtraViews.
     */
    private int minTranslation;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_author_dingyue_info;
    }

    @Override
    protected ListEntityInterface<NewsItem> parseList(String
                                                              responseString) throws HttpResponseResultException {
        ListEntityInterface<NewsItem> newsItemListEntity = null;
        // Pages are parsed as a NewsList, which turns the response into NewsItem rows.
        newsItemListEntity = Parser.parseEntity(new NewsList(), responseString);
        return newsItemListEntity;
    }

    /**
     * Copies the parsed account into the header views and sets the subscribe click handler. It
     * runs after every successful page load, so the views and the listener are set again each
     * time.
     */
    private void cancelParserTask() {
        //设置各种属性
        tvDingyuehaoName.setText(dingyueHao.getTitle());
        tvTitlebar.setText(dingyueHao.getTitle());
        //设置头部背景
        ImageLoaderUtil.displayWithListener(dingyueHao.getBanner(), ivHeaderBanner, 0, 0, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The blur is applied only once the bitmap has loaded. A failed or cancelled load
                // leaves the banner unblurred.
                ImageUtils.blurView(ivHeaderBanner, activity);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        //设置头部icon
        ImageLoaderUtil.displayUrl(dingyueHao.getIcon(), ivHeaderLogo);
        btnDingyue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is made current and the label refreshed only after login succeeds.
                // If login does not succeed, nothing changes.
                LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                    @Override
                    public void onLoginSuccess() {
                        DingyueManager.setCurrentHao(dingyueHao);
                        updateSubscribeButton();
                    }
                });

            }
        });
        updateSubscribeButton();
    }

    /**
     * The label, text color and border all follow dingyueHao.isSubscribed(): grey for subscribed,
     * the clickable style otherwise.
     */
    private void updateSubscribeButton() {
        if (dingyueHao.isSubscribed()) {
            btnDingyue.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
            btnDingyue.setBackgroundResource(R.drawable.border_trans_dingyue_grey);
            btnDingyue.setText("已订阅");
        } else {
            btnDingyue.setTextColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
            btnDingyue.setBackgroundResource(R.drawable.border_trans_dingyue);
            btnDingyue.setText("订阅");
        }
    }

    @Override
    protected void initExtraViews() {
        // Header height is subtracted from the value DensityUtils.dip2px returns for 48. For example, a
        // 300 px header and a value of 96 give -204, the farthest the header may slide up.
        minTranslation = -AppContext.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.dingyue_header_height) + DensityUtils.dip2px(activity, 48f);
        // Watches raw touches on the list to keep the floating header in line with the first row.
        refreshRecyclerView.setOnActionEvent(new RefreshRecyclerView.OnActionEvent() {
            @Override
            public boolean onActionEvent(MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // After the finger lifts, the list may keep moving. This timer samples the
                        // first row every 20 ms for 2 s, about 100 ticks, so the header follows
                        // the fling. Each release starts a new timer.
                        CountDownTimer countDownTimer = new CountDownTimer(2000, 20) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Once position 0 is no longer laid out, the lookup returns null
                                // and the header stays where it was last placed.
                                if (refreshRecyclerView.getLayoutManager().findViewByPosition(0) != null) {
                                    int offset = (int) refreshRecyclerView.getLayoutManager().findViewByPosition(0).getY();
                                    mHeader.setTranslationY(Math.max(offset, minTranslation));
                                    // Worked example: with minTranslation -204 and a first-row
                                    // offset of -51, the header moves to -51, percent is 0.25 and
                                    // alpha is 0.5. At an offset of -102, alpha reaches 0. A
                                    // positive offset gives a negative ratio, which is clamped to
                                    // 0, so alpha is 1.
                                    float percent = clampAlpha(mHeader.getTranslationY() / minTranslation);
                                    float tempAlpha = 2 * percent;
                                    float alpha = 1.0F - tempAlpha;
                                    applyHeaderAlpha(alpha);
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        countDownTimer.start();
                        break;
                    // Same calculation as the timer tick, applied right away while dragging.
                    case MotionEvent.ACTION_MOVE:
                        if (refreshRecyclerView.getLayoutManager().findViewByPosition(0) != null) {
                            int offset = (int) refreshRecyclerView.getLayoutManager().findViewByPosition(0).getY();
                            mHeader.setTranslationY(Math.max(offset, minTranslation));
                            float percent = clampAlpha(mHeader.getTranslationY() / minTranslation);
                            float tempAlpha = 2 * percent;
                            float alpha = 1.0F - tempAlpha;
                            applyHeaderAlpha(alpha);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the list, so scrolling still works.
                return false;
            }
        });

        // The listener is set before the base setup runs.
        super.initExtraViews();
    }

    /**
     * Limits the value to the range 0 to 1.
     */
    public float clampAlpha(float alpha) {
        return Math.max(0F, Math.min(alpha, 1.0F));
    }

    /**
     * The logo and name fade together, while the title bar text gets the complementary value, so
     * one fades in as the other fades out.
     */
    private void applyHeaderAlpha(float alpha) {
        ivHeaderLogo.setAlpha(alpha);
        tvDingyuehaoName.setAlpha(alpha);
        tvTitlebar.setAlpha(1.0F - alpha);
    }


    @Override
    protected LsBaseRecyclerViewAdapter<NewsItem> createAdapter() {
        // The adapter starts empty; pages are appended through the base class's parsing.
        return new NewsListAdapter(refreshRecyclerView.getRecyclerView(), new ArrayList<NewsItem>());
    }

    /**
     * The account id fills the %s in the path and the page number goes in the params. If the intro
     * JSON is missing or malformed, the exception is printed and the header is still bound with
     * whatever dingyueHao already holds. The list parse then runs either way.
     */
    @Override
    protected void loadPage(int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        requestGet("news/subscribe/author/%s", params, true, new HttpCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    dingyueHao.parse(new JSONObject(response).getJSONObject("data").getJSONObject("extras").getJSONObject("subintro"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cancelParserTask();
                parseJsonAsync(response);
                super.onSuccess(response);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // onLoadFailed runs before the callback's own failure handling.
                onLoadFailed();
                super.onFailure(errorNo, strMsg);
            }
        }, dingyueId + "");

    }

    @Override
    protected synchronized void initData() {
        super.initData();
        // A missing extra gives -1, and the fragment then goes back. The method does not return
        // early, so later code still runs with -1.
        dingyueId = getActivityIntent().getIntExtra("dingyue_id", -1);
        if (dingyueId == -1) {
            goBack();
        }
    }

    @Override
    protected void initWidget(View v) {
        super.initWidget(v);
        // The base title bar is hidden because this layout draws its own header and title text.
        getTitleBuilder().getTitleBarView().setVisibility(View.GONE);
        // BOTTOM mode is set here and again in resolveParamType, so the list only loads more at
        // the bottom.
        refreshRecyclerView.setMode(RecyclerMode.BOTTOM);
    }

    @Override
    protected void resolveParamType(boolean isPullDownToRefresh) {
        // Mode is set back to BOTTOM before the base class handles the refresh direction.
        refreshRecyclerView.setMode(RecyclerMode.BOTTOM);
        super.resolveParamType(isPullDownToRefresh);
    }

    @Override
    protected void configureAdapterManager(RefreshRecyclerAdapterManager manager) {
        // An empty placeholder header reserves room in the list beneath the floating header view.
        View header = View.inflate(activity, R.layout.view_header_placeholder, null);
        manager.addHeaderView(header);
    }

    /**
     * Row clicks are ignored in this fragment.
     */
    @Override
    protected void onItemClicked(View view, NewsItem data, int position) {

    }
}
