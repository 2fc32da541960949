/*
 * Collects the name, phone and delivery address for exchanging one gift, then submits them.
 * initWidget pre-fills the fields from the stored user and from an address saved per user id. The
 * gift id comes from the intent in initData. The title's right text triggers validation and a POST
 * to gifts/%s/exchange. On a zero code the address is saved under the same per-user keys and the
 * page closes.
 */
package cn.dordator.news.feature.user.coins;

import android.view.View;
import android.widget.EditText;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.ui.base.LsBaseFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

public class GiftExchangeProfileFragment extends LsBaseFragment {

    @BindView(id = R.id.et_username)
    private EditText mEtUserName;

    @BindView(id = R.id.et_phone)
    private EditText mEtPhone;

    @BindView(id = R.id.et_address)
    private EditText mEtAddress;

    /**
     * Gift id, or 0 when the intent has no KEY_ID extra. It fills the path of the exchange POST.
     */
    private int giftId;
    /**
     * Same value as CoinDetailFragment.BUNDLE_KEY_ID, the key under which the detail page passes
     * the id.
     */
    public static final String KEY_ID = "bundle_key_id";

    @Override
    protected void initWidget(View view) {
        // The right title text is the submit trigger that widgetClick matches by id.
        getTitleBuilder().setRightText("完成");
        super.initWidget(view);
        // Prefers the real name and falls back to the user name when the real name is empty.
        mEtUserName.setText(StringUtils.isEmpty(UserManager.getRealName()) ? UserManager
                .getUserName() : UserManager.getRealName());
        // Places the cursor after the pre-filled name.
        mEtUserName.setSelection(mEtUserName.getText().length());
        mEtPhone.setText(UserManager.getMobile());
        // Address stored by an earlier successful exchange, kept per user id. For user 42 it is in
        // user_profile_42 under user_delivery_address_42. The profile address is used in its place
        // when the StringUtils.isEmpty check holds.
        String address = PreferenceHelper.readString(AppContext.getInstance(),
                String.format("user_profile_%s", UserManager.getUserId() + ""),
                String.format("user_delivery_address_%s", UserManager.getUserId() + ""));
        if(StringUtils.isEmpty(address)) {
            mEtAddress.setText(UserManager.getAddress());
        }else {
            mEtAddress.setText(address);
        }
    }

    @Override
    protected void initData() {
        giftId = getActivityIntent().getIntExtra(KEY_ID, 0);
        super.initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift_exchange_profile;
    }

    @Override
    protected void widgetClick(View v) {
        if (v.getId() == getTitleBuilder().getRightTextId()) {
            submitExchange();
        }
        super.widgetClick(v);
    }

    private void submitExchange() {
        // Checks run in order and only the first failure is shown. An empty name with a malformed
        // phone prompts only for the name. The phone format is checked only after all three fields
        // are non-empty.
        if (StringUtils.isEmpty(mEtUserName.getText())) {
            showToast("请输入姓名");
        } else if (StringUtils.isEmpty(mEtPhone.getText())) {
            showToast("请输入手机号");
        } else if (StringUtils.isEmpty(mEtAddress.getText())) {
            showToast("请输入收货地址");
        } else if (!StringUtils.isPhone(mEtPhone.getText())) {
            showToast("请填写正确的手机号码");
        } else {
            showLoadingDialog();
            Map<String, Object> params = new HashMap<>();
            // Values are sent exactly as typed.
            params.put("realname", mEtUserName.getText().toString());
            params.put("mobile", mEtPhone.getText().toString());
            params.put("address", mEtAddress.getText().toString());
            requestPost("gifts/%s/exchange", params, true, new HttpCallBack() {
                @Override
                public void onSuccess(String t) {
                    try {
                        CommonHttpPostResponse response = Parser.parseResponse(t);
                        // Only code 0 counts as success. Any other code shows the payload as a
                        // message and leaves the page open for correction.
                        if (response.getCode() == 0) {
                            showToast("兑换成功");
                            // Saved under the same keys that initWidget reads, so this user's next
                            // exchange pre-fills this address.
                            PreferenceHelper
                                    .write(AppContext.getInstance(),
                                            String.format("user_profile_%s", UserManager.getUserId() + ""),
                                            String.format("user_delivery_address_%s", UserManager.getUserId() + ""),
                                            mEtAddress.getText().toString());
                            goBack();
                        } else {
                            showToast(response.getData().toString());
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON gets the same message as a failed request.
                        showToast("提交失败，请稍后重试");
                        e.printStackTrace();
                    }
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    showToast("提交失败，请稍后重试");
                    super.onFailure(errorNo, strMsg);
                }

                @Override
                public void onFinish() {
                    // The loading dialog shown before the POST is closed here, after either
                    // success or failure.
                    dismissWaitDialog();
                    super.onFinish();
                }
            }, giftId + "");
        }
    }
}
