/*
 * Error-report form that shows a title taken from the intent, collects a description and a
 * contact, and posts them to news/savecheck. @IntentDataDescribe fields are filled from intent
 * extras named by the two key constants. @BindView fields come from the layout, and click = true
 * routes submit taps to widgetClick. parseResponse and onDataLoaded do nothing, so the base
 * display flow loads no data for this screen.
 */
package cn.dordator.news.feature.news;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.ui.base.LsBaseSimpleDispayFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.base.support.IntentDataDescribe;
import cn.dordator.news.ui.base.support.ParamType;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.ToastUtils;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.HashMap;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 信息纠错
 */
public class FindErrorFragment extends LsBaseSimpleDispayFragment {
    /**
     * Callers must put the item id and the title under these extra names.
     */
    public static final String ID_DATA_KEY = "IDDATA";
    public static final String CONTENT_DATA_KEY = "CONTENDATA";
    @BindView(id = R.id.tv_finderror_title)
    private TextView tvTitle;
    @BindView(id = R.id.et_finderror_content)
    private EditText etContent;
    @BindView(id = R.id.et_finderror_phone)
    private EditText etPhone;
    @BindView(id = R.id.btn_finderror_submit, click = true)
    private FancyButton btnSubmit;
    @IntentDataDescribe(paramType = ParamType.STRING, paramName = CONTENT_DATA_KEY)
    private String content;
    @IntentDataDescribe(paramType = ParamType.INT, paramName = ID_DATA_KEY)
    private int id;

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // No data is loaded, so the base error layout is hidden to leave the form visible.
        errorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        // The title comes from the intent. In widgetClick a local named content shadows this
        // field, so the typed text is what gets submitted.
        tvTitle.setText(content);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_find_error;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected Object parseResponse(String response) throws HttpResponseResultException {
        return null;
    }

    @Override
    protected void onDataLoaded(Object result) {

    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.btn_finderror_submit:
                String content = etContent.getText().toString();
                String phone = etPhone.getText().toString();
                // Both fields are required, and an empty one shows a throttled toast and returns
                // before any request is made.
                if (StringUtils.isEmpty(content)) {
                    ToastUtils.showToastThrottled(activity, "请填写纠错内容");
                    return;
                }
                if (StringUtils.isEmpty(phone)) {
                    ToastUtils.showToastThrottled(activity, "请填写联系方式");
                    return;
                }
                // The base parameter map is extended with the message, contact and item id.
                HashMap<String, Object> params = createParams();
                params.put("check_message", content);
                params.put("check_contact", phone);
                params.put("check_id", id);
                showLoadingDialog();
                requestPost("news/savecheck", params, true, new HttpCallBack() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        try {
                            CommonHttpPostResponse response = Parser.parseResponse(t);
                            // Code 0 thanks the user and leaves the screen. Code 8888 opens phone
                            // binding and keeps the form open. Any other code shows the response
                            // data. A JSON parse error is only printed.
                            if (response.getCode() == 0) {
                                ToastUtils.showToastThrottled(activity, "感谢您的反馈，我们会尽快核实并处理!");
                                FindErrorFragment.this.goBack();
                            } else if (response.getCode() == 8888) {
                                // 未绑定手机号跳转绑定手机
                                LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.BIND_PHONE);
                            } else {
                                ToastUtils.showToastThrottled(activity, response.getData().toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        ToastUtils.showToastThrottled(activity, "提交纠错信息失败，请重试!");
                    }

                    @Override
                    public void onFinish() {
                        // Closing the dialog in onFinish covers both success and failure.
                        dismissWaitDialog();
                        super.onFinish();
                    }
                });
                break;
        }

    }

}
