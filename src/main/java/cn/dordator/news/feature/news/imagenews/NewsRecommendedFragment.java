/*
 * Shows the related items of an ImageNews in a two-column grid; the news arrives as a serializable
 * intent extra under KEY_DATA. initData reads it and initWidget builds the adapter from
 * news.getRelated(), so data loading must come first. Tapping an item opens the image news page
 * for its id, and a wide rightward swipe on the list or the v_re view closes this page.
 */
package cn.dordator.news.feature.news.imagenews;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.ImageNews;
import cn.dordator.news.feature.news.support.NewsRecommendAdapter;
import cn.dordator.news.feature.user.coins.CoinHomeFragment;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 描述：推荐的内容
 */
public class NewsRecommendedFragment extends LsBaseFragment implements LsBaseRecyclerViewAdapter.OnItemClickListener {
    public static final String KEY_DATA = "bundle_key_data";

    @BindView(id = R.id.rv_list)
    private RecyclerView mRvList;
    private ImageNews news;
    private NewsRecommendAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news_recommended;
    }

    @Override
    protected void initData() {
        super.initData();
        news = (ImageNews) getActivityIntent().getSerializableExtra(KEY_DATA);
    }

    /**
     * Raw screen coordinates of the last down and up events, kept between calls so the up event
     * can be compared with the down event.
     */
    float downX = 0;
    float upX = 0;
    float downY = 0;
    float upY = 0;
    private int itemWidth;

    /**
     * Compares the down and up points against itemWidth; e.g. with itemWidth 360, a down x of 100
     * and an up x of 500 with 50 px vertical travel goes back. Vertical travel over 360 cancels,
     * and leftward swipes do nothing. The event always goes on to super.onTouch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        KJLoger.debug(event.getAction() + "");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //当手指按下的时候
            downX = event.getRawX();
            downY = event.getRawY();

            KJLoger.debug("x1 = " + downX);
            KJLoger.debug("y1 = " + downY);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getRawX();
            upY = event.getRawY();
            KJLoger.debug("x2 = " + upX);
            KJLoger.debug("x1 = " + downX);

            if (Math.abs(downY - upY) > itemWidth) {
                //触摸点Y变化太大，跳出事件
            } else if (downX - upX > itemWidth) {
                //向左滑动
            } else if (upX - downX > itemWidth) {
                //向右滑动
                goBack();
            }
        }

        return super.onTouch(v, event);
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // The threshold is a third of DensityUtils.getScreenW(activity). For example, 1080 gives 360.
        itemWidth = DensityUtils.getScreenW(activity) / 3;
        getTitleBuilder().setBackgroundRes(R.color.color_5);
        getTitleBuilder().setLeftIcon(R.mipmap.action_bar_back);
        getTitleBuilder().getLeftTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        getTitleBuilder().getRightTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        // The adapter gets the related list directly, so the grid shows exactly news.getRelated().
        adapter = new NewsRecommendAdapter(mRvList, news.getRelated());
        adapter.setOnItemClickListener(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
        mRvList.setLayoutManager(gridLayoutManager);
        // Both the v_re view and the grid use this fragment's onTouch, so a swipe on either can go
        // back.
        bindView(R.id.v_re).setOnTouchListener(this);
        mRvList.setOnTouchListener(this);
        int spacingInPixels = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.space_10);
        mRvList.addItemDecoration(new CoinHomeFragment.SpacesItemDecoration(spacingInPixels));
        mRvList.setAdapter(adapter);

    }


    @Override
    public void onItemClick(View view, Object bean, int position) {
        // Each bean is a RelatedEntity; its id becomes KEY_ID, and ImageNewsDetailFragment reads
        // it in initData.
        ImageNews.RelatedEntity entity = (ImageNews.RelatedEntity) bean;
        Map<String, Object> params = new HashMap<>();
        params.put(ImageNewsDetailFragment.KEY_ID, entity.getId());
        LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.IMAGE_NEWS);
    }
}
