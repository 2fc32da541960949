/*
 * Text-only comment screen whose behaviour comes from a SubmitData built from the launching intent
 * by SubmitDataFactory. That object supplies the character limit, hint, URL, messages and
 * post-success handling. submit() validates the text and checks login, then chooses one of three
 * outcomes. It returns the text to the caller with result 9010, posts form params through
 * requestPost and httpCallBack, or posts a JSON body through SecurityUtils in postComment. Promise
 * callbacks report through the Handler, which shows toasts on the thread that created the
 * fragment.
 */
package cn.dordator.news.feature.common;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.datamanage.LoginLeedManager;
import cn.dordator.news.datamanage.OnCommentSuccessHandler;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.emoji.Emojicon;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.emoji.OnEmojiClickListener;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.SecurityUtils;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.SimpleTextWatcher;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

public class CommonCommentPubNoImageFragment extends CommonCommentFragment {

    private static final int MSG_DISMISS_PROGRESS = 1001;
    private static final int MSG_SHOW_ERROR = 1002;
    /**
     * Created in initData and read by the text watcher, submit and both response paths. Its
     * suppressed flag records whether the text is over the limit.
     */
    private SubmitData submitData;
    @BindView(id = R.id.tv_count)
    private TextView mTvCount;
    /**
     * MSG_SHOW_ERROR shows msg.obj as a toast. sendErrorMessage uses it for success messages as
     * well as errors.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_PROGRESS:
                    dismissWaitDialog();
                    break;
                case MSG_SHOW_ERROR:
                    showToast(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Handles responses for the requestPost path. Code 0 shows the success message, sets result
     * 9009 and closes the screen. Any other code shows the server's data as a toast through
     * onFailure. onFinish dismisses the loading dialog in every case.
     */
    private HttpCallBack httpCallBack = new HttpCallBack() {
        @Override
        public void onSuccess(String t) {
            try {
                CommonHttpPostResponse response = Parser.parseResponse(t);
                if (response.getCode() == 0) {
                    showToast(submitData.getSuccessMessage());
                    activity.setResult(9009);
                    goBack();
                } else {
                    onFailure(response.getCode(), response.getData().toString());
                }
            } catch (JSONException e) {
                // A response body that is not valid JSON is reported with the SubmitData failure
                // message instead of the parser's error.
                onFailure(-1, submitData.getFailureMessage());
                e.printStackTrace();
            }

            super.onSuccess(t);
        }

        @Override
        public void onFailure(int errorNo, String strMsg) {
            showToast(strMsg);
            super.onFailure(errorNo, strMsg);
        }

        @Override
        public void onFinish() {
            dismissWaitDialog();
            super.onFinish();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_comment_pub_no_image;
    }

    @Override
    protected void initData() {
        // Built before super.initData so that initWidget's text watcher and count label find it.
        submitData = SubmitDataFactory.create(getActivityIntent());
        super.initData();
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        contentInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // getExpireDays serves as the character limit, and the label shows limit minus
                // length. For example, with LifeCommunity's 1000 and 1005 characters typed, the
                // label shows -5, turns color_1 and blocks submit.
                mTvCount.setText("" + (submitData.getExpireDays() - s.length()));
                if (submitData.getExpireDays() - s.length() < 0) {
                    mTvCount.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
                    submitData.setSuppressed(true);
                } else {
                    mTvCount.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
                    submitData.setSuppressed(false);
                }
                super.onTextChanged(s, start, before, count);
            }
        });
        mTvCount.setText(String.valueOf(submitData.getExpireDays()));
        // Puts the emoji keyboard into the container that CommonCommentFragment shows and hides.
        getFragmentManager().beginTransaction()
                .replace(R.id.emoji_keyboard_fragment, emojiKeyboardFragment)
                .commit();

        emojiKeyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon emojicon) {
                InputHelper.input(contentInput, emojicon);
            }

            @Override
            public void onDeleteButtonClick(View view) {
                InputHelper.backspace(contentInput);
            }
        });

        // Fills the field from the CONTENT extra. When that text ends with #, the cursor goes to
        // the end so typing continues after it.
        String s = getActivityIntent().getSerializableExtra("CONTENT") == null ? "" : (String) getActivityIntent().getSerializableExtra("CONTENT");
        if (!StringUtils.isEmpty(s)) {
            contentInput.setText(s);
            if (s.endsWith("#"))
                contentInput.setSelection(contentInput.getText().length());
        }
        contentInput.setHint(submitData.getPrompt());

    }

    @Override
    protected synchronized void submit() {
        if (StringUtils.isEmpty(contentInput.getText().toString())) {
            showToast("说点什么吧");
            return;
        } else if (submitData.isSuppressed()) {
            showToast("文字长度超出限制");
            return;
        }

        if (!UserManager.isLoggedIn() && LoginUtils.isLoginRequired()) {
            showLoginPage();
            return;
        }

        // The prompt only offers login. Both of its buttons call dismissLoginLeed, and neither one
        // submits, so the user must tap send again.
        if (!UserManager.isLoggedIn() && LoginLeedManager.shouldShowLoginLeed()) {
            NiftyDialogBuilder.showTwoButtonDialog(activity, "登陆后发布,可获得20个积分哦~", "去登录", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginLeedManager.dismissLoginLeed();
                    showLoginPage();
                }
            }, "不再提示", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginLeedManager.dismissLoginLeed();
                }
            });
            return;
        }

        // The compatible type sends nothing over the network. It returns the typed text under
        // "result" with result code 9010.
        if (submitData.type == SubmitDataFactory.SubmitDataType.TYPE_COMPATIBLE) {
            Intent intent = new Intent();
            intent.putExtra("result", contentInput.getText().toString());
            this.activity.setResult(9010, intent);
            goBack();
        } else {
            // The loading dialog is dismissed by httpCallBack.onFinish on the form path, or by the
            // always callback in postComment on the JSON path.
            showLoadingDialog();
            if (submitData.type == SubmitDataFactory.SubmitDataType.TYPE_LIFE_COMMUNITY) {
                Map<String, Object> params = new HashMap<>();
                params.put("text", contentInput.getText().toString());
                addAnonymousParams(params);
                requestPost(submitData.getUrl(), params, true, httpCallBack, "" + submitData.id);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", contentInput.getText().toString());
                    // Puts the same anonymous fields that addAnonymousParams adds into the JSON
                    // body.
                    if (anonymousButton.getTag() != null) {
                        jsonObject.put("is_anonym", "1");
                        jsonObject.put("anonym", nickname);
                    }
                    postComment(submitData.getUrl(), jsonObject.toString(), true, new OnCommentSuccessHandler() {
                        @Override
                        public void onCommentSuccess(JSONObject data) {
                            // Passes the server's currentfloor object to the SubmitData subclass,
                            // which may store it, as LifeReply and HotlineReplyToReply do.
                            submitData.handleResponse(data);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The login success callback is empty, so nothing is resent after login.
     */
    private void showLoginPage() {
        LoginUtils.jumpToLogin(activity, new JumpLoginResultListener() {
            @Override
            public void onLoginSuccess() {
            }
        }, false);
    }


    private void sendErrorMessage(String message) {
        Message msg = handler.obtainMessage(MSG_SHOW_ERROR);
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * The handler parameter hides the Handler field inside this method. sendErrorMessage still
     * uses the field.
     */
    private void postComment(String url, String body, boolean security, final OnCommentSuccessHandler handler) throws JSONException {
        SecurityUtils.securityPass("POST", url, body, security)
                .done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
                    @Override
                    public void onDone(SecurityUtils.SecurityPassResult result) {
                        try {
                            CommonHttpPostResponse response = Parser.parseResponse(result.body);
                            // Code 0 is success, and 8888 opens the bind-phone page without
                            // closing this screen. Any other code shows the server's data as a
                            // toast.
                            if (response.getCode() == 0) {
                                sendErrorMessage(submitData.getSuccessMessage());
                                if (handler != null) {
                                    // currentfloor is read from the response data. If it is
                                    // missing, the callback receives null.
                                    JSONObject data = new JSONObject(response.getData().toString()).optJSONObject("currentfloor");
                                    handler.onCommentSuccess(data);
                                }
                                activity.setResult(9009);
                                goBack();
                            } else if (response.getCode() == 8888) {
                                LsSimpleBackActivity.startActivity(activity, null, SimpleBackPage.BIND_PHONE);
                            } else {
                                sendErrorMessage(response.getData().toString());
                            }
                        } catch (JSONException e) {
                            sendErrorMessage(submitData.getFailureMessage());
                        }
                    }
                })
                .fail(new FailCallback<String>() {
                    @Override
                    public void onFail(String result) {
                        sendErrorMessage(submitData.getFailureMessage());
                    }
                })
                .always(new AlwaysCallback<SecurityUtils.SecurityPassResult, String>() {
                    @Override
                    public void onAlways(Promise.State state, SecurityUtils.SecurityPassResult resolved, String result) {
                        // Runs after both success and failure, so the dialog closes either way.
                        dismissWaitDialog();
                    }
                });
    }



}
