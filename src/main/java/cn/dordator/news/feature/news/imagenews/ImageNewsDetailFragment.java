/*
 * Fetches one image news item from "news/images/<id>", parses it into ImageNews and shows its
 * pictures in a pager above a scrollable title and summary panel. initData reads the id, initViews
 * sends the request, and parseResponse and onDataLoaded turn the reply into the shared news and
 * pageAdapter fields. Page changes, the share dialog, downloads and the fling handler all read
 * news, so they must only run after onDataLoaded has set it. Comments, recommendations and error
 * reports open in other pages through LsSimpleBackActivity.
 */
package cn.dordator.news.feature.news.imagenews;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.Log;
import cn.dordator.news.R;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.news.ImageNews;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.adapter.RecyclingPagerAdapter;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.common.SubmitDataFactory;
import com.nineoldandroids.view.ViewHelper;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.ui.base.LsBaseSimpleDispayFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.HackyViewPager;
import cn.dordator.news.widget.ObservableScrollView.ObservableScrollView;
import cn.dordator.news.widget.ObservableScrollView.ObservableScrollViewCallbacks;
import cn.dordator.news.widget.ObservableScrollView.ScrollState;
import cn.dordator.news.widget.ObservableScrollView.ScrollUtils;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.photoview.PhotoView;
import cn.dordator.news.widget.photoview.PhotoViewAttacher;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.FileUtils;

/**
 * 描述：图片新闻详情页面
 */
public class ImageNewsDetailFragment extends LsBaseSimpleDispayFragment
        implements ObservableScrollViewCallbacks {

    /**
     * Intent extra key for the news id. initData reads it here, cancelParser passes it to the
     * comment list, and NewsRecommendedFragment uses it to open this page; showCommentPublish uses
     * the same string as a literal.
     */
    public static final String KEY_ID = "bundle_key_id";
    @BindView(id = R.id.tv_title_left, click = true)
    private TextView mTvTitleLeft;
    @BindView(id = R.id.iv_title_left, click = true)
    private ImageView mIvTitleLeft;
    @BindView(id = R.id.iv_title_right)
    private ImageView mIvTitleRight;
    @BindView(id = R.id.view_pager)
    private HackyViewPager mHvpIamge;
    @BindView(id = R.id.ll_index)
    private LinearLayout mLlIndex;
    @BindView(id = R.id.tv_index)
    private TextView mTvIndex;
    @BindView(id = R.id.tv_index_count)
    private TextView mTvIndexCount;
    @BindView(id = R.id.sv_summary)
    private ObservableScrollView mScrollView;
    @BindView(id = R.id.tv_head)
    private TextView mTvHead;
    @BindView(id = R.id.tv_title)
    private TextView mTvTitle;
    @BindView(id = R.id.tv_summary)
    private TextView mTvSummary;
    @BindView(id = R.id.v_title_bg)
    private View mTitleBg;
    @BindView(id = R.id.ll_title)
    private LinearLayout mLlTop;
    @BindView(id = R.id.ll_bottom)
    private LinearLayout mLlBottom;
    @BindView(id = R.id.tv_edit, click = true)
    private TextView mTvComment;
    /**
     * Created on the first downloadImage call and reused for every later download.
     */
    KJHttp httpClient;
    /**
     * 评论个数
     */
    @BindView(id = R.id.tv_comment_count, click = true)
    TextView tvCommentCount;
    @BindView(id = R.id.ll_comment)
    ViewGroup llComment;
    /**
     * Defaults to 0 when the launching intent has no KEY_ID extra.
     */
    private int newsId;
    private ImagePageAdapter pageAdapter;
    private ImageNews news;
    private Animation animHide;
    private Animation animShow;
    private Animation animFade;
    /**
     * Header height in pixels, measured once after layout; onScrollChanged uses it as the index
     * bar's starting offset.
     */
    private int headHeight;

    /**
     * Pixel distance along x that a fling must cover before GestureListener treats it as leaving
     * the pager.
     */
    private static final int FLING_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling speed, compared against GestureDetector's velocityX in pixels per
     * second.
     */
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Rebuilt on each onDataLoaded and handed to the host activity, which feeds it the touch
     * events.
     */
    private GestureDetector gestureDetector;

    @Override
    protected void initData() {
        super.initData();
        newsId = getActivityIntent().getIntExtra(KEY_ID, 0);
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // The share icon stays hidden until onDataLoaded, because showShareDialog reads news and
        // would fail if it ran before news is loaded.
        mIvTitleRight.setVisibility(View.INVISIBLE);
        errorLayout.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.grey_transparent));
        Utils.applyViewFilter(tvCommentCount);

        mScrollView.setScrollViewCallbacks(this);
        // Heights read before layout are zero, so the measurements wait until the scroll view has
        // been laid out.
        ScrollUtils.runWhenLaidOut(mScrollView, new Runnable() {
            @Override
            public void run() {
                headHeight = mTvHead.getHeight();
                // The index bar starts pushed down by the header height, just below the header;
                // onScrollChanged then moves it up as the panel scrolls.
                ViewHelper.setTranslationY(mLlIndex, headHeight);
                // The ignored rect spans the header's width and its height minus the index bar's,
                // clamped at zero; e.g. a 300 px header with a 40 px bar gives a rect 260 px tall.
                mScrollView.setIgnoreTouchRect(new Rect(0, 0, mTvHead.getWidth(), mTvHead.getHeight() - mLlIndex.getHeight() > 0 ? mTvHead.getHeight() - mLlIndex.getHeight() : 0));

                // Scroll view and title background both get summary plus header height; e.g. a 200
                // px summary and a 300 px header give 500 px.
                mScrollView.getLayoutParams().height = mTvSummary.getHeight() + mTvHead.getHeight();
                mTitleBg.getLayoutParams().height = mTvSummary.getHeight() + mTvHead.getHeight();
            }
        });
    }

    @Override
    public void onResultReceived(int flag) {
        // Adds flag to the count shown on screen; e.g. "12" with flag 1 becomes "13". The text
        // must hold a plain integer, as onDataLoaded sets it, or Integer.valueOf throws
        // NumberFormatException.
        int commentCount = Integer.valueOf(tvCommentCount.getText().toString());
        tvCommentCount.setText(commentCount + flag + "");
    }

    @Override
    protected void showNetworkError() {
        errorLayout.setErrorType(EmptyLayout.IMAGE_NETWORK_ERROR);
    }

    /**
     * Builds the action sheet from the loaded news. Share items appear only when
     * news.isPublished(), and each listener reads news or the current pager position when it
     * fires.
     */
    private void showShareDialog() {
        new ActionSheetShareDialog(activity, activity).
                setFavoriteListener(new ActionSheetShareDialog.OnFavoriteLinstener() {
                    @Override
                    public void onFavoriteClick() {
                        // The current favorite state picks the call: saveFavorite with the
                        // "cancelled" toast when already favorited, addFavorite with the "added"
                        // toast otherwise.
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

                    @Override
                    public FavBean getFavBean() {
                        // Link comes from the LINK_URL extra that onDataLoaded copies into news;
                        // it is null when the extra is absent.
                        return new FavBean(newsId, news.getTitle(), news.getLink(), "news");
                    }
                }).setFindErrorListener(new ActionSheetShareDialog.OnFindErrorLinstener() {
                    @Override
                    public void onFindError() {
                        // The error-report page opens only after the login check succeeds, and it
                        // gets the news title and id.
                        LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                            @Override
                            public void onLoginSuccess() {
                                Map<String, Object> params = new HashMap<>();
                                params.put("CONTENDATA", news.getTitle());
                                params.put("IDDATA", news.getId());
                                LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.FIND_ERROR);
                            }
                        });
                    }
                }).setRefreshListener(new ActionSheetShareDialog.OnRefreshLinstener() {
                    @Override
                    public void onRefresh() {
                        // Refresh repeats the whole load: initViews requests the item again and
                        // onDataLoaded rebuilds the views.
                        initViews();
                    }
                }).setPicDownloadListener(new ActionSheetShareDialog.OnPicDownloadLinstener() {
                    @Override
                    public void onPicDownload() {
                        // With no pictures there is nothing to save; otherwise the picture under
                        // the pager's current item is downloaded in its CDN form.
                        if (news.getPics() == null || news.getPics().isEmpty()) {
                            return;
                        }
                        String currentUrl = news.getPics().get(mHvpIamge.getCurrentItem()).getImage();
                        currentUrl = URLs.toCdnUrl(currentUrl);
                        downloadImage(currentUrl);
                    }
                })
                .setShareBean(news.getShare().setWechatParams(newsId + "", "news"))
                .setShowShareItems(news.isPublished())
                .createImageSheet()
                .show();
    }

    /**
     * Downloads the current image to FileUtils.getSDCardPath()/<package name>/<last path segment of
     * currentUrl>. For example, ".../x/y/p7.jpg" saves as "p7.jpg". A URL without "/" uses the
     * whole string as the name. The name is built the same way three times below, and the copies
     * must stay in step.
     */
    private void downloadImage(final String currentUrl) {
        if (httpClient == null) {
            httpClient = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
        }
        // The size array holds the screen width in dp and 20000, as in ImagePageAdapter.getView;
        // the sixth argument is fixed to true here, whereas the pager passes news.getWaterMark()
        // == 1.
        int standWidth = 20000;
        final String finalCurrentUrl = URLs.getThumbOrGifUrl(currentUrl, new float[]{DensityUtils.px2dip(AppContext.getInstance(), DensityUtils.getScreenW(AppContext.getInstance())), standWidth}, 1f, 85f, 1, true, true);
        // The request goes to the resized finalCurrentUrl, but the file name comes from the
        // unresized currentUrl.
        httpClient.download(FileUtils.getSDCardPath() + "/" + AppContext.getInstance().getPackageName() + "/"
                + currentUrl.substring(currentUrl.lastIndexOf("/") + 1), finalCurrentUrl, new HttpCallBack() {
            @Override
            public void onSuccess(Map<String, String> headers, byte[] t) {
                super.onSuccess(headers, t);
                // The media-scanner broadcast registers the saved file so gallery apps can list
                // it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri file_uri = Uri.fromFile(new File(FileUtils.getSDCardPath() + "/" + AppContext.getInstance().getPackageName() + "/"
                        + currentUrl.substring(currentUrl.lastIndexOf("/") + 1)));
                intent.setData(file_uri);
                activity.sendBroadcast(intent);
                showToast("文件已经成功下载至" + AppContext.getInstance().getPackageName() + "/" + currentUrl.substring(currentUrl.lastIndexOf("/") + 1));
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);

            }

            @Override
            public void onFinish() {
                super.onFinish();

            }

            @Override
            public void onPreStart() {
                // The toast appears before the transfer starts, so the user sees feedback at once.
                showToast("图片即将下载，请耐心等候");
                super.onPreStart();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Failure only shows the error code and message; no retry is made.
                showToast("图片下载失败，错误码:" + errorNo + "，错误信息" + strMsg);
                super.onFailure(errorNo, strMsg);
            }

        });
    }

    /**
     * Opens the comment list for this news id; widgetClick calls it when the comment count is
     * tapped.
     */
    void cancelParser() {
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_ID, newsId);
        LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.COMMENT_INFO);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image_news;
    }

    @Override
    protected void initSubViews(View view) {
        super.initSubViews(view);
        // Hides the base title bar's back icon, since this layout has its own back icon and text.
        getTitleBuilder().getLeftIconView().setVisibility(View.GONE);
        mHvpIamge.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so the label adds one; e.g. position 2 of 5 pictures
                // shows "3" and "/5", and the summary changes to that picture's text.
                mTvIndex.setText("" + (position + 1));
                mTvIndexCount.setText("/" + news.getPics().size());
                mTvSummary.setText(news.getPics().get(position).getText());
                //防止 切换队列后由于summary长度变化而引起的scroll错位
                mScrollView.scrollTo(0, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Turns horizontal flings at the pager's ends into navigation: past the last picture it opens
     * recommendations, before the first it goes back. Flings in the middle return false.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // 纵横向移动太大，不作处理
            if (e1 == null || e2 == null
                    || Math.abs(e1.getY() - e2.getY()) / Math.abs(e1.getX() - e2.getX()) > 0.75) {
                return false;
            }

            // Leftward fling: start x minus end x must exceed 120 px and speed must exceed 200.
            // Only the last page acts on it.
            if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                //向左滑动
                if (mHvpIamge.getCurrentItem() == pageAdapter.getCount() - 1) {
                    // Without related items it only shows a toast; otherwise the whole news object
                    // is passed to NewsRecommendedFragment under its KEY_DATA.
                    if (news.getRelated() == null || news.getRelated().size() == 0) {
                        showToast("已经是最后一张了");
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put(NewsRecommendedFragment.KEY_DATA, news);
                        LsSimpleBackActivity.startActivity(activity, params, SimpleBackPage.NEWS_RECOMMEND);
                    }

                    result = true;
                }
            } else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                // 向右滑动
                if (mHvpIamge.getCurrentItem() == 0) {
                    ImageNewsDetailFragment.this.goBack();
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Moves the index bar up with the scroll, clamped at 0; e.g. headHeight 300 and scrollY 120
     * give 180, and any scrollY past 300 keeps the bar pinned at the top.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        //根据滚动量竖直移动
        int baseTranslationY = headHeight - scrollY;
        ViewHelper.setTranslationY(mLlIndex, Math.max(0, baseTranslationY));
    }

    /**
     * Empty because the scroll callbacks interface requires it; only scroll changes are used.
     */
    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Empty for the same reason; nothing happens when a touch ends.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    protected void widgetClick(View v) {
        // Dispatches by view id: title back icon or text go back, the share icon opens the sheet,
        // the count opens the comment list and the edit field opens the publisher.
        // super.widgetClick runs after every branch.
        if (v.getId() == mIvTitleLeft.getId() || v.getId() == mTvTitleLeft.getId()) {
            goBack();
        } else if (v.getId() == mIvTitleRight.getId()) {
            showShareDialog();
        } else if (v.getId() == tvCommentCount.getId()) {
            cancelParser();
        } else if (v.getId() == mTvComment.getId()) {
            showCommentPublish();
        }
        super.widgetClick(v);

    }

    /**
     * Opens the comment publisher for a result with request code 9009. "bundle_key_id" is the same
     * string as KEY_ID, and the type marks the comment as a news comment.
     */
    private void showCommentPublish() {
        Map<String, Object> params = new HashMap<>();
        params.put("bundle_key_id", newsId);
        params.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_NEWS_COMMENT);
        LsSimpleBackActivity.startFragmentForResult(this, params, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE, 9009);
    }

    @Override
    protected Object parseResponse(String response) throws HttpResponseResultException {
        // Each reply is parsed into a fresh ImageNews, so nothing carries over from an earlier
        // load.
        return Parser.parseEntity(new ImageNews(), response);
    }

    @Override
    protected void onDataLoaded(Object data) {
        // 图片滑动到底部事件
        gestureDetector = new GestureDetector(activity, new GestureListener());
        ((LsBaseActivity) activity).setGestureDetector(gestureDetector);
        news = (ImageNews) data;
        // Overwrites any link in the reply with the LINK_URL intent extra.
        news.setLink(getActivityIntent().getStringExtra("LINK_URL"));
        if (news.getCommentOpen() == 0) {
            llComment.setVisibility(View.GONE);
        }
        mTvTitle.setText(news.getTitle());
        // With an empty picture list the summary keeps its old text, but the counter still shows
        // "1" and "/0".
        if (!news.getPics().isEmpty())
            mTvSummary.setText(news.getPics().get(0).getText());
        mTvIndex.setText("1");
        mTvIndexCount.setText("/" + news.getPics().size());
        // 设置评论个数
        tvCommentCount.setText("" + news.getCommentAmount());

        // The adapter uses the parsed list itself, so the pager, the fling handler and the
        // download all index the same pictures.
        pageAdapter = new ImagePageAdapter(news.getPics());
        mHvpIamge.setAdapter(pageAdapter);
        // Comment bar visibility: 0 hides it, 1 shows it only to logged-out users, 2 shows it only
        // to logged-in users, and any other value shows it.
        if (news.getCommentOpen() == 0) {
            llComment.setVisibility(View.GONE);
        } else if (news.getCommentOpen() == 1) {
            if (UserManager.isLoggedIn()) {
                llComment.setVisibility(View.GONE);
            } else {
                llComment.setVisibility(View.VISIBLE);
            }
        } else if (news.getCommentOpen() == 2) {
            if (UserManager.isLoggedIn()) {
                llComment.setVisibility(View.VISIBLE);
            } else {
                llComment.setVisibility(View.GONE);
            }
        } else {
            llComment.setVisibility(View.VISIBLE);
        }
        // The share icon is made visible and clickable only here, once news is set.
        mIvTitleRight.setVisibility(View.VISIBLE);
        mIvTitleRight.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // The newsId string fills the %s in the path. Success hands the body to loadData; failure
        // switches errorLayout to the image network-error state.
        requestGet("news/images/%s", null, false, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                loadData(t);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                showNetworkError();
                super.onFailure(errorNo, strMsg);
            }
        }, "" + newsId);
    }

    /**
     * Caches the placeholder, zoomable image and spinner of one item_image_preview page so
     * recycled pages skip findViewById.
     */
    static class ViewHolder {
        PhotoView photoView;
        ProgressBar progressBar;
        ImageView ivHolder;

        ViewHolder(View v) {
            ivHolder = (ImageView) v.findViewById(R.id.iv_holder);
            photoView = (PhotoView) v.findViewById(R.id.ph_scale_image);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
        }
    }

    /**
     * One page per PicsEntity; getCount is the list size, and the constructor keeps the caller's
     * list reference, not a copy.
     */
    class ImagePageAdapter extends RecyclingPagerAdapter {

        List<ImageNews.PicsEntity> pics = new ArrayList<>();

        public ImagePageAdapter(List<ImageNews.PicsEntity> pics) {
            this.pics = pics;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder;
            // New views are inflated and tagged with their holder; recycled views get their holder
            // back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(container.getContext()).inflate(
                        R.layout.item_image_preview, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ProgressBar progressBar = holder.progressBar;
            final ImageView ivHolder = holder.ivHolder;
            // Recycled pages may still carry the zoom of an earlier picture, so the zoom is reset
            // before loading a new one.
            holder.photoView.resetZoom();
            holder.photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // A tap flips the top and bottom bars separately, each according to its own
                    // current visibility.
                    if (mLlTop.getVisibility() == View.VISIBLE) {
                        mLlTop.setVisibility(View.GONE);
                    } else {
                        mLlTop.setVisibility(View.VISIBLE);
                    }
                    if (mLlBottom.getVisibility() == View.VISIBLE) {
                        mLlBottom.setVisibility(View.GONE);
                    } else {
                        mLlBottom.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onOutsidePhotoTap() {

                }
            });
            // Spinner and placeholder show until Glide reports the image ready; on an exception
            // they stay visible and only the message is logged.
            progressBar.setVisibility(View.VISIBLE);
            ivHolder.setVisibility(View.VISIBLE);
            float standWidth = 20000f;
            String thumbPath = pics.get(position).getImage();
            // 需要打水印时带水印参数
            String url = URLs.getThumbOrGifUrl(thumbPath, new float[]{DensityUtils.px2dip(AppContext.getInstance(), DensityUtils.getScreenW(activity)), standWidth}, 1f, 85f, 1, news.getWaterMark() == 1, true);
            ImageLoaderUtil.displayWithGlide(url, holder.photoView, new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    Log.error("error", e.getMessage());
                    // Returning false in both callbacks leaves Glide's own handling of the target
                    // in place.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    ivHolder.setVisibility(View.GONE);
                    return false;
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return pics.size();
        }

    }
}
