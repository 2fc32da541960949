/*
 * Composes a text post with up to nine images and an address, then sends it to the trail/post or
 * trail/modify API. onCreate reads the launching intent (a view URI, a single share or a multiple
 * share) to pick the post class and prefill the text and image ids. showImages draws the
 * thumbnails and hands each local image to queueImageUpload, whose single worker runnable shrinks
 * and uploads images one at a time and reports each success through a static Handler that makes
 * the matching thumbnail opaque. The static pendingImages map, uploadTask and draftText outlive
 * the activity, so a later instance can pick up a draft and images still uploading; a successful
 * post callback clears all three. The address comes from a cached fix under an hour old, or from a
 * broadcast after startLocating asks for an update.
 */
package cn.dordator.news.features.trail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.dordator.news.ApiClient;
import cn.dordator.news.AppConfig;
import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.ui.support.AlbumHelper;
import cn.dordator.news.ui.support.BitmapCache;
import cn.dordator.news.ui.support.ImageItem;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.widget.GJSubtitleButton;
import cn.dordator.news.widget.GJSubtitleEditor;

import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.baidu.location.BDLocation;

import greendroid.widget.ActionBarItem;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Several handlers are referenced only by name strings in clicked(...) and Q.ajax(...) calls, so
 * renaming any of these methods must be matched in those strings.
 */
public class TrailPostActivity extends BaseActivity {

    /**
     * Holds thumbnails for the local images in the grid; its display call is given both the
     * thumbnail path and the full image path.
     */
    BitmapCache bitmapCache = new BitmapCache(96);
    /**
     * Side in pixels of each square thumbnail cell and of the add button, computed once in
     * onCreate.
     */
    int imageSize;
    /**
     * Set once a location has been shown from a broadcast or the user cleared the address; while
     * true, later location broadcasts are ignored until startLocating resets it.
     */
    boolean manualLocation = false;
    /**
     * True when editing an existing post; it stops finish from saving a draft and sends
     * trail/modify instead of trail/post.
     */
    boolean modifyMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is static, so the upload thread and the post callback always reach whichever
        // live instance last ran onCreate.
        uiHandler = ownHandler = new Handler(messageCallback);
        // Five cells per row: on a 1080 px wide screen where 3 dp is 9 px and 10 dp is 30 px,
        // imageSize is (1080 - 9*5 - 30*4) / 5 = 915 / 5 = 183 px.
        int sizeMeasured = 5;
        int gap1 = AQUtility.dip2pixel(this.getContext(), 3.0F);
        int gap2 = AQUtility.dip2pixel(this.getContext(), 10.0F);
        imageSize = (AppContext.displayMetrics.widthPixels - gap1 * sizeMeasured - gap2 * 4) / sizeMeasured;
        setActionBarContentView(R.layout.activity_trailpost);
        addActionBarItem("发布");
        contentInput = aq.id(R.id.content).getEditText();
        addressEditor = (GJSubtitleEditor) aq.id(R.id.address).getView();
        locationProgress = (ProgressBar) aq.id(R.id.progress1).getView();
        // The image grid is the parent of the add button; image views are always inserted just
        // before its last child.
        imageContainer = (ViewGroup) aq.id(R.id.btn_add_image).getView().getParent();

        // The pin label is for display only; taps go to the editor as a whole.
        addressEditor.getLabelView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.pin_48, 0, 0, 0);
        addressEditor.getLabelView().setClickable(false);
        addressEditor.getLabelView().setEnabled(false);

        addressEditor.getEditText().setGravity(19);
        addressEditor.getEditText().setEnabled(true);
        addressEditor.getEditText().setClickable(false);
        addressEditor.getEditText().setLongClickable(false);
        // The address text can't be focused or typed into; the touch listener forwards every touch
        // to the editor, so tapping the text acts like tapping the editor, whose click handler is
        // onHandleRelocatClicked.
        addressEditor.getEditText().setFocusable(false);
        addressEditor.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                addressEditor.onTouchEvent(event);
                return true;
            }
        });
        addressEditor.setClickable(true);
        // Deleting the address switches to manual mode so a later location broadcast does not
        // refill it.
        addressEditor.setOnActionListener(addressActionListener);
        aq.id(R.id.tip).clicked(this, "onHandleLoginTipClicked");
        Q.createQuery(addressEditor).clicked(this, "onHandleRelocatClicked");
        aq.id(R.id.btn_add_image).clicked(this, "onHandleAddImageClicked");
        // A recent cached location is shown first; startLocating then asks for a fresh one, which
        // locationReceiver applies when the location_success broadcast arrives.
        loadLastLocation();
        Q.registerReceiver(this, 2, "location_success", locationReceiver);
        startLocating();
        UIHelper.applyClickEffect(aq.id(R.id.btn_add_image).width(this.imageSize, false).height(this.imageSize, false).getView());
        // A view intent whose URI path names trail_modify or trail_post picks the mode; in both
        // cases the text defaults to the saved draft.
        if (Intent.ACTION_VIEW.equals(this.getIntent().getAction())) {
            String text = draftText;
            if (this.getIntent().getData().getPath().contains("trail_modify")) {
                // draftText holds text left by a closed compose screen (finish copies it there and
                // a successful post clears it), so editing is refused while it is not empty.
                if (!TextUtils.isEmpty(draftText)) {
                    UIHelper.showToast(this, "线索后台发布中, 请稍后再试");
                    this.finish();
                    return;
                }
                // Editing discards images pending from a new post; the existing post's images
                // arrive as server paths in the serialized data map and showImages draws them with
                // no local ids.
                modifyMode = true;
                pendingImages.clear();
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) getIntent().getSerializableExtra("data");
                text = (String) data.get("text");
                imagePaths = (List<String>) data.get("pics");
                if (imagePaths == null) {
                    imagePaths = new ArrayList<String>();
                }
                showImages(new long[0]);
                clazz = Q.getValue(data, "clazz", String.class);
            } else if (this.getIntent().getData().getPath().contains("trail_post")) {
                // A missing or empty clazz query parameter defaults to trail.
                clazz = this.getIntent().getData().getQueryParameter("clazz");
                if (TextUtils.isEmpty(clazz)) {
                    clazz = "trail";
                }
            }
            contentInput.setText(text);
            // Runs after the add button is laid out. Images still pending from an earlier instance
            // are redrawn oldest first by their time field; entries without a media id are
            // skipped, leaving zero slots at the end of ids. Already uploaded ones are then marked
            // opaque by sendUploadedMediaMessages. In modify mode the map was just cleared, so
            // nothing happens.
            aq.id(R.id.btn_add_image).getView().post(new Runnable() {
                @Override
                public void run() {
                    if (null != pendingImages && pendingImages.size() > 0) {
                        List<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>(pendingImages.values());
                        Collections.sort(imageList, new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                                // A missing time counts as 0, so such entries sort first.
                                long lhsValue = lhs.get("time") == null ? 0 : ((Number) lhs.get("time")).longValue();
                                long rhsValue = rhs.get("time") == null ? 0 : ((Number) rhs.get("time")).longValue();
                                return (int) (lhsValue - rhsValue);
                            }
                        });
                        long[] ids = new long[imageList.size()];
                        int i = 0;
                        for (Map<String, Object> item : imageList) {
                            Number mid = (Number) item.get("media_id");
                            if (mid == null || mid.intValue() == 0) continue;
                            ids[i++] = mid.longValue();
                        }
                        showImages(ids);
                        sendUploadedMediaMessages();
                    }
                }
            });
            // A with_camera value other than empty or 0 opens the picker straight away in camera
            // mode with the full limit of nine; its result returns to onActivityResult under
            // request code 0x302.
            String fromCapture = getIntent().getData().getQueryParameter("with_camera");
            if (!TextUtils.isEmpty(fromCapture) && !"0".equals(fromCapture)) {
                Intent picIntent = new Intent();
                picIntent.setComponent(Q.getComponent(".ui.ImagePickerActivity"));
                picIntent.putExtra("max_picker", 9);
                picIntent.putExtra("media_id", selectedMediaIds);
                picIntent.putExtra("with_camera", true);
                this.startActivityForResult(picIntent, 0x302);
            }
        } else if (Intent.ACTION_SEND.equals(this.getIntent().getAction())) {
            clazz = this.getIntent().getStringExtra("clazz");
            // A shared image is used only when the last path segment of its URI is all digits,
            // taken as the MediaStore id; for example .../images/media/42 gives 42.
            Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                List<String> imagePath = imageUri.getPathSegments();
                if (imagePath.size() > 0) {
                    String segment = imagePath.get(imagePath.size() - 1);
                    if (TextUtils.isDigitsOnly(segment)) {
                        this.showImages(Long.parseLong(segment));
                        sendUploadedMediaMessages();
                    }
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(this.getIntent().getAction())) {
            clazz = this.getIntent().getStringExtra("clazz");
            List<Uri> imageUris = this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null && imageUris.size() > 0) {
                // At most nine shared images are taken; segments that are not all digits are
                // skipped, so unused slots stay 0, and showImages skips any id that AlbumHelper
                // can't resolve.
                long[] ids = new long[Math.min(imageUris.size(), 9)];
                int i = 0;
                for (Uri uri : imageUris) {
                    if (i >= 9) {
                        break;
                    }
                    if (uri == null) continue;
                    List<String> imagePath = uri.getPathSegments();
                    if (imagePath.size() > 0) {
                        String segment = imagePath.get(imagePath.size() - 1);
                        if (TextUtils.isDigitsOnly(segment)) {
                            ids[i++] = Long.parseLong(segment);
                        }
                    }
                }
                this.showImages(ids);
                sendUploadedMediaMessages();
            }
        }
        // The title defaults to a topic post and changes only for the trail class.
        setTitle("发布话题");
        if ("trail".equals(clazz)) {
            setTitle("我要爆料");
        }
    }

    /**
     * Copies the current text into the static draftText so the next compose screen starts from it;
     * edits of an existing post never become a draft.
     */
    @Override
    public void finish() {
        if (modifyMode) {
            super.finish();
            return;
        }
        if (contentInput != null) {
            draftText = contentInput.getText().toString();
        } else {
            draftText = "";
        }
        super.finish();
    }

    /**
     * The login tip shows only for the trail class when no user is logged in (uid 0); it slides in
     * only if it was gone, so resuming does not replay the animation. The hint follows the class,
     * and other classes keep the layout's hint.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean showTip = false;
        if (AppContext.getLoginUid() == 0) {
            if (!TextUtils.isEmpty(clazz) && "trail".equals(clazz)) {
                showTip = true;
                if (aq.id(R.id.tip).getView().getVisibility() == View.GONE) {
                    aq.id(R.id.tip).visible().animate(R.anim.slide_in_down);
                }
            }
        }
        if (!showTip) aq.id(R.id.tip).gone();
        if ("trail".equals(clazz)) {
            contentInput.setHint("请描述具体事件经过");
        } else if ("subject".equals(clazz)) {
            contentInput.setHint("发布您想讨论的话题");
        }
    }

    /**
     * Unregisters the receiver registered in onCreate before the views go.
     */
    @Override
    protected void onDestroy() {
        Q.unregisterReceiver(this, locationReceiver);
        // The static handler is cleared only if it is still this instance's own, so a newer
        // instance that has replaced it keeps getting messages; queued messages are dropped first.
        if (ownHandler != null && uiHandler == ownHandler) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        // Only the views are removed; pendingImages and a running upload stay, since they belong
        // to the class rather than the instance.
        clearImageViews();
        super.onDestroy();
    }

    /**
     * Resets manual mode so the next location broadcast is applied; the spinner shows only while
     * the address is empty, so an existing address stays visible without it.
     */
    private void startLocating() {
        manualLocation = false;
        addressEditor.getEditText().setHint("正在获取位置");
        if (TextUtils.isEmpty(addressEditor.getText())) {
            locationProgress.setVisibility(View.VISIBLE);
        }
        Q.runCommand(this, "daemon", "location", "cmd=update");
    }

    /**
     * 设置手动定位模式UI
     */
    private void setManualLocationMode() {
        // Ends automatic updates, since locationReceiver checks this flag first.
        manualLocation = true;
        addressEditor.getEditText().setHint("点击获取位置");
        locationProgress.setVisibility(View.GONE);
    }

    /**
     * 检查是否有近期位置，显示位置
     */
    private void loadLastLocation() {
        String lastLocationTime = AppContext.getProperty("app.data.last_location_at");
        // A missing timestamp counts as 0. A location is reused only if it is under one hour
        // (3600000 ms) old; the timestamp is kept in seconds.
        long time = DateUtils.millisSince((!TextUtils.isEmpty(lastLocationTime)) ? Long.parseLong(lastLocationTime) * 1000 : 0);
        if (time < 3600000) {
            // The fix is read from an app-wide object store; showLocation ignores a null one.
            BDLocation loc = (BDLocation) AppContext.getObject("location");
            showLocation(loc);
        }
    }


    /**
     * Address row; its text is sent as the address only while the stored fix is under an hour old.
     */
    GJSubtitleEditor addressEditor;
    ProgressBar locationProgress;
    /**
     * Post class sent with new posts; it is compared against trail and subject to choose the
     * title, hint and login tip.
     */
    String clazz;

    /**
     * Applies the first location broadcast after startLocating, then switches to manual mode so
     * later broadcasts leave the address alone.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!manualLocation) {
                // 位置更新
                BDLocation loc = (BDLocation) AppContext.getObject("location");
                setManualLocationMode();
                showLocation(loc);
            }
        }

    };

    GJSubtitleButton.OnActionListener addressActionListener = new GJSubtitleButton.OnActionListener() {
        @Override
        public boolean onDeleteRequested(GJSubtitleButton source) {
            setManualLocationMode();
            return false;
        }
    };
    /**
     * Static so unsent text survives this activity; written by finish, read in onCreate and
     * cleared by a successful post.
     */
    static String draftText = "";

    /**
     * Builds the address by joining city, district, street and street number with no separators,
     * skipping empty parts; city X, district Y and no street give XY. A null location leaves the
     * current text.
     */
    private void showLocation(BDLocation loc) {
        if (loc != null) {
            String addr = "";
            if (!TextUtils.isEmpty(loc.getCity())) {
                addr += loc.getCity();
            }
            if (!TextUtils.isEmpty(loc.getDistrict())) {
                addr += loc.getDistrict();
            }
            if (!TextUtils.isEmpty(loc.getStreet())) {
                addr += loc.getStreet();
            }
            if (!TextUtils.isEmpty(loc.getStreetNumber())) {
                addr += loc.getStreetNumber();
            }
            addressEditor.setText(addr);
        }
    }

    EditText contentInput;
    /**
     * MediaStore ids of the local images now shown; replaced on each showImages call and shrunk
     * when one is removed.
     */
    long[] selectedMediaIds;
    /**
     * Local images queued for upload, keyed by file path. Each entry holds path, posted flag,
     * local media_id, retry count, remote_media_id (0 until uploaded) and queue time. It is static
     * and concurrent because the upload worker and later instances read it.
     */
    static Map<String, Map<String, Object>> pendingImages = new ConcurrentHashMap<String, Map<String, Object>>();
    ViewGroup imageContainer;
    /**
     * Comma-prefixed list of removed server image paths, e.g. ,a.jpg,b.jpg; the leading comma is
     * cut off when it is sent as media_remove.
     */
    String removedIds = "";

    /**
     * 点击已选图片时将其移除
     *
     * @param imageView ImageView
     */
    public void onHandleRemoveClicked(final View imageView) {
        // The tag is the local media id, or -1 for an image already on the server.
        long mid = ((Number) imageView.getTag()).longValue();
        // The bitmap is detached from the view before the view is removed.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) imageView).getDrawable();
        if (drawable != null && drawable.getBitmap() != null) {
            ((ImageView) imageView).setImageDrawable(null);
            drawable.setCallback(null);
        }
        // Server images are added first, in imagePaths order, and are removed from both together,
        // so the view's index in the grid matches its index in imagePaths.
        if (imageView.getTag() == null || ((Number) imageView.getTag()).intValue() <= 0) {
            int index = ((ViewGroup) imageView.getParent()).indexOfChild(imageView);
            if (index < imagePaths.size()) {
                removedIds = removedIds + "," + imagePaths.remove(index);
            }
        }
        // Looks up the file path of the image id to drop its pending upload entry.
        Cursor cur = MediaStore.Images.Media.query(this.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID
                + "=?", new String[]{"" + mid}, null);
        if (cur != null) {
            if (cur.moveToNext()) {
                hasExtra(cur.getString(0));
            }
            cur.close();
        }
        // Builds a copy one shorter holding the other ids: removing 5 from {3, 5, 8} gives {3, 8}.
        if (mid > 0 && selectedMediaIds.length > 0) {
            long[] ids = new long[selectedMediaIds.length - 1];
            int i = 0;
            for (long id : selectedMediaIds) {
                if (id != mid && i < ids.length) {
                    ids[i++] = id;
                } else {
                    continue;
                }
            }
            selectedMediaIds = ids;
        }
        ((ViewGroup) imageView.getParent()).removeView(imageView);
    }

    /**
     * Drops the pending upload entry for the file path, so its remote id is no longer collected
     * when posting.
     */
    private void hasExtra(String path) {
        pendingImages.remove(path);
    }

    /**
     * 清空ViewContainer中的ImageView
     */
    private void clearImageViews() {
        // Removes every child but the last, always at index 0; with two images before the add
        // button, count is 2 and both go.
        if (imageContainer != null) {
            int count = imageContainer.getChildCount() - 1;
            for (int i = 0; i < count; i++) {
                imageContainer.removeViewAt(0);
            }
        }
    }

    /**
     * Each thumbnail carries its media id as tag, read by the remove handler and by message 513 to
     * find the view; tapping it removes it.
     */
    private ImageView createImageView(long mediaId) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundResource(R.drawable.bg_image);
        int padding = 2;
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setClickable(true);
        imageView.setTag(mediaId);
        UIHelper.applyClickEffect(imageView);
        Q.createQuery(imageView).clicked(this, "onHandleRemoveClicked");
        return imageView;
    }

    /**
     * The running upload worker, or null; the worker checks for work and clears this under the
     * class lock.
     */
    static Future uploadTask;

    /**
     * Adds an entry for the path unless one exists, then starts a worker if none is running. The
     * uploadTask check here and the worker's clearing of it when it runs out of work both hold the
     * class lock, so a new entry is either picked up by the running worker or starts a new one.
     */
    private void queueImageUpload(long autualMediaId, final String path) {
        if (pendingImages.containsKey(path)) return;
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("path", path);
        item.put("posted", false);
        item.put("media_id", autualMediaId);
        item.put("retry", 0);
        item.put("remote_media_id", 0);
        item.put("time", DateUtils.currentMillis());
        pendingImages.put(path, item);
        synchronized (TrailPostActivity.class) {
        if (uploadTask != null) return;
        uploadTask = Q.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Map<String, Object>> uploadFiles = pendingImages;
                // Images are scaled to fit within 640 wide by 800 high before upload.
                int[] MAX_SIZE = {640, 800};
                while (true) {
                    Map<String, Object> entry;
                    synchronized (TrailPostActivity.class) {
                        // Clearing uploadTask in the same lock as the empty check means
                        // queueImageUpload can't see a worker that is about to stop.
                        entry = findUnposted(uploadFiles);
                        if (entry == null) {
                            uploadTask = null;
                        }
                    }
                    if (entry == null) {
                        break;
                    }
                    String path = (String) entry.get("path");
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first decode reads only the dimensions.
                    opts.inJustDecodeBounds = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
                    // The sample size is the ceiling of the larger ratio, at least 1: a 3000 x
                    // 4000 photo gives max(4000/800, 3000/640) = max(5, 4.69) = 5; a 320 x 240
                    // image gives 0.5, raised to 1.
                    float factor = Math.max(1.0f * opts.outHeight / MAX_SIZE[1], 1.0f * opts.outWidth / MAX_SIZE[0]);
                    opts.inSampleSize = (int) -Math.floor(-factor);
                    opts.inSampleSize = Math.max(opts.inSampleSize, 1);
                    opts.inJustDecodeBounds = false;
                    try {
                        // If the full-colour decode throws, it is retried with the smaller RGB_565
                        // format.
                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(path, opts);
                    } catch (Throwable ex) {
                        try {
                            opts.inPreferredConfig = Bitmap.Config.RGB_565;
                            bitmap = BitmapFactory.decodeFile(path, opts);
                        } catch (Throwable ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    if (bitmap != null) {
                        try {
                            // Applies the rotation read from the file so the upload is upright; on
                            // failure the unrotated bitmap is kept.
                            bitmap = ImageUtils.rotateBitmap(bitmap, ImageUtils.readRotationDegree(path));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        try {
                            // JPEG at quality 90, or 70 if that throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                        } catch (Exception ex) {
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
                            } catch (Exception exx) {
                                exx.printStackTrace();
                            }
                        }
                        // The bitmap is freed once its bytes are in the stream.
                        bitmap.recycle();
                        if (os.size() > 0) {
                            final byte[] data = os.toByteArray();
                            AQUtility.close(os);
                            if (data != null && data.length > 0) {
                                long mediaId = ((Number) entry.get("media_id")).longValue();
                                int rmdid = 0;
                                // Tries at most three uploads, counting attempts in the entry's
                                // retry field and pausing 200 ms after each; a positive return is
                                // the remote id. After three failures the entry leaves the queue
                                // and its image is not attached to the post.
                                while (rmdid <= 0) {
                                    int rt = ((Number) entry.get("retry")).intValue();
                                    if (rt >= 3)
                                        break;
                                    rmdid = uploadImage(mediaId, data);
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (rmdid <= 0) {
                                        entry.put("retry", rt + 1);
                                    }
                                }
                                if (rmdid <= 0) {
                                    uploadFiles.remove(path);
                                } else {
                                    // Marking posted keeps the entry in the map, so findUnposted
                                    // skips it and the post step can read remote_media_id.
                                    entry.put("posted", true);
                                    entry.put("remote_media_id", rmdid);
                                }
                            }
                        }
                    }
                    if (!((Boolean) entry.get("posted"))) {
                        // An entry that could not be decoded or encoded leaves the queue as well.
                        uploadFiles.remove(path);
                    }
                }
            }

            // Posts the JPEG bytes as the raw request body with a two-minute timeout. A 200
            // response whose body matches Format.FMT_STRING_NUMERIC is the remote id, and message
            // 513 with the local id is sent so the thumbnail turns opaque. Any other outcome
            // returns 0.
            private int uploadImage(long mediaId, byte[] data) {
                HttpURLConnection connection = null;
                OutputStream outStream = null;
                InputStream inStream = null;
                try {
                    URL url = new URL(URLs.getApiUrl("inner/upload"));
                    connection = (HttpURLConnection) url.openConnection();
                    int timeout = 120 * 1000;
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty("Content-Type", "image/jpeg");
                    connection.addRequestProperty("App-Key", AppConfig.APP_KEY);
                    connection.addRequestProperty("User-Agent", ApiClient.getUserAgent());
                    connection.connect();
                    outStream = connection.getOutputStream();
                    outStream.write(data);
                    outStream.flush();
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        inStream = connection.getInputStream();
                        String ids = IOUtils.toString(inStream, "UTF-8");
                        if (!TextUtils.isEmpty(ids)
                                && Format.FMT_STRING_NUMERIC.matcher(ids).matches()) {
                            // The static handler is read once into a local, since onDestroy may
                            // set it to null while this runs.
                            Handler handler = uiHandler;
                            if (handler != null) {
                                Message.obtain(handler, 513, 100, 100, mediaId).sendToTarget();
                            }
                            return (int) Long.parseLong(ids);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return 0;
            }

            // Returns the first entry not yet posted in the map's iteration order, which for a
            // ConcurrentHashMap is not the order of queueing.
            public Map<String, Object> findUnposted(Map<String, Map<String, Object>> list) {
                Map<String, Object> result = null;
                for (String key : list.keySet()) {
                    result = list.get(key);
                    Boolean posted = (Boolean) result.get("posted");
                    if (!posted) {
                        return result;
                    }
                }
                return null;
            }
        }, true);
        }
    }

    /**
     * Named by string in the Q.ajax calls. A failed result is shown as a toast and keeps all
     * state; success clears the removed list, upload worker reference, draft and pending images,
     * then sends message 514 to whatever screen now holds the handler.
     */
    Object postCallback = new Object() {

        public void onHandleAPISuccess(final String url, final Result ret) {
            if (!ret.OK()) {
                ret.toast(AppContext.instance);
                return;
            }
            removedIds = "";
            TrailPostActivity.uploadTask = null;
            draftText = "";
            if (pendingImages != null) {
                pendingImages.clear();
            }
            if (uiHandler != null) {
                Message.obtain(uiHandler, 514).sendToTarget();
            }
        }
    };
    /**
     * Runs on the main thread where onCreate built the handler. Message 514 empties the grid and
     * text after a successful post; 513 carries a local media id and makes the matching thumbnail
     * fully opaque (alpha 255, up from the 12 set in showImages).
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 514) {
                showImages(new long[0]);
                contentInput.setText("");
            }
            if (msg.what == 513) {
                Number mediaId = (Number) msg.obj;
                if (mediaId != null) {
                    int count = imageContainer.getChildCount();
                    ImageView targetIV = null;
                    // Looks for the view whose tag equals the id; if that image is no longer
                    // shown, the message is not handled.
                    for (int i = 0; i < count; i++) {
                        View view = imageContainer.getChildAt(i);
                        if (view != null) {
                            Number mid = (Number) view.getTag();
                            if (mid != null && mid.longValue() == mediaId.longValue()) {
                                targetIV = (ImageView) view;
                                break;
                            }
                        }
                    }
                    if (targetIV == null) return false;
                    targetIV.setAlpha(255);
                    return true;
                }
                return false;
            }
            return false;
        }

    };
    /**
     * Static so the upload worker and postCallback reach the live screen; set in onCreate and
     * cleared in onDestroy only by its owner.
     */
    static Handler uiHandler;
    /**
     * This instance's handler, used in onDestroy to tell whether uiHandler still belongs to it.
     */
    private Handler ownHandler;

    /**
     * Re-sends 513 for images whose upload already finished, since their first messages may have
     * gone to an earlier screen; entries without a media id or not yet posted are skipped.
     */
    private void sendUploadedMediaMessages() {
        if (uiHandler == null || pendingImages == null || pendingImages.size() == 0)
            return;
        Handler handler = uiHandler;
        List<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>(pendingImages.values());
        List<Long> ids = new ArrayList<Long>();
        for (Map<String, Object> item : imageList) {
            Boolean posted = (Boolean) item.get("posted");
            Number mid = (Number) item.get("media_id");
            if (mid == null || mid.intValue() == 0 || posted == null || !posted)
                continue;
            ids.add(mid.longValue());
        }
        for (Long id : ids) {
            Message.obtain(handler, 513, 100, 100, id).sendToTarget();
        }
    }

    // 显示上传图片条目
    private void showImages(long... mediaId) {
        // The previous selection is kept to find which local images were dropped.
        long[] shownIds = this.selectedMediaIds;
        this.selectedMediaIds = mediaId;
        int gap1 = AQUtility.dip2pixel(this, 1.5F);
        int gap2 = this.imageSize;
        // The grid is rebuilt from scratch: server images from imagePaths first, then the local
        // ones.
        clearImageViews();
        ImageOptions loadOption = new ImageOptions();
        loadOption.animation = -2;
        loadOption.fallback = R.drawable.noimg2_min;
        AlbumHelper albumHelper = AlbumHelper.getInstance();
        albumHelper.loadBuckets(false);
        if (imagePaths != null && imagePaths.size() > 0) {
            for (String path : imagePaths) {
                ImageView imageView = createImageView(-1);
                imageContainer.addView(imageView, imageContainer.getChildCount() - 1);
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) imageView.getLayoutParams();
                params.height = gap2;
                params.width = gap2;
                params.topMargin = gap1;
                params.bottomMargin = gap1;
                params.leftMargin = gap1;
                params.rightMargin = gap1;
                // Server images load a square thumbnail URL sized to the cell; their tag of -1
                // marks them for the remove handler.
                Q.createQuery(imageView).image(cn.dordator.news.common.URLs.getThumbUrl(path, new float[]{this.imageSize, this.imageSize}, 90, 2), loadOption);
            }
        }
        // Each previously shown id missing from the new selection has its pending upload entry
        // dropped through its file path; ids in both sets keep their entries, and queueImageUpload
        // ignores paths already queued.
        if (shownIds != null && shownIds.length > 0) {
            for (long sid : shownIds) {
                boolean found = false;
                for (long mid : selectedMediaIds) {
                    if (sid == mid) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Cursor cur = MediaStore.Images.Media.query(this.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA},
                            MediaStore.Images.Media._ID + "=?", new String[]{"" + sid}, null);
                    if (cur != null) {
                        if (cur.moveToNext()) {
                            hasExtra(cur.getString(0));
                        }
                        cur.close();
                    }
                }
            }
        }
        // Ids the album can't resolve, or that have no image path, are skipped. Each local image
        // shown is queued for upload and drawn nearly transparent (alpha 12 of 255) until message
        // 513 reports its upload.
        for (long autualMediaId : selectedMediaIds) {
            ImageItem entry = albumHelper.getImageItem("" + autualMediaId);
            if (entry == null || TextUtils.isEmpty(entry.imagePath)) {
                continue;
            }
            ImageView imageView = createImageView(autualMediaId);
            queueImageUpload(autualMediaId, entry.imagePath);
            bitmapCache.display(imageView, entry.thumbnailPath, entry.imagePath, null);
            imageView.setAlpha(12);
            imageContainer.addView(imageView, imageContainer.getChildCount() - 1);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) imageView.getLayoutParams();
            params.height = gap2;
            params.width = gap2;
            params.topMargin = gap1;
            params.bottomMargin = gap1;
            params.leftMargin = gap1;
            params.rightMargin = gap1;
        }
    }

    /**
     * Server-side image paths of the post being edited; null for a new post. Their count limits
     * how many more images the picker may return.
     */
    List<String> imagePaths = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns either one id as a Number or an array of ids under media_id; either
        // one replaces the whole local selection.
        if (resultCode == RESULT_OK && requestCode == 0x302) {
            Object value = data.getExtras().get("media_id");
            if (value instanceof Number) {
                this.showImages(((Number) value).longValue());
            } else {
                this.showImages((long[]) value);
            }
            sendUploadedMediaMessages();
        }
    }

    /**
     * Position 0 is the publish item added in onCreate. The no-image dialog calls this again with
     * a null item, which skips that prompt.
     */
    @Override
    public boolean onHandleActionBarItemClick(final ActionBarItem item, final int position) {
        if (position == 0) {
            if (!AppContext.isNetworkConnected()) {
                UIHelper.alert(this, "未检测到可用网络", "请联网后重新点击发布");
                return false;
            }
            final Object callback = postCallback;
            final Map<String, Object> params = new HashMap<String, Object>();
            pendingImages.values();
            StringBuilder builder = new StringBuilder();
            // Whitespace-only text is refused before anything else is checked.
            if (TextUtils.isEmpty(contentInput.getText().toString().trim())) {
                UIHelper.alert(TrailPostActivity.this, "请输入您想说的话", null);
                return true;
            } else if (item != null && (selectedMediaIds == null || selectedMediaIds.length == 0) && (imagePaths == null || imagePaths.size() == 0)) {
                UIHelper.createDialogBuilder(TrailPostActivity.this).setTitle("有图有真相")
                        .setMessage("建议配上图片再发, 增加审核通过率")
                        .setNegativeButton("无图发布", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onHandleActionBarItemClick(null, position);
                            }
                        }).setPositiveButton("增加配图", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onHandleAddImageClicked(null);
                            }
                        })
                        .show();
                return true;
            } else {
                params.put("text", contentInput.getText().toString());
                // Coordinates and address are sent only with a fix under an hour old, the same
                // rule as loadLastLocation; latlng has six decimals, e.g. 31.230416,121.473701.
                String lastStr = AppContext.getProperty("app.data.last_location_at");
                long lastLocation = DateUtils.millisSince((!TextUtils.isEmpty(lastStr)) ? Long.parseLong(lastStr) * 1000 : 0);
                if (lastLocation < 3600000) {
                    BDLocation loc = (BDLocation) AppContext.getObject("location");
                    if (loc != null) {
                        params.put("latlng", builder.append(String.format("%.6f", loc.getLatitude())).append(',').append(String.format("%.6f", loc.getLongitude())).toString());
                    }
                    params.put("address", addressEditor.getText());
                }
                // The runnable reads pendingImages when it runs: entries are sorted oldest first,
                // and those with a nonzero remote_media_id are joined as media_ids, e.g. ,11,12
                // sent as 11,12.
                Q.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (null != pendingImages && pendingImages.size() > 0) {
                            List<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>(pendingImages.values());
                            Collections.sort(imageList, new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                                    long lhsValue = lhs.get("time") == null ? 0 : ((Number) lhs.get("time")).longValue();
                                    long rhsValue = rhs.get("time") == null ? 0 : ((Number) rhs.get("time")).longValue();
                                    return (int) (lhsValue - rhsValue);
                                }
                            });
                            StringBuilder builder = new StringBuilder();
                            for (Map<String, Object> item : imageList) {
                                final int rmid = item.get("remote_media_id") != null ? ((Number) item
                                        .get("remote_media_id")).intValue() : 0;
                                if (rmid != 0) {
                                    builder.append(',');
                                    builder.append(rmid);
                                }
                            }
                            if (builder.length() > 0) {
                                params.put("media_ids", builder.substring(1));
                            }
                        }
                        // Edits send the post id from the launching URI and any removed server
                        // paths; new posts send the class.
                        if (modifyMode) {
                            if (!TextUtils.isEmpty(removedIds)) {
                                params.put("media_remove", removedIds.substring(1));
                            }
                            params.put("id", getIntent().getData().getQueryParameter("id"));
                            Q.ajax(Q.createQuery(AppContext.instance),
                                    URLs.getApiUrl("trail/modify"),
                                    params, callback, "onHandleAPISuccess",
                                    "onHandleAPIFailure");
                        } else {
                            if (!TextUtils.isEmpty(clazz)) {
                                params.put("clazz", clazz);
                            }
                            Q.ajax(Q.createQuery(AppContext.instance),
                                    URLs.getApiUrl("trail/post"),
                                    params, callback, "onHandleAPISuccess",
                                    "onHandleAPIFailure");
                        }
                    }

                }, true);
                // The screen closes and the success screen opens without waiting for the response;
                // for a new post finish saves the text as draftText, which a successful response
                // clears.
                this.finish();
                Intent successIntent = new Intent();
                successIntent.setComponent(Q.getComponent(".features.trail.TrailPostSuccessActivity"));
                this.startActivity(successIntent);
            }
        }
        return true;
    }

    /**
     * 手工重新定位
     *
     * @param v View
     */
    public void onHandleRelocatClicked(View v) {
        // Tapping the address clears manual mode and asks for a new location.
        startLocating();
    }

    /**
     * 登录检测
     *
     * @param tip View
     */
    public void onHandleLoginTipClicked(View tip) {
        // The tip opens login only when no user is logged in.
        if (AppContext.getLoginUid() == 0) {
            UIHelper.showLogin(this, null);
        }
    }

    /**
     * 给默认加号按钮添加图片，
     *
     * @param v ImageView
     */
    public void onHandleAddImageClicked(View v) {
        // Only server images count towards the nine-image limit here; the picker is told how many
        // remain, e.g. 9 - 3 = 6 for a post with three server images.
        final int currentCount = imagePaths != null ? imagePaths.size() : 0;
        if (currentCount >= 9) {
            UIHelper.showToast(TrailPostActivity.this, "图片已超过9张, 请先进行删减");
        } else {
            AlertDialog.Builder builder = UIHelper.createDialogBuilder(this);
            builder.setTitle("照片选择");
            builder.setItems(new String[]{"从相机拍摄", "从图库选取"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent picIntent = new Intent();
                    picIntent.setComponent(Q.getComponent(".ui.ImagePickerActivity"));
                    picIntent.putExtra("max_picker", 9 - currentCount);
                    picIntent.putExtra("media_id", selectedMediaIds);
                    // The first item asks for the camera; both items open the same picker with
                    // request code 0x302 and the current local selection.
                    if (which == 0) {
                        picIntent.putExtra("with_camera", true);
                    }
                    TrailPostActivity.this.startActivityForResult(picIntent, 0x302);
                }
            });
            aq.show(builder.create());
        }
    }
}
