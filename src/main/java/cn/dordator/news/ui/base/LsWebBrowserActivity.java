/*
 * Shows a web page in an LsWebView, with the URL, the title, the close-button text and the "more"
 * flag taken from Intent extras in initData. initWidget sets up the view and connects a media
 * scanner, then either loads the URL or shows a network error that retries when tapped. The more
 * button opens a share sheet with share, favorite and refresh actions. Refresh reloads or stops
 * depending on mLoading, which the event listener sets when a page starts and clears when it
 * finishes. File uploads from the page go through an image selector activity, and its result is
 * passed back to whichever stored WebView callback is waiting.
 */
package cn.dordator.news.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.share.ShareBean;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.LsWebView;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * 功能：1.刷新页面  2.收藏页面  3.分享
 */
public class LsWebBrowserActivity extends LsBaseActivity {
    /**
     * Set by the openFileChooser overloads, held until onActivityResult answers it, then set to
     * null.
     */
    public ValueCallback<Uri> uploadMessage;

    /**
     * Set by onShowFileChooser, with the same lifecycle as uploadMessage, but it is answered with
     * an array of Uris.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code passed to startActivityForResult for the image selector and matched again in
     * onActivityResult.
     */
    public final static int FILE_CHOOSER_REQUEST_CODE = 0;

    private @BindView(id = R.id.txtTitle)
    TextView mTxtTitle;
    private @BindView(id = R.id.webView)
    LsWebView mWebView;
    @BindView(id = R.id.iv_back, click = true)
    private ImageView mIvBack;
    @BindView(id = R.id.iv_more, click = true)
    private ImageView mIvMore; //更多
    @BindView(id = R.id.tv_close, click = true)
    private TextView mTvClose;
    @BindView(id = R.id.error_layout)
    private EmptyLayout mErrorLayout;
    private String mUrl;
    private String mTitle;
    private String mCloseText;
    private File mTempFile;
    private MediaScannerConnection mMediaScanner;
    /**
     * Written only by LsEventListener and read by reloadOrStop.
     */
    private boolean mLoading = false;
    private Button mButton;
    private boolean mMediaScanning = false;
    /**
     * The default true matches the default of the extra read in initData, so the more button stays
     * visible unless the caller passes false.
     */
    private boolean mShowMoreActions = true; // 是否展示更多的行为



    @Override
    protected int getLayoutId() {
        return R.layout.activity_browser;
    }

    @Override
    public void initData() {
        // A missing extra leaves its field null, and the StringUtils.isEmpty checks below then
        // keep the layout's own text for that view.
        mUrl = this.getIntent().getStringExtra("url");
        mTitle = this.getIntent().getStringExtra("title");
        mShowMoreActions = this.getIntent().getBooleanExtra("showMoreActions", true);
        if (!StringUtils.isEmpty(mTitle)) {
            mTxtTitle.setText(mTitle);
        }
        mCloseText = this.getIntent().getStringExtra("close");
        if (!StringUtils.isEmpty(mCloseText)) {
            mTvClose.setText(mCloseText);
        }
        // The subclass fields are filled before the base class's initData runs.
        super.initData();
    }

    @Override
    public void initWidget() {
        // The chrome client supplies page titles and file-chooser requests, and the event listener
        // drives mLoading and hides the error layout.
        mWebView.setWebChromeClient(new LsWebChromeClient());
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.setEventListener(new LsEventListener());

        // Created and connected here and disconnected in onDestroy, so the scanner lives exactly
        // as long as the activity.
        mMediaScanner = new MediaScannerConnection(LsWebBrowserActivity.this,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        mMediaScanning = false;
                    }

                    @Override
                    public void onMediaScannerConnected() {

                    }
                }
        );
        mMediaScanner.connect();
        // The loading state shows first, and onHandlePageLoad hides the layout when a page
        // finishes while it is still shown.
        mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        if (!mShowMoreActions) {
            mIvMore.setVisibility(View.GONE);
        }
        loadPageOrShowError();
        super.initWidget();
    }

    /**
     * With no network the URL is never loaded. The error layout's click listener calls this method
     * again, so each tap repeats the check and loads the page once the network is back.
     */
    private void loadPageOrShowError() {
        if (!SystemTool.checkNet(LsWebBrowserActivity.this)) {
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            mErrorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 重新加载
                    loadPageOrShowError();
                }
            });
        } else {
            mWebView.loadUrl(mUrl);
        }
    }


    @Override
    public void widgetClick(View v) {
        int vId = v.getId();
        // The back arrow and the close text both finish the activity at once, unlike the system
        // back key, which steps through WebView history first through goBack.
        if (vId == mIvBack.getId() || vId == mTvClose.getId()) {
            LsWebBrowserActivity.this.finish();
        } else if (vId == mIvMore.getId()) {
            // The summary needs the page title, so tapping more does nothing until the page has
            // reported a title and a URL is set.
            if (StringUtils.isEmpty(mUrl) || StringUtils.isEmpty(mWebView.getTitle()))
                return;
            showShareDialog();
        }

        super.widgetClick(v);
    }


    /**
     * 显示分享框
     */
    private void showShareDialog() {
        ShareBean shareBean = new ShareBean();
        shareBean.setTitle("安徽资讯");
        shareBean.setSummary(mWebView.getTitle());
        shareBean.setLink(mUrl);
        // The second wechat parameter comes from the URL's text, checked in order, so a URL
        // containing both "coupon" and "huodong" gets "coupon".
        if (mUrl.contains("coupon")) {
            shareBean.setWechatParams("0", "coupon");
        } else if (mUrl.contains("huodong")) {
            shareBean.setWechatParams("0", "action");
        } else {
            shareBean.setWechatParams("0", "webview");
        }
        ActionSheetShareDialog dialog = new ActionSheetShareDialog(this, this);
        dialog.setRefreshListener(new ActionSheetShareDialog.OnRefreshLinstener() {
            @Override
            public void onRefresh() {
                reloadOrStop();
            }
        }).setFavoriteListener(new ActionSheetShareDialog.OnFavoriteLinstener() {
            @Override
            public void onFavoriteClick() {
                // isFavorited picks which FavoriteManager call runs. Each call builds a fresh
                // FavBean from the header text and the WebView's current URL, which can differ
                // from mUrl after navigating inside the page.
                if (FavoriteManager.isFavorited(getFavBean())) {
                    FavoriteManager.saveFavorite(getFavBean(), new FavoriteManager.OnSucceedHandler() {
                        @Override
                        public void onSucceed() {
                            showToast("取消收藏成功");
                        }
                    });
                } else {
                    FavoriteManager.addFavorite(getFavBean(), new FavoriteManager.OnSucceedHandler() {
                        @Override
                        public void onSucceed() {
                            showToast("收藏成功");
                        }
                    });
                }
            }

            // The title is the header text, which is the caller's title extra if one was given and
            // otherwise the page title set in onReceivedTitle.
            @Override
            public FavBean getFavBean() {
                // 收藏
                return new FavBean(0, mTxtTitle.getText().toString(), mWebView.getUrl(), "webview");
            }
        }).setShareBean(shareBean).createSheet().show();
    }

    private void goForward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
        refreshNavigationState();
    }

    /**
     * When no history is left, the back key closes the activity instead of doing nothing.
     */
    private void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * mLoading is true between onHandlePageStart and onHandlePageLoad, so the same menu action either
     * stops a load or reloads.
     */
    private void reloadOrStop() {
        if (mLoading) {
            mWebView.stopLoading();
        } else {
            mWebView.reload();
        }
    }

    private void refreshNavigationState() {
    }

    /**
     * Allows one image, with the camera offered, and the empty default_list means nothing is
     * preselected. The result comes back to onActivityResult under FILE_CHOOSER_REQUEST_CODE.
     */
    private void openImageSelector() {
        ArrayList<String> original = new ArrayList<>();
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra("show_camera", true);
        // max select image amount
        intent.putExtra("max_select_count", 1);
        // select mode
        intent.putExtra("select_count_mode", 1);
        // default selected images
        intent.putStringArrayListExtra("default_list", original);
        startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        // mWebView is released and nulled. The scanner is disconnected without a null check
        // because initWidget always creates it.
        if (mWebView != null) {
            mWebView.release();
            mWebView = null;
        }
        mMediaScanner.disconnect();
        mMediaScanner = null;
        super.onDestroy();
    }

    private class LsWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page title replaces the header only when no title extra was given, so a title
            // supplied by the caller stays fixed while browsing.
            if (mTitle == null || mTitle.equals(""))
                mTxtTitle.setText(title);
            super.onReceivedTitle(view, title);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadMessage = uploadMsg;
            openImageSelector();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            openImageSelector();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            openImageSelector();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the callback has been taken and will be answered
            // later, in onActivityResult.
            uploadMessageAboveL = filePathCallback;
            openImageSelector();
            return true;
        }
    }

    /**
     * Each stored callback is answered with null so the WebView ends its pending chooser request,
     * then dropped so it cannot be answered again.
     */
    private void clearFileCallbacks() {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result cancels any pending file chooser, whatever its request
        // code.
        if (resultCode != Activity.RESULT_OK) {
            clearFileCallbacks();
        } else {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                ArrayList<String> paths = data.getStringArrayListExtra("select_result");
                if (paths == null) {
                    return;
                }
                if (uploadMessage != null) {
                    for (String path : paths) {
                        if (path.contains("file://")) {
                            uploadMessage.onReceiveValue(Uri.parse(path));
                        } else {
                            uploadMessage.onReceiveValue(Uri.parse("file://" + path));
                        }
                    }
                } else if (uploadMessageAboveL != null) {
                    // Each path is delivered as a one-element array, and with max_select_count set
                    // to 1 in openImageSelector one path is expected.
                    for (String path : paths) {
                        if (!path.contains("file://")) {
                            uploadMessageAboveL.onReceiveValue(new Uri[]{Uri.parse("file://" + path)});
                        } else {
                            uploadMessageAboveL.onReceiveValue(new Uri[]{Uri.parse(path)});
                        }
                    }
                }

                // Both callbacks are cleared after answering, so the next chooser request starts
                // with nothing stored.
                uploadMessage = null;
                uploadMessageAboveL = null;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the back key through goBack, so it moves back through page history before closing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    private class LsEventListener implements LsWebView.EventListener {

        @Override
        public void onHandlePageStart(WebView view, String url) {
            mLoading = true;
        }

        @Override
        public void onHandlePageLoad(WebView view, String url) {
            // Hides the loading or error layout only while it is on screen, so a layout already
            // hidden is left alone.
            if (mErrorLayout.isShown()) {
                mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            }
            // Clearing the flag here makes the next refresh action reload the page instead of
            // stopping it.
            mLoading = false;
            refreshNavigationState();
        }

        @Override
        public void onHandleError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public boolean onHandleProcessContentUri(WebView view, String url) {
            return false;
        }
    }
}
