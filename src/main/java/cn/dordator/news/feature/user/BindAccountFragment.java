/*
 * Shows whether the account is linked to QQ, Sina Weibo and WeChat, and lets the user link any
 * unlinked one. initViews requests the thirdpartybd status, parseResponse stores three flags from
 * it and onDataLoaded turns them into row labels. Tapping an unlinked row runs the UMeng OAuth
 * flow for that platform. On completion the listener sends the platform type and open id to
 * UserToken.bindThirdParty. The result reaches the handler, which toasts the outcome and, on
 * success, calls initViews again so the labels refresh from the server.
 */
package cn.dordator.news.feature.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.UserToken;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.ui.base.LsBaseSimpleDispayFragment;
import cn.dordator.news.ui.empty.EmptyLayout;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;

/**
 * 绑定帐号页面
 */
public class BindAccountFragment extends LsBaseSimpleDispayFragment {

    /**
     * Message codes the handler switches on; bindThirdParty sends them as the literals 1 and -1.
     */
    public static final int MSG_SUCCESS = 1;
    public static final int MSG_ERROR = -1;
    @BindView(id = R.id.tv_qq)
    private TextView mTvQQ;
    @BindView(id = R.id.tv_sina)
    private TextView mTvSina;
    @BindView(id = R.id.tv_webchat)
    private TextView mTvWebChat;
    @BindView(click = true, id = R.id.rl_qq)
    private RelativeLayout mRlQQ;
    @BindView(click = true, id = R.id.rl_sina)
    private RelativeLayout mRlSina;
    @BindView(click = true, id = R.id.rl_wechat)
    private RelativeLayout mRlWebChat;
    /**
     * Set only by parseResponse; each stays false until a status response has been parsed, so the
     * rows count as unlinked before then.
     */
    private boolean qqBound;
    private boolean wechatBound;
    private boolean sinaBound;
    //分享，登录 授权相关
    private UMShareAPI shareApi;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            dismissWaitDialog();
            switch (msg.what) {
                case MSG_SUCCESS:
                    showToast("绑定成功");
                    initViews();
                    break;
                case MSG_ERROR:
                    showToast(msg.getData().getString("data"));
                    break;

            }
            super.handleMessage(msg);
        }
    };
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Only the keys of the OAuth result are logged, not the values.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                Log.d("UserInfo", entry.getKey());
            }
            JSONObject jsonObject = new JSONObject();
            try {
                // Maps each platform to the server's type code: QQ 2, Sina 3, WeChat 7. Sina's id
                // comes from the uid key, the others from openid.
                if (SHARE_MEDIA.QQ == platform) {
                    jsonObject.put("type", "2");
                    jsonObject.put("openid", data.get("openid"));
                }
                if (SHARE_MEDIA.SINA == platform) {
                    jsonObject.put("type", "3");
                    jsonObject.put("openid", data.get("uid"));
                }
                if (SHARE_MEDIA.WEIXIN == platform) {
                    jsonObject.put("type", "7");
                    jsonObject.put("openid", data.get("openid"));
                }
                bindThirdParty(jsonObject, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable err) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_account;
    }

    @Override
    protected synchronized void initData() {
        // shareApi must exist before any row tap, because widgetClick calls isInstall and
        // authorize on it.
        shareApi = UMShareAPI.get(activity);
        super.initData();
    }

    @Override
    protected Object parseResponse(String response) throws HttpResponseResultException {
        CommonHttpPostResponse commonResponse;
        try {
            // Flags change only for code 0 with an object payload. A missing key throws part-way:
            // for data {qq:1, sina:0}, qq and sina are updated, reading wechat throws, and
            // wechatBound keeps its old value.
            commonResponse = Parser.parseResponse(response);
            if (commonResponse.getCode() == 0 && commonResponse.getData() instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) commonResponse.getData();
                qqBound = jsonObject.getInt("qq") == 1;
                sinaBound = jsonObject.getInt("sina") == 1;
                wechatBound = jsonObject.getInt("wechat") == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always returns null; the parsed result lives only in the three flags.
        return null;
    }

    @Override
    protected void onDataLoaded(Object data) {
        // Ignores its argument and reads the flags that parseResponse set.
        mTvWebChat.setText(wechatBound ? "已绑定" : "绑定账号");
        mTvQQ.setText(qqBound ? "已绑定" : "绑定账号");
        mTvSina.setText(sinaBound ? "已绑定" : "绑定账号");
    }

    @Override
    protected void widgetClick(View v) {
        if (v.getId() == mRlWebChat.getId()) {
            // A linked platform returns without reaching the base handler, while a missing client
            // app shows a toast and falls through to super.widgetClick.
            if (wechatBound) return;
            if (shareApi.isInstall(activity, SHARE_MEDIA.WEIXIN)) {
                authorize(SHARE_MEDIA.WEIXIN);
                return;
            } else {
                showToast("请安装微信客户端");
            }
        } else if (v.getId() == mRlQQ.getId()) {
            if (qqBound) return;
            if (shareApi.isInstall(activity, SHARE_MEDIA.QQ)) {
                authorize(SHARE_MEDIA.QQ);
                return;
            } else {
                showToast("请安装QQ客户端");
            }
        } else if (v.getId() == mRlSina.getId()) {
            if (sinaBound) return;
            if (shareApi.isInstall(activity, SHARE_MEDIA.SINA)) {
                authorize(SHARE_MEDIA.SINA);
                return;
            } else {
                showToast("请安装新浪微博客户端");
            }
        }
        super.widgetClick(v);
    }

    private void authorize(SHARE_MEDIA platform) {
        // Results arrive in authListener; errors and cancels leave the page unchanged.
        shareApi.doOauthVerify(activity, platform, authListener);
    }

    private void bindThirdParty(JSONObject jsonObject, boolean showResult) {
        // Shows a loading dialog; done, fail, always and the handler each call dismissWaitDialog,
        // so whichever runs first closes it.
        showLoadingDialog();
        UserToken.bindThirdParty(jsonObject)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String result) {
                        dismissWaitDialog();
                        // Sends MSG_SUCCESS, so the handler toasts and reloads the status.
                        handler.sendEmptyMessage(1);
                    }
                })
                .fail(new FailCallback<String>() {
                    @Override
                    public void onFail(String result) {
                        Message msg = new Message();
                        // This is MSG_ERROR; the failure text travels under the data key and
                        // becomes the toast.
                        msg.what = -1;
                        Bundle bundle = new Bundle();
                        bundle.putString("data", result);
                        msg.setData(bundle);

                        handler.sendMessage(msg);
                    }
                }).always(new AlwaysCallback<String, String>() {
                    @Override
                    public void onAlways(Promise.State state, String resolved, String rejected) {
                        dismissWaitDialog();
                    }
                });
    }

    private void cancelParser() {
        // Fetches the link status from the thirdpartybd endpoint and hands the response body to
        // loadData.
        requestGet("thirdpartybd", null, true, new HttpCallBack() {
            @Override
            public void onSuccess(String response) {
                loadData(response);
                super.onSuccess(response);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // A failed request switches the error layout to its network-error state.
                errorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                super.onFailure(errorNo, strMsg);
            }


        });
    }

    @Override
    protected void initViews() {
        // Each call, including the one after a successful bind, requests the status from the
        // server again.
        cancelParser();
    }
}
