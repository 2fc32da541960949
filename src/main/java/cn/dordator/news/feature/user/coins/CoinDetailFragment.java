/*
 * Shows one gift's details and starts its exchange. initData reads the gift id from the launching
 * intent, and initViews fetches the details with that id. The response body goes to the base
 * loader, where parseResponse builds a GiftDetail that onDataLoaded renders. Tapping the exchange
 * button first needs a login, then posts a check for the same id. A zero code opens the
 * delivery-profile page with the id, and any other code shows the server's message.
 */
package cn.dordator.news.feature.user.coins;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.coins.GiftDetail;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.ui.base.LsBaseSimpleDispayFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.HashMap;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;

public class CoinDetailFragment extends LsBaseSimpleDispayFragment {

    @BindView(id = R.id.iv_img)
    private ImageView mIvImg;

    @BindView(id = R.id.tv_summary)
    private TextView mTvSummary;

    @BindView(id = R.id.tv_name)
    private TextView mTvName;

    @BindView(id = R.id.tv_price)
    private TextView mTvPrice;

    @BindView(id = R.id.tv_exchange_time)
    private TextView mTvExchangeTime;

    @BindView(id = R.id.tv_num)
    private TextView mTvNum;

    @BindView(id = R.id.tv_honors)
    private TextView mTvHonors;

    @BindView(id = R.id.tv_add)
    private TextView mTvAdd;

    @BindView(id = R.id.iv_honors)
    private ImageView mIvHonors;


    /**
     * click = true sends taps on this button to widgetClick, which matches it by id.
     */
    @BindView(id = R.id.btn_exchange, click = true)
    private FancyButton mFbExchange;

    /**
     * Id of the gift on show, or 0 when the intent has no BUNDLE_KEY_ID extra. It fills the path
     * of both the detail GET and the check POST, and it is passed on to the profile page.
     */
    private int giftId;
    /**
     * CoinHomeFragment writes the gift id under this key. Its value equals
     * GiftExchangeProfileFragment.KEY_ID, so the same key carries the id on to the profile page.
     */
    public static final String BUNDLE_KEY_ID = "bundle_key_id";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift_detail;
    }

    @Override
    protected void initData() {
        // The id is assigned before super.initData(), so it is already set when initViews uses it
        // for the request.
        giftId = getActivityIntent().getIntExtra(BUNDLE_KEY_ID, 0);
        super.initData();
    }

    @Override
    protected Object parseResponse(String response) throws HttpResponseResultException {
        return Parser.parseEntity(new GiftDetail(), response);
    }

    @Override
    protected void onDataLoaded(Object data) {
        if (data instanceof GiftDetail) {
            GiftDetail giftDetail = (GiftDetail) data;
            showGiftDetail(giftDetail);
        }
    }

    private void showGiftDetail(GiftDetail giftDetail) {
        // The thumbnail width is the screen width converted from pixels to dip, and the height is
        // given as 2000. For example, a 1080 px screen at density 3 asks for a width of 360.
        ImageLoaderUtil.displayUrl(URLs.getThumbUrl(giftDetail.getImage(), new float[]{
                DensityUtils.px2dip(activity, DensityUtils.getScreenW(activity)), 2000.0F}, 90.0F, 1), mIvImg);
        mTvName.setText(giftDetail.getGiftName());
        // Joining with "" hands setText a string. A bare int would select the resource-id overload
        // instead.
        mTvPrice.setText("" + giftDetail.getPrice());
        // Shows the two date strings as returned, in the form "start — end".
        mTvExchangeTime.setText(String.format("%s — %s", giftDetail.getStartedDate(),
                giftDetail.getEndedDate()));
        mTvSummary.setText(giftDetail.getDescription());
        mTvNum.setText("" + giftDetail.getCount());
        // Zero and negative honors both hide the add marker, the icon and the count together. A
        // gift with honors 0 shows only the coin price, while honors 5 shows all three with the
        // text "5".
        if(giftDetail.getHonors() <= 0){
            mTvAdd.setVisibility(View.GONE);
            mIvHonors.setVisibility(View.GONE);
            mTvHonors.setVisibility(View.GONE);
        }else {
            mTvAdd.setVisibility(View.VISIBLE);
            mIvHonors.setVisibility(View.VISIBLE);
            mTvHonors.setVisibility(View.VISIBLE);
            mTvHonors.setText("" + giftDetail.getHonors());
        }
    }

    @Override
    protected void initViews() {
        // The id is passed as the trailing argument for the %s in the path, so giftId 7 supplies
        // "7".
        requestGet("gifts/%s", null, false, new HttpCallBack() {

            @Override
            public void onSuccess(String t) {
                // loadData receives the raw body before the callback's own success handling runs.
                loadData(t);
                super.onSuccess(t);
            }

        }, giftId + "");
    }

    @Override
    protected void widgetClick(View v) {
        if (v.getId() == mFbExchange.getId()) {
            // The check is posted only from onLoginSuccess, so it waits on the login check.
            LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                @Override
                public void onLoginSuccess() {
                    showLoadingDialog();
                    requestPost("gifts/%s/check", null, true, new HttpCallBack() {
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            CommonHttpPostResponse postResponse;
                            try {
                                // A body that is not valid JSON ends the handler without a toast.
                                // onFinish still closes the wait dialog.
                                postResponse = Parser.parseResponse(t);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            // A nonzero code means the check refused the exchange, and its payload
                            // is shown as the message.
                            if (postResponse.getCode() != 0) {
                                showToast(postResponse.getData().toString());
                            } else {
                                cancelParser();
                            }
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            super.onFailure(errorNo, strMsg);
                        }

                        @Override
                        public void onFinish() {
                            // The dialog is closed here rather than in onSuccess, so it also
                            // closes when the request fails.
                            dismissWaitDialog();
                            super.onFinish();
                        }
                    }, giftId + "");
                }
            });
        }
        super.widgetClick(v);
    }

    /**
     * Opens the delivery-profile page with the gift id under BUNDLE_KEY_ID, which
     * GiftExchangeProfileFragment reads as KEY_ID.
     */
    private void cancelParser() {
        Map<String, Object> params = new HashMap<>();
        params.put(BUNDLE_KEY_ID, giftId);
        LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.GIFT_EXCHANGE_PROFILE);
    }

}
