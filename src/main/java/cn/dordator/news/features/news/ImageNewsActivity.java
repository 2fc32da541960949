/*
 * Shows a swipeable gallery of news images and keeps a toolbar in step with the news behind the
 * image on screen. The URL list and the starting image come from a VIEW intent, and each URL is
 * mapped to its news id with LsNewsListAdapter.parseNewsId. Paging drives two paths: assignPage
 * loads news detail from cache or the news/detail API into the prevGroup, currentGroup and
 * nextGroup slots, and showPage resets the toolbar and requests the comment count. The toolbar and
 * its more menu call back into this class by method name. Share and comment taps do nothing until
 * currentGroup holds the detail of the shown news.
 */
package cn.dordator.news.features.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.ui.GalleryActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageNewsActivity extends GalleryActivity {

    /**
     * Gallery order: entry i is the page at group index i, and every callback maps a page back to
     * its news through parseNewsId on that entry.
     */
    List<String> imageUrls;
    NewsToolbar toolbar;
    /**
     * Whether the toolbar's news is a favorite of the logged-in user; showNewsInToolbar sets it
     * and the favorite menu handler reads it to choose add or remove.
     */
    boolean favorited;
    /**
     * Set to the toolbar's news id when the comment editor listener reports a
     * true flag; a posting failure with error 6 (login required) for that news
     * shows a login hint. Reset to 0 after every posting result.
     */
    int commentNewsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent launchIntent = this.getIntent();
        Uri initialUri = null;

        // Only a VIEW intent supplies the URL list and the starting image; any other intent leaves
        // both unset and ends up with an empty gallery.
        if (launchIntent != null
                && "android.intent.action.VIEW".equals(launchIntent.getAction())) {
            this.imageUrls = (List<String>) launchIntent
                    .getSerializableExtra("urls");
            initialUri = launchIntent.getData();
        }

        // An absent or empty list falls back to a one-page gallery of the data URI itself, e.g. a
        // data URI with no "urls" extra gives a one-entry list and group 0.
        if (this.imageUrls == null || this.imageUrls.size() == 0) {
            this.imageUrls = new ArrayList<String>();
            if (initialUri != null)
                this.imageUrls.add(initialUri.toString());
        }

        // layoutId and the group extras are set before super.onCreate, so they are already in
        // place when the superclass's onCreate runs.
        this.layoutId = R.layout.activity_imagenews;
        launchIntent.putExtra("group_count", this.imageUrls.size());
        if (initialUri != null && this.imageUrls.size() > 0) {
            // indexOf gives -1 when the data URI is not one of the listed URLs.
            launchIntent.putExtra("group",
                    this.imageUrls.indexOf(initialUri.toString()));
        }

        super.onCreate(savedInstanceState);

        this.toolbar = (NewsToolbar) this.aq.id(R.id.ls_news_toolbar).getView();

        // Callbacks are given as method-name strings, so these handlers must stay public under
        // exactly these names.
        this.toolbar
                .setCommentClickCallback("onHandleCommentTap");
        this.toolbar
                .setShareClickCallback("onHandleNewsToolbarShareClicked");
        this.toolbar.getCommentEditor().setEventListener(
                this.commentListener);

        this.setupMoreMenu();
    }

    /**
     * News ids are compared with the toolbar's current id because the user may page to other news
     * while a comment is being posted.
     */
    CommentEditor.EventListener commentListener = new CommentEditor.EventListener() {
        @Override
        public void onDismissed(CommentEditor editor, boolean cancelled) {
            if (cancelled)
                ImageNewsActivity.this.commentNewsId = ImageNewsActivity.this.toolbar
                        .getNewsId();
        }

        @Override
        public void onCommentPosted(CommentEditor editor, Result result) {
            if (result.OK()) {
                Map<String, Object> map = result.getData_oMap();

                // The count is bumped only when the posted comment's nid is still the toolbar's
                // news, e.g. a comment on news 12 that completes after paging to news 15 leaves
                // the count alone.
                if (Q.getValue(map, "nid", Number.class).intValue() == ImageNewsActivity.this.toolbar
                        .getNewsId()) {
                    ImageNewsActivity.this.toolbar.incrementComments();
                }

                UIHelper.showToast(ImageNewsActivity.this.getContext(),
                        "评论成功发布");
            } else if (result.getErrorCode() == 6
                    && ImageNewsActivity.this.commentNewsId == ImageNewsActivity.this.toolbar
                            .getNewsId()) {
                // The positive button shows the comment editor again and then opens the login
                // page.
                AlertDialog.Builder builder = UIHelper
                        .createDialogBuilder(ImageNewsActivity.this.getContext());
                builder.setTitle("根据相关政策规定，此新闻需登录后评论");
                builder.setPositiveButton("去登录",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                ImageNewsActivity.this.aq.show(ImageNewsActivity.this.toolbar
                                                .getCommentEditor());
                                UIHelper.showLogin(ImageNewsActivity.this
                                        .getContext(), null);
                            }
                        });
                builder.setNegativeButton("取消", null);
                ImageNewsActivity.this.aq.show(builder.create());
            } else {
                UIHelper.showToast(ImageNewsActivity.this.getContext(), "评论未成功: "
                        + result.getErrorMessage());
            }

            // Cleared after every result, so a later error 6 on a different news does not show the
            // login hint.
            ImageNewsActivity.this.commentNewsId = 0;
        }
    };

    @Override
    protected void setFullscreen(boolean fullscreen) {
        // Fullscreen removes the toolbar from layout (GONE), and leaving fullscreen shows it
        // again.
        this.toolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        super.setFullscreen(fullscreen);
    }

    @Override
    protected void assignPage(int position) {
        // Each assigned page starts a load of its news detail, and the result goes to whichever of
        // the three slots still matches that news id.
        super.assignPage(position);
        this.loadNewsById(LsNewsListAdapter.parseNewsId(this.imageUrls
                .get(position)));
    }

    @Override
    protected void setResultIndex(int groupIndex) {
        super.setResultIndex(groupIndex);

        // When a result intent exists, the URL of the current group is added under "url", telling
        // the caller which image was last shown.
        Intent resultData = (Intent) Q.getFieldValue(Activity.class,
                this, "mResultData");

        if (resultData != null) {
            resultData.putExtra("url", this.imageUrls.get(this.groupIndex));
        }
    }

    @Override
    protected void showPage(int groupIndex) {
        super.showPage(groupIndex);

        // The bounds check keeps indices outside 0..groupCount-1 from reaching imageUrls.get.
        if (groupIndex >= 0 && groupIndex < this.groupCount)
            this.showNewsInToolbar(LsNewsListAdapter.parseNewsId(this.imageUrls
                    .get(groupIndex)));
    }

    /**
     * Position 0 must stay the favorite item, because showNewsInToolbar and the favorite handler
     * both rewrite getMoreMenuItem(0).
     */
    private void setupMoreMenu() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> item = new HashMap<String, Object>();
        item.put("text", "收藏");
        item.put("icon", R.drawable.biz_news_newspage_collect_icon);
        item.put("callback", "onHandleNewsToolbarFavoriteClicked");
        list.add(item);

        item = new HashMap<String, Object>();
        item.put("text", "保存图片");
        item.put("icon", R.drawable.biz_news_newspage_download_icon);
        item.put("callback", "onHandleNewsToolbarDownloadClicked");
        list.add(item);

        this.toolbar.setMoreMenu(list);
    }

    private void showNewsInToolbar(final int id) {
        // The toolbar is reset first, then given the id that later comment-count replies and
        // posted comments are matched against.
        this.toolbar.resetState();
        this.toolbar.setNewsId(id);

        // The comment count is requested 300 ms later; the time parameter makes each request URL
        // differ, and onHandleCommentCountSuccess drops the reply if the toolbar has moved to
        // other news.
        this.postDelayed(new Runnable() {
            @SuppressWarnings("rawtypes")
            @Override
            public void run() {
                Q.ajax(ImageNewsActivity.this.aq,
                        URLs.getApiUrl("comment/comment_count"), "id=" + id
                                + "&time=" + DateUtils.currentMillis(),
                        ImageNewsActivity.this.getActivity(), "onHandleCommentCountSuccess", null);
            }
        }, 300);

        Map<String, Object> item = this.toolbar.getMoreMenuItem(0);

        // Menu item 0 shows "取消收藏" for a stored favorite and "收藏" otherwise, and favorited records
        // which one for the toggle handler.
        if (AppContext.favoriteManager.isFavorite(id, AppContext.getLoginUid())) {
            item.put("icon", R.drawable.biz_news_newspage_collect_icon);
            item.put("text", "取消收藏");
            this.favorited = true;
        } else {
            item.put("icon", R.drawable.biz_news_newspage_un_collect_icon);
            item.put("text", "收藏");
            this.favorited = false;
        }
    }

    /**
     * Uses the cached detail under "news_<nid>" when a cache time is recorded for it, otherwise
     * requests news/detail and lets onHandleAPISuccess store and apply the reply.
     */
    private void loadNewsById(final int nid) {
        final String key = "news_" + nid;

        if (AppContext.getCacheTime(key) > 0) {
            Q.execute(new Runnable() {
                @Override
                public void run() {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = AppContext.getCache(key,
                            Map.class);

                    // A missing cached map leaves every slot unchanged.
                    if (map == null)
                        return;

                    // The three slots are checked separately because neighbouring images can
                    // belong to one news: with URLs for news 5, 5, 7 and groupIndex 1, nid 5 fills
                    // both prevGroup and currentGroup.
                    if (ImageNewsActivity.this.groupIndex > 0
                            && LsNewsListAdapter
                                    .parseNewsId(ImageNewsActivity.this.imageUrls
                                            .get(ImageNewsActivity.this.groupIndex - 1)) == nid) {
                        ImageNewsActivity.this.prevGroup = map;
                    }

                    if (LsNewsListAdapter
                            .parseNewsId(ImageNewsActivity.this.imageUrls
                                    .get(ImageNewsActivity.this.groupIndex)) == nid) {
                        ImageNewsActivity.this.currentGroup = map;
                        ImageNewsActivity.this.markViewed();
                    }

                    if (ImageNewsActivity.this.groupIndex < ImageNewsActivity.this.imageUrls
                            .size() - 1
                            && LsNewsListAdapter
                                    .parseNewsId(ImageNewsActivity.this.imageUrls
                                            .get(ImageNewsActivity.this.groupIndex + 1)) == nid) {
                        ImageNewsActivity.this.nextGroup = map;
                    }
                }
            });
        } else {
            Q.ajax(this.aq, URLs.getApiUrl("news/detail"), "id="
                    + nid, this, "onHandleAPISuccess", "onHandleAPIFailure");
        }
    }

    /**
     * Opens the comment list only once the current detail is loaded; can_comment is 1 or 0 from
     * the toolbar and id comes from the loaded detail.
     */
    public void onHandleCommentTap(View v) {
        if (this.currentGroup != null) {
            Q.openPage(this, "comment_list", "can_comment="
                    + (this.toolbar.getCanComment() ? 1 : 0) + "&id="
                    + ((Number) this.currentGroup.get("id")).intValue(), null);
        }
    }

    /**
     * Sharing re-enters this method up to twice: first to fetch a short link, then after
     * downloading the share thumbnail, and the last pass registers the image with MediaStore and
     * shares. Passing null as view after a download keeps that pass from starting another
     * download.
     */
    @SuppressWarnings("unchecked")
    public void onHandleNewsToolbarShareClicked(final View view) {
        Uri image = null;
        if (this.currentGroup != null) {
            int id = ((Number) this.currentGroup.get("id")).intValue();

            String text = (String) this.currentGroup.get("title");
            text += " 【安徽资讯客户端】 ";

            // Without a stored short link, the else branch below shortens app_url and calls back
            // in with the same view; a short link is stored only when it is non-empty.
            if (this.currentGroup.containsKey("_short_link")) {
                String url = Q.getValue(
                        this.currentGroup, "_short_link", String.class);
                if (!TextUtils.isEmpty(url)) {
                    text += url;
                    List<Object> images = (List<Object>) this.currentGroup
                            .get("images");
                    if (images != null && images.size() > 0) {
                        Map<String, Object> firstImage = (Map<String, Object>) images
                                .get(0);
                        String imgUrl = (String) firstImage.get("image");
                        // The thumbnail URL is built from the screen width converted to dip, and
                        // that same URL names the cache file checked next.
                        imgUrl = cn.dordator.news.common.URLs.getThumbUrl(imgUrl,
                                new float[] {
                                        (int) AQUtility
                                                .pixel2dip(
                                                        this,
                                                        AppContext.displayMetrics.widthPixels),
                                        3000 }, 1, 70, 1);

                        final File file = AQUtility.getCacheFile(
                                AQUtility.getCacheDir(this), imgUrl);

                        // A non-null view marks a user tap: if the thumbnail file is not cached
                        // yet, it is downloaded behind a progress dialog and the share restarts
                        // with a null view whether or not the download worked.
                        if (view != null && (file == null || !file.exists())) {
                            ((AQuery) this.aq
                                    .progress(UIHelper
                                            .createProgressDialog(ImageNewsActivity.this,
                                                    "正在载入数据, 请稍候...")))
                                    .download(imgUrl, file, new AjaxCallback<File>() {
                                        @Override
                                        public void callback(String url,
                                                File object, AjaxStatus status) {
                                            super.callback(url, object, status);
                                            ImageNewsActivity.this
                                                    .onHandleNewsToolbarShareClicked(null);
                                        }
                                    });
                            return;
                        } else if (file.exists()) {
                            // A fixed title per news id, e.g. "cn.dordator.news.news_pic_123_0",
                            // lets a later share of the same news reuse the existing MediaStore
                            // entry instead of inserting a copy.
                            String title = "cn.dordator.news.news_pic_" + id
                                    + "_0";
                            int imageId = 0;
                            Cursor cursor = MediaStore.Images.Media.query(
                                    this.getContentResolver(),
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[] { "_id" }, "title=?",
                                    new String[] { title }, null);

                            // Only the first row with this title is used; no row leaves imageId at
                            // 0, so the file is inserted under that title.
                            if (cursor != null) {
                                if (cursor.moveToNext()) {
                                    imageId = cursor.getInt(0);
                                }

                                cursor.close();
                            }

                            if (imageId > 0) {
                                image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                        .buildUpon().appendPath("" + imageId)
                                        .build();
                            } else {
                                // A failed insert is only logged, and the share then goes out as
                                // text without an image.
                                try {
                                    String insertedUrl = MediaStore.Images.Media.insertImage(
                                            this.getContentResolver(),
                                            file.getAbsolutePath(), title, "");

                                    if (!TextUtils.isEmpty(insertedUrl)) {
                                        image = Uri.parse(insertedUrl);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Reached with image still null when the news has no images or the thumbnail
                    // could not be turned into a MediaStore URI.
                    UIHelper.share(this,"示例网 - 资讯分享", text,
                            image);
                }
            } else {
                // An empty short link dismisses the dialog and ends the share with no message; a
                // non-empty one is stored and the share restarts with the original view.
                final AQuery dialog = Q
                        .createQuery(this.getContext()).progress(
                                UIHelper.createProgressDialog(getContext(), "正在载入数据, 请稍候..."));

                Q.execute(new Runnable() {
                    @Override
                    public void run() {
                        final String link = ApiClient.shortenUrl(
                                (String) ImageNewsActivity.this.currentGroup
                                        .get("app_url"), true);
                        if (!TextUtils.isEmpty(link)) {
                            ImageNewsActivity.this.currentGroup
                                    .put("_short_link", link);
                        }

                        Q.runOnUiThread(null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (!TextUtils.isEmpty(link)) {
                                            ImageNewsActivity.this
                                                    .onHandleNewsToolbarShareClicked(view);
                                        }
                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * Toggles on the favorited flag from showNewsInToolbar rather than asking favoriteManager
     * again, passes currentGroup to the manager, and keeps menu item 0 in step.
     */
    public void onHandleNewsToolbarFavoriteClicked(Map<String, String> params) {
        Map<String, Object> item = this.toolbar.getMoreMenuItem(0);

        if (this.favorited) {
            AppContext.favoriteManager.removeFavorite(this.currentGroup,
                    AppContext.getLoginUid());
            UIHelper.showToast(this,"已取消收藏");
            item.put("icon", R.drawable.biz_news_newspage_un_collect_icon);
            item.put("text", "收藏");
            this.favorited = false;
        } else {
            AppContext.favoriteManager.addFavorite(this.currentGroup,
                    AppContext.getLoginUid());
            UIHelper.showToast(this,"已收藏");
            item.put("icon", R.drawable.biz_news_newspage_collect_icon);
            item.put("text", "取消收藏");
            this.favorited = true;
        }
    }

    public void onHandleNewsToolbarDownloadClicked(Map<String, Object> item) {
        // Saving requires external storage in the "mounted" state.
        if (!Environment.getExternalStorageState().equals("mounted")) {
            UIHelper.showToast(this,"未检查到SD卡");
            return;
        }

        // Saves the bitmap already cached for the current image, so nothing is downloaded here; an
        // image that has not finished loading only gets a wait message.
        Bitmap image = this.aq.getCachedImage(this.hasExtra(this.currentImage
                .get("image")));

        if (image == null) {
            UIHelper.showToast(this,"请等待图片下载完毕");
            return;
        }

        String insertedUrl = "";

        // Exceptions from insertImage are swallowed; a null or empty returned URI both end in the
        // failure toast.
        try {
            insertedUrl = MediaStore.Images.Media.insertImage(
                    getContentResolver(), image, "", "");
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(insertedUrl)) {
            UIHelper.showToast(this,"保存失败");
            return;
        }

        String sdPath = "";
        String[] proj = { MediaStore.Images.Media.DATA };
        // The new MediaStore URI is resolved to its DATA column so the toast can show where the
        // file was written.
        Cursor actualimagecursor = this.managedQuery(Uri.parse(insertedUrl),
                proj, null, null, null);
        this.stopManagingCursor(actualimagecursor);
        int actual_image_column_index = actualimagecursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        actualimagecursor.moveToFirst();
        sdPath = actualimagecursor.getString(actual_image_column_index);
        actualimagecursor.close();
        UIHelper.showToast(this,"图片保存至" + sdPath);
    }

    @Override
    public void onHandleSummaryOnOffClicked(View v) {
        // While summaryLocked is set the tap is ignored.
        if (summaryLocked == true) {
            return;
        }
        String showSummary = AppContext.getProperty("app.conf.show_summary");

        // Any stored value other than "disabled", including no value, counts as enabled, so the
        // first tap turns summaries off and stores "disabled".
        if ("disabled".equals(showSummary)) {
            this.toggleSummary(true, true);
            AppContext.setProperty("app.conf.show_summary", "enabled");
        } else {
            this.toggleSummary(false, true);
            AppContext.setProperty("app.conf.show_summary",
                    "disabled");
        }
    }

    @SuppressWarnings("unchecked")
    public void onHandleCommentCountSuccess(String url, Result result) {
        if (result.OK()) {
            Map<String, Object> map = result.getData_oMap();

            // Applies the counts only if news_id still matches the toolbar, dropping replies for
            // news the user paged away from during the delay or the request.
            if (this.toolbar.getNewsId() == Q.getValue(map,
                    "news_id", Number.class).intValue()) {
                this.toolbar.updateNewsInfo(map);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void onHandleAPISuccess(String url, Result result) {
        if (result.OK()) {
            Map<String, Object> map = result.getData_oMap();

            if (map == null)
                return;

            // nid is -1 when id is missing or not a Number, and only positive ids are cached and
            // applied.
            int nid = map.containsKey("id") && map.get("id") instanceof Number ? ((Number) map
                    .get("id")).intValue() : -1;

            if (nid > 0) {
                // Stored under the same "news_<nid>" key that loadNewsById checks, so later pages
                // of the same news read the cache instead of requesting again.
                AppContext.putCache("news_" + nid, map, 604800);

                if (this.groupIndex > 0
                        && LsNewsListAdapter.parseNewsId(this.imageUrls
                                .get(this.groupIndex - 1)) == nid) {
                    this.prevGroup = map;
                }

                if (LsNewsListAdapter.parseNewsId(this.imageUrls
                        .get(this.groupIndex)) == nid) {
                    this.currentGroup = map;
                    this.markViewed();
                }

                if (this.groupIndex < this.imageUrls.size() - 1
                        && LsNewsListAdapter.parseNewsId(this.imageUrls
                                .get(this.groupIndex + 1)) == nid) {
                    this.nextGroup = map;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void markViewed() {
        super.markViewed();

        if (this.currentGroup != null) {
            List<Object> gallery = (List<Object>) this.currentGroup
                    .get("gallery");
            List<Object> images = (List<Object>) this.currentGroup
                    .get("images");

            // 处理不一致问题
            if (images != null && gallery != null && gallery.size() > 0
                    && images.size() == 1) {
                this.currentGroup.put("images", gallery);
            }
        }
    }

    public void onHandleAPIFailure(String url, AjaxStatus status) {
    }
}
