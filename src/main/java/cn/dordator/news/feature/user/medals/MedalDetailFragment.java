/*
 * Shows one medal's details from an item passed in the hosting activity's intent, and opens three
 * pages from it: this medal's ranking, its comment list and a comment editor. initData stores the
 * item. initWidget binds its fields to the views and adds the "排行" title action. widgetClick
 * routes taps on that action, the comment count and the edit view to the page launchers. Those
 * launchers reuse the medal's id and news id, so they depend on the item read in initData.
 */
package cn.dordator.news.feature.user.medals;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.medals.MedalList;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.user.support.MyMedalListAdapter;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.ui.BindView;

public class MedalDetailFragment extends LsBaseFragment {
    @BindView(id = R.id.iv_img)
    private ImageView mIvImg;
    @BindView(id = R.id.tv_name)
    private TextView mTvName;
    @BindView(id = R.id.tv_summary)
    private TextView mTvSummary;
    @BindView(id = R.id.tv_multi)
    private TextView mTvCount;
    /**
     * click = true registers these two views with widgetClick, which tells them apart by view id.
     */
    @BindView(id = R.id.tv_comment_count, click = true)
    private TextView mTvComemntCount;
    @BindView(id = R.id.tv_edit, click = true)
    private TextView mTvEdit;

    /**
     * Read from the intent extra BUNDLE_KEY_DATA, the key MyMedalFragment uses to pass the tapped
     * item; it is null when the extra is absent.
     */
    private MedalList.MedalItem medalItem;

    public static final String BUNDLE_KEY_DATA = "bundle_key_data";

    @Override
    protected synchronized void initData() {
        medalItem = (MedalList.MedalItem) getActivityIntent().getSerializableExtra(BUNDLE_KEY_DATA);
        super.initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_medal_detail;
    }

    @Override
    protected void initWidget(View view) {
        if (medalItem != null) {
            // Without an icon entry for this medal id the image is left unset; the text is still bound
            // and the filter, the title text and super.initWidget still run.
            if (MyMedalListAdapter.selectedMedalIcons.indexOfKey(medalItem.getId()) >= 0) {
                mIvImg.setImageResource(MyMedalListAdapter.selectedMedalIcons.get(medalItem.getId()));
            }
            mTvName.setText(medalItem.getName());
            mTvSummary.setText(medalItem.getSummary());
            // Any multi value other than 1 counts as single: multi 1 gives "可多次获得", and multi 0
            // gives "只可获得一次".
            mTvCount.setText(String.format("获取次数：%s", medalItem.getMulti() == 1 ? "可多次获得" : "只可获得一次"));
            // Concatenating with "" yields a String, so the text overload of setText is used
            // instead of one that takes a resource id.
            mTvComemntCount.setText("" + medalItem.getCommentCount());
        }
        Utils.applyViewFilter(mTvComemntCount);
        getTitleBuilder().setRightText("排行");
        super.initWidget(view);
    }

    @Override
    protected void widgetClick(View v) {
        int id = v.getId();
        // The title's right text is matched by the id the title builder reports, not by a bound
        // field.
        if (id == getTitleBuilder().getRightTextId()) { // 点击排行
            showRank();
        } else if (id == mTvComemntCount.getId()) { // 点击评论
            showComments();
        } else if (id == mTvEdit.getId()) { // 写评论
            publishComment();
        }
        super.widgetClick(v);
    }

    void showComments() {
        HashMap<String, Object> cMap = new HashMap<String, Object>();

        // Comments are keyed by the medal's news id, not by the medal id.
        cMap.put("bundle_key_id", medalItem.getNewsId());
        LsSimpleBackActivity.startActivity(activity, cMap,
                SimpleBackPage.COMMENT_INFO);
    }

    private void publishComment() {
        Map<String, Object> map = new HashMap<>();
        map.put("bundle_key_id", medalItem.getNewsId());
        map.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_COMMENT);
        // Request code 9009 identifies the comment editor's result.
        LsSimpleBackActivity.startFragmentForResult(this, map, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    private void showRank() {
        Map<String, Object> map = new HashMap<>();
        map.put(MedalRankFragment.BUNDLE_KEY_SINGLE, true);
        // Passing single = true together with the medal id makes MedalRankFragment load this
        // medal's ranking instead of the overall one.
        map.put(MedalRankFragment.BUNDLE_KEY_MEDAL_ID, medalItem.getId());
        LsSimpleBackActivity.startActivity(activity, map, SimpleBackPage.MEDAL_RANK);
    }

}
