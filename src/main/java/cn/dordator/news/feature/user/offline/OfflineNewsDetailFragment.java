/*
 * Shows one saved news article offline. The item and alias arrive through the activity intent, the
 * header text views are filled from the item, and the body is loaded into an LsWebView from the
 * local HTML file at OfflineManager.getHtmlPath(alias, id). When the page finishes loading,
 * JavaScript calls set the day or night background, the font size and the image size, and the
 * loading layout is hidden half a second later. The comment count and the edit box open the
 * comment list or the comment publisher, and the web view is released when the fragment is
 * destroyed.
 */
package cn.dordator.news.feature.user.offline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.offline.OfflineNewsItem;
import cn.dordator.news.datamanage.OfflineManager;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.widget.LsWebView;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.StringUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class OfflineNewsDetailFragment extends LsBaseFragment {
    /**
     * Intent extra key for the serialized OfflineNewsItem; OffLineListFragment uses it when
     * opening this page.
     */
    public static String KEY_NEWS_DATA = "bundle_key_data";
    public static String KEY_ALIAS = "bundle_key_alias";
    private OfflineNewsItem newsItem;
    private String alias;
    @BindView(id = R.id.error_layout)
    private EmptyLayout mEmptyLayout;

    @BindView(id = R.id.tv_news_title)
    private TextView mTvNewsTitle;
    @BindView(id = R.id.tv_news_time)
    private TextView mTvNewsTime;
    @BindView(id = R.id.tv_source)
    private TextView mTvSource;
    @BindView(id = R.id.tv_editor)
    private TextView mTvEditor;
    @BindView(id = R.id.tv_view_count)
    private TextView mTvViewCount;
    @BindView(id = R.id.wv_news_content)
    private LsWebView mWvContent;
    /**
     * Bound to tv_edit; a click opens the comment publisher.
     */
    @BindView(id = R.id.tv_edit, click = true)
    private TextView mTvComment;

    /**
     * Its text holds the comment count, which openCommentList checks for "0".
     */
    @BindView(id = R.id.tv_comment_count, click = true)
    TextView tvCommentCount;
    @BindView(id = R.id.ll_comment, click = true)
    ViewGroup llComment;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_offline_news_detail;
    }


    @Override
    protected void initArguments() {
        super.initArguments();
        // If the extra is missing this is null, initWidget skips filling, and the loading layout
        // stays up.
        newsItem = (OfflineNewsItem) getActivityIntent().getSerializableExtra(KEY_NEWS_DATA);
        alias = getActivityIntent().getStringExtra(KEY_ALIAS);
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // The loading layout stays up until the page-load callback hides it.
        mEmptyLayout.setErrorType(EmptyLayout.PAGE_LOADING);
        mWvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (newsItem != null) {
            fillNewsData();
        }
    }

    private void fillNewsData() {
        mTvNewsTitle.setText(newsItem.getTitle());
        // The time value is turned into a string before formatting.
        mTvNewsTime.setText(Utils.formatDateTimeSlashAlt(newsItem.getTime() + ""));
        mTvSource.setText("来源:" + newsItem.getNewsFrom());
        // The editor label is left blank when there is no editor.
        mTvEditor.setText(StringUtils.isEmpty(newsItem.getEditor()) ? "" : "编辑:" + newsItem.getEditor());
        mTvViewCount.setText(newsItem.getPv() + "");
        mWvContent.loadUrl("file://" + OfflineManager.getHtmlPath(alias, newsItem.getId()));
        tvCommentCount.setText(newsItem.getCommentAmount()+"");
        setWebEventListener();
    }

    private void setWebEventListener() {
        mWvContent.setEventListener(new LsWebView.EventListener() {
            @Override
            public void onHandlePageStart(WebView view, String url) {

            }

            @Override
            public void onHandlePageLoad(WebView view, String url) {
                // These JavaScript calls run only after the page has loaded, because the functions
                // they call live in the loaded HTML.
                applyNightMode();
                applyTextSize(Utils.getFontSize((Context) activity));
                mWvContent.loadUrl("javascript:change_img_size();");
                // Hide the loading layout shortly after the page has rendered
                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                // observeOn moves this callback to the main thread, which the view
                                // update needs.
                                mEmptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
                            }
                        });
            }

            @Override
            public boolean onHandleProcessContentUri(WebView view, String url) {
                return false;
            }

            @Override
            public void onHandleError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
    }

    private void applyNightMode() {
        if (Utils.isNightMode(AppContext.getInstance())) {
            mWvContent.loadUrl("javascript:change_news_backgroundstyle('night');");
        } else {
            mWvContent.loadUrl("javascript:change_news_backgroundstyle('day');");
        }
    }

    // webview加载完毕后才执行
    private void applyTextSize(WebSettings.TextSize textSize) {
        // LARGER maps to big, NORMAL to middle, SMALLER to small, and any other size to middle.
        if (textSize == WebSettings.TextSize.LARGER) {
            mWvContent.loadUrl("javascript:change_font_size('big');");
        } else if (textSize == WebSettings.TextSize.NORMAL) {
            mWvContent.loadUrl("javascript:change_font_size('middle');");
        } else if (textSize == WebSettings.TextSize.SMALLER) {
            mWvContent.loadUrl("javascript:change_font_size('small');");
        } else {
            mWvContent.loadUrl("javascript:change_font_size('middle');");
        }
        // The size is saved back under its enum name, for example "NORMAL".
        Utils.setFontSize((Context) activity, textSize.toString());
    }
    @Override
    protected void widgetClick(View v) {
        // The comment count opens the list and the edit box opens the publisher. The left title
        // icon does nothing here. super.widgetClick runs for every click.
        if (v.getId()==tvCommentCount.getId()) {
            openCommentList();
        } else if (v.getId()==mTvComment.getId()){
            openCommentPublish();
        } else if (v.getId()==getTitleBuilder().getLeftIconId()){

        }
        super.widgetClick(v);
    }

    private void openCommentPublish() {
        Map<String, Object> extparams = new HashMap<>();
        extparams.put("bundle_key_id", newsItem.getId());
        extparams.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_COMMENT);
        // The publisher is started for a result with request code 9009 and receives the news id
        // and the news-comment submit type.
        LsSimpleBackActivity.startFragmentForResult(this, extparams, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }
    void openCommentList() {
        // A count of "0" means there is nothing to list, so the publisher opens instead.
        if ("0".equals(tvCommentCount.getText())) {
            openCommentPublish();
            return;
        }
        // The comment list opens only while the comment bar is not GONE.
        if (llComment.getVisibility() != View.GONE) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("bundle_key_id",newsItem.getId());
            LsSimpleBackActivity.startActivity(activity, map,SimpleBackPage.COMMENT_INFO);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWvContent != null) {
            // Releasing and then nulling the field keeps a second onDestroy from releasing it
            // twice.
            mWvContent.release();
            mWvContent = null;
        }

    }
}
