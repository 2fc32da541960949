/*
 * Edits an existing post, either an ask item or a trail/subject hot-line item. It pre-fills the
 * post's text, images, existing short video, anonymous state and address state, then sends a
 * modify request. The grid adapter holds typed tiles (net, net_video, local, local_video), and
 * their paths decide what is uploaded, what is reported as removed and which tile is the video. A
 * submission runs submit, then submitToServer, then image uploads; for a freshly recorded video it
 * also runs an auth request and a video upload before one of three modify methods posts the form.
 * The shared flags mUploadingVideo and mVideoUploaded route each onUploadSuccess callback to the
 * next step, so they are reset at the start of every submission.
 */
package cn.dordator.news.feature.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.VideoToken;
import cn.dordator.news.bean.hotline.HotLineList;
import cn.dordator.news.bean.life.LifeItem;
import cn.dordator.news.common.URLs;
import cn.dordator.news.emoji.Emojicon;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.emoji.OnEmojiClickListener;
import cn.dordator.news.ui.imageshow.ImagePreviewActivity;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.utils.ToastUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.utils.VedioUploadUtils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsInputFilter;
import cn.dordator.news.widget.SimpleTextWatcher;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.aliyun.common.utils.ToastUtil;
import com.aliyun.demo.recorder.AliyunVideoRecorder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * Implements the upload callback so Utils.uploadImages reports media ids back here; the same
 * callback serves plain image batches, the video cover and ask uploads.
 */
public class CommonCommentEditFragment extends CommonCommentFragment implements Utils.UploadImgCallback {

    /**
     * Intent extras read in initArguments: KEY_TYPE selects the post kind and KEY_OBJECT carries
     * the Serializable item being edited.
     */
    public static final String KEY_TYPE = "bundle_key_type";
    public static final String KEY_OBJECT = "bundle_key_object";
    /**
     * Post kinds. TYPE_ASK edits a LifeItem; any other value, including the default 0 when the
     * extra is absent, is read as a HotLineList.HotLineItem. Only trail and subject get the
     * short-video entry and the address row.
     */
    public static final int TYPE_TRAIL = 1;
    public static final int TYPE_SUBJECT = 2;
    public static final int TYPE_ASK = 3;
    /**
     * 最大图片上传数量
     */
    public static final int MAX_IMAGE_COUNT = 9;
    /**
     * 打开录像机请求码
     */
    private static final int REQUEST_VIDEO_RECORD = 2;
    /**
     * Checked one by one in requestCameraPermissions; only the ones not yet granted are requested.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Grid of tiles driven by ImageAdapter, laid out in four columns by initImageAdapter.
     */
    @BindView(id = R.id.img_container)
    private RecyclerView mRvImgContainer;
    /**
     * Shows mMaxTextLength minus the current text length, so it goes negative once the text is too
     * long.
     */
    @BindView(id = R.id.tv_count)
    private TextView mTvCount;
    /**
     * 当前可输入文本长度
     */
    private int mMaxTextLength = 1000;
    /**
     * 标识文本是否已经超出长度限制
     */
    private boolean mTextOverLimit = false;
    /**
     * Existing video field resent as video_url by modifyTrailPost while the old video is kept;
     * deleteVideo also parses it as a URL.
     */
    private String mVideoUrl = "";
    /**
     * Resent as cover_id by modifyTrailPost while the old video is kept.
     */
    private String coverId = "";
    /**
     * 本地录制的视频路径
     */
    private String pickImg = "";
    /**
     * 视频封面图片路径
     */
    private String nowImag = "";
    /**
     * video_id taken from the alitoken response; sent as video_url once the new video upload
     * succeeds.
     */
    private String mUploadedVideoId = "";
    /**
     * Duration string sent as time_size: whole seconds for a fresh recording, the item's time size
     * for an existing video.
     */
    private String timer_size = "";
    private ImageAdapter mImageAdapter;
    /**
     * Post kind from KEY_TYPE; decides whether mLifeItem or mHotLineItem is read everywhere below.
     */
    private int mType;
    private HotLineList.HotLineItem mHotLineItem;
    private LifeItem mLifeItem;
    /**
     * 是否移除视视频
     */
    private boolean mVideoRemoved = false;
    /**
     * 是否正在上传视频
     */
    private boolean mUploadingVideo = false;
    /**
     * Set only after the new video has uploaded. It routes the cover upload result to
     * modifyTrailPostWithVideo and stops modifyTrailPost from resending the old video fields.
     */
    private boolean mVideoUploaded = false;
    /**
     * Media ids of the plain images uploaded before the video; stays empty when there were none,
     * because submitToServer clears it.
     */
    private String mUploadedMediaId = "";
    private boolean mHasPermission = true;
    private boolean mUnusedFlag = false;

    /**
     * 是否拍摄视频
     */
    private boolean mRecordingVideo = false;
    @BindView(id = R.id.ll_address)
    private LinearLayout llAddress;

    @BindView(id = R.id.tv_location)
    private TextView tvLocation;
    @BindView(id = R.id.cb_address)
    private CheckBox checkBox;

    /**
     * Shared result handler for all three modify requests.
     */
    private HttpCallBack mHttpCallBack = new HttpCallBack() {
        @Override
        public void onSuccess(String t) {
            try {
                CommonHttpPostResponse response = Parser.parseResponse(t);
                // Code 0 is success: the recorded paths are cleared, result 9009 is set on the
                // host activity and the screen closes. Any other code goes to this handler's own
                // onFailure, which toasts the data text.
                if (response.getCode() == 0) {
                    showToast("\u63d0\u4ea4\u6210\u529f");
                    pickImg = "";
                    nowImag = "";
                    activity.setResult(9009);
                    goBack();
                } else {
                    onFailure(response.getCode(), response.getData().toString());
                }
            } catch (JSONException e) {
                // An unparsable response is reported through the same onFailure path with a fixed
                // message.
                onFailure(-1, "\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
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
            // Closes the loading dialog opened in submit, whatever the outcome.
            dismissWaitDialog();
            super.onFinish();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_comment_edit;
    }


    @Override
    protected synchronized void initArguments() {
        mType = getActivityIntent().getIntExtra(KEY_TYPE, 0);
        if (mType == TYPE_ASK) {
            mLifeItem = (LifeItem) getActivityIntent().getSerializableExtra(KEY_OBJECT);
        } else {
            mHotLineItem = (HotLineList.HotLineItem) getActivityIntent().getSerializableExtra(KEY_OBJECT);
        }
        super.initArguments();
    }

    @Override
    protected void initWidget(View recentView) {

        super.initWidget(recentView);
        contentInput.setFilters(new InputFilter[]{new LsInputFilter()});
        contentInput.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start,
                                      int lengthBefore, int lengthAfter) {
                // Example: with the 1000 limit and 1003 characters the counter shows -3, the
                // over-limit flag is set and the text turns color_1; submit then refuses to send.
                mTvCount.setText(String.valueOf(mMaxTextLength
                        - text.length()));
                if (mMaxTextLength - text.length() < 0) {
                    mTextOverLimit = true;
                    mTvCount.setTextColor(AppContext.getInstance()
                            .getResources().getColor(R.color.color_1));
                } else {
                    mTextOverLimit = false;
                    mTvCount.setTextColor(AppContext.getInstance()
                            .getResources().getColor(R.color.color_8));
                }
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }

        });
        mTvCount.setText(String.valueOf(mMaxTextLength));
        // Puts the inherited emoji keyboard into its container; its clicks insert an emoji at, or
        // delete back from, contentInput's cursor.
        getFragmentManager().beginTransaction()
                .replace(R.id.emoji_keyboard_fragment, emojiKeyboardFragment).commit();
        emojiKeyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon emoji) {
                InputHelper.input(contentInput, emoji);
            }

            @Override
            public void onDeleteButtonClick(View v) {
                InputHelper.backspace(contentInput);
            }
        });
        // Optional prefilled text from the CONTENT extra; a trailing # moves the cursor to the
        // end.
        String content = getActivityIntent().getSerializableExtra("CONTENT") == null ? "" : (String) getActivityIntent().getSerializableExtra("CONTENT");
        if (!StringUtils.isEmpty(content)) {
            contentInput.setText(content);
            if(content.endsWith("#")){
                contentInput.setSelection(contentInput.getText().length());
            }
        }
        // fillContent adds tiles to the adapter and updateAddressLayout reads it, so the adapter
        // is created first.
        initImageAdapter();
        initAnonymousState();
        fillContent();
    }

    /**
     * Pushes the address row below the grid. The thresholds use getItemCount, which includes the
     * add tile: 1 to 4 tiles take one row, 5 to 8 take two, and 9 or more take three. Example: 6
     * tiles give a top margin of 3 paddings plus 2 tile sizes. It is called after every change to
     * the tile list.
     */
    public void updateAddressLayout() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int padding = DensityUtils.dip2px(activity, 3);
        if (mImageAdapter.getItemCount() < 5) {
            lp.setMargins(0, padding + mImageAdapter.mImageSize * 1, 0, 0);
        } else if (mImageAdapter.getItemCount() < 9) {
            lp.setMargins(0, padding * 3 + mImageAdapter.mImageSize * 2, 0, 0);
        } else {
            lp.setMargins(0, padding * 5 + mImageAdapter.mImageSize * 3, 0, 0);
        }
        llAddress.setLayoutParams(lp);
    }

    /**
     * Loads the item's text and picture URLs as net tiles. For a trail or subject with a playable
     * short video, the video's fields are kept so modifyTrailPost can resend them, and a net_video
     * tile is put first. nowImag then equals that tile's path, which is how the grid recognises
     * the video tile.
     */
    private void fillContent() {

        ArrayList<KindsImage> images = new ArrayList<KindsImage>();

        if (mType == TYPE_ASK) {
            contentInput.setText(mLifeItem.getText());
            for (String url : mLifeItem.getPics()) {
                images.add(new KindsImage("net", url));
            }
        } else {
            contentInput.setText(mHotLineItem.getText());
            for (String item : mHotLineItem.getPics()) {
                images.add(new KindsImage("net", item));
            }

            if (mHotLineItem.getShortVideo().isPlayable()) {
                nowImag = mHotLineItem.getShortVideo().getVideoUrl();
                mVideoUrl = mHotLineItem.getShortVideo().getVideoPic();
                coverId = mHotLineItem.getShortVideo().getVideoUrl();
                nowImag = coverId;
                timer_size = mHotLineItem.getShortVideo().getTimeSize() + "";
                images.add(0, new KindsImage("net_video", mHotLineItem.getShortVideo().getVideoUrl()));
            }
        }
        mImageAdapter.addImages(images);
        // Moves the cursor to the end of the loaded text.
        contentInput.setSelection(contentInput.getText().length());
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Four columns; the adapter sizes each tile to a quarter of the screen width.
     */
    private void initImageAdapter() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 4);
        mRvImgContainer.setLayoutManager(gridLayoutManager);
        mImageAdapter = new ImageAdapter(4);
        mRvImgContainer.setAdapter(mImageAdapter);
        updateAddressLayout();
    }

    /**
     * The button's tag records the anonymous choice: null for off and non-null for on, copied from
     * the item's hidden or anonymous flag.
     */
    private void initAnonymousState() {
        mRvImgContainer.setVisibility(View.VISIBLE);
        if (mType == TYPE_ASK) {
            if (!mLifeItem.isHidden()) {
                anonymousButton.setBackgroundDrawable(
                        AppContext.getInstance().getResources()
                                .getDrawable(R.mipmap.anonymous_off));
                anonymousButton.setTag(null);
            } else {
                anonymousButton.setTag("");
                anonymousButton.setBackgroundDrawable(
                        AppContext.getInstance().getResources()
                                .getDrawable(R.mipmap.anonymous_on));
            }

        } else {
            if (!mHotLineItem.isAnonymous()) {
                anonymousButton.setBackgroundDrawable(
                        AppContext.getInstance().getResources()
                                .getDrawable(R.mipmap.anonymous_off));

                anonymousButton.setTag(null);
            } else {
                anonymousButton.setTag("");
                anonymousButton.setBackgroundDrawable(
                        AppContext.getInstance().getResources()
                                .getDrawable(R.mipmap.anonymous_on));
            }
        }
        initLocationState();
    }

    /**
     * 初始化地址布局
     */
    private void initLocationState() {
        // Only trail and subject posts carry a location, shown from the hot-line item.
        if (mType == TYPE_TRAIL || mType == TYPE_SUBJECT) {
            llAddress.setVisibility(View.VISIBLE);

            tvLocation.setText(mHotLineItem.getLocationText());
            // The box starts unchecked when the existing item has an address. Its state is sent as
            // is_hide_addr in both trail modify requests.
            checkBox.setChecked(TextUtils.isEmpty(mHotLineItem.getAddress()));
        } else {
            llAddress.setVisibility(View.GONE);
        }
    }

    @Override
    protected synchronized void submit() {
        if (StringUtils.isEmpty(contentInput.getText().toString())) {
            showToast("说点什么吧");
        } else if (mTextOverLimit) {
            showToast("文字长度超出限制");
        } else {
            showLoadingDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitToServer();
                }
            }, 200);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (data != null) {
                ArrayList<KindsImage> images = new ArrayList<KindsImage>();
                ArrayList<String> resultList = data.getStringArrayListExtra("select_result");
                for (String item : resultList) {
                    images.add(new KindsImage("local", item));
                }
                mImageAdapter.addImages(images);
            }
        } else if (requestCode == REQUEST_VIDEO_RECORD) {
            if (data != null) {
                // Only result type 4001 keeps crop_path; every other type, including 4002 and the
                // default 0, ends up with output_path.
                int resultCode1 = data.getIntExtra("result_type", 0);
                if (resultCode1 == 4002) {
                    pickImg = data.getStringExtra("output_path");
                } else if (resultCode1 == 4001) {
                    pickImg = data.getStringExtra("crop_path");
                }

                if (resultCode1 != 4001) {
                    pickImg = data.getStringExtra("output_path");
                }
                if (!StringUtils.isEmpty(pickImg)) {
                    // Reads the file's duration metadata in milliseconds.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(activity,Uri.fromFile(new File(pickImg)));
                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        mmr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    long timeSize = Long.parseLong(duration);
                    // Anything longer than 15000 ms is rejected and the recording is forgotten.
                    // Example: 12500 ms passes and becomes time_size 12 through integer division.
                    if (timeSize > 15 * 1000) {
                        showToast("请上传3-15s视频");
                        pickImg = "";
                    } else {
                        // Sent as time_size in whole seconds, the unit ShortVideo shows.
                        timer_size = String.valueOf(timeSize / 1000);
                        // A mini thumbnail is saved as a timestamp-named png and becomes the video
                        // tile at the front of the grid. Its path, kept in nowImag, identifies the
                        // video tile and is later uploaded as the cover.
                        Bitmap thumbImage = ThumbnailUtils.createVideoThumbnail(pickImg, MediaStore.Images.Thumbnails.MINI_KIND);
                        String imgName = FileUtils.getSavePath("video") + System.currentTimeMillis() + ".png";
                        FileUtils.bitmapToFile(thumbImage, imgName);
                        nowImag = imgName;
                        mImageAdapter.addImage(new KindsImage("local_video", nowImag));
                    }

                }
            }
        }
    }

    /**
     * Clears the routing flags left by an earlier attempt, since onUploadSuccess branches on them.
     * With no local tiles, the modify request goes out at once with empty media ids; otherwise
     * local files are uploaded first and the modify request follows from onUploadSuccess.
     */
    private void submitToServer() {
        mUploadingVideo = false;
        mVideoUploaded = false;
        mUploadedMediaId = "";
        if (mImageAdapter.getLocalPaths().isEmpty()) {
            if (mType == TYPE_ASK)
                modifyAskPost("");
            else
                modifyTrailPost("");
        } else {
            // A removed existing video is passed to deleteVideo before the uploads start; a
            // malformed URL is only logged.
            if (mVideoRemoved) {
                try {
                    deleteVideo();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            // Ask posts upload every local path under module ask; trail and subject posts go
            // through uploadImagesByType with their own module name.
            if (mType == TYPE_ASK)
                Utils.uploadImages(activity, http, mImageAdapter.getLocalPaths(), "ask", this);
            else if (mType == TYPE_TRAIL) {
                uploadImagesByType("trail");
            } else if (mType == TYPE_SUBJECT)
                uploadImagesByType("subject");
        }
    }

    /**
     * 根据不同的回帖类型上传视频
     */
    private void uploadImagesByType(String module) {
        // 刚录制好的视频
        if (!StringUtils.isEmpty(pickImg) && !StringUtils.isEmpty(nowImag)) {
            // A fresh recording exists only when both the file and its thumbnail path are set. The
            // thumbnail is taken out of this batch because it is uploaded later as the cover.
            // Example: a thumbnail plus two photos uploads the two photos, then onUploadSuccess
            // keeps their ids and requests video auth. A thumbnail alone goes straight to the auth
            // request.
            mUploadingVideo = true;
            // 先上传图片，无图片时直接上传视频
            ArrayList<String> localImages = mImageAdapter.getLocalPaths();
            localImages.remove(nowImag);
            if (!localImages.isEmpty()) {
                Utils.uploadImages(activity, http, localImages, module, this);
            } else {
                requestUploadAuth();
            }

        } else {
            // No fresh recording, so every local tile is a plain image and all of them are
            // uploaded in one batch.
            Utils.uploadImages(activity, http, mImageAdapter.getLocalPaths(), module, this);
        }

    }

    @Override
    protected boolean isTitleVisible() {
        return mRecordingVideo;
    }

    private boolean isTrailOrSubject() {
        return mType == TYPE_TRAIL || mType == TYPE_SUBJECT;
    }

    /**
     * 阿里视频上传请求认证
     */
    private void requestUploadAuth() {
        // Fetches upload credentials from common/alitoken, then uploads the recorded file. Any
        // failure here (missing data, a nonzero code, bad JSON, or a request or upload failure)
        // closes the dialog and shows the retry toast, and no modify request is sent.
        requestGet("common/alitoken", null, true, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.optInt("code");
                    final JSONObject data = jsonObject.optJSONObject("data");
                    if (data == null) {
                        dismissWaitDialog();
                        ToastUtils.showToastThrottled(activity, "发布失败请重试！");
                    } else if (code == 0) {
                        final VedioUploadUtils uploadUtils = VedioUploadUtils.getInstance(activity, data.optString("upload_auth"), data.optString("upload_address"));
                        uploadUtils.uploadVideo(pickImg, new VedioUploadUtils.VedioUpdateCallBack() {
                            @Override
                            public void onSucceed(UploadFileInfo uploadFileInfo) {
                                // Order matters: mUploadingVideo is cleared and mVideoUploaded is
                                // set before the cover upload, so its onUploadSuccess takes the
                                // modifyTrailPostWithVideo branch. The cover goes up under module
                                // trail even for subject posts.
                                mUploadingVideo = false;
                                // The video id is read from the auth response, not from the upload
                                // result.
                                mUploadedVideoId = data.optString("video_id");
                                ArrayList<String> strings = new ArrayList<String>();
                                KJLoger.debug("video mVideoUrl ==" + mUploadedVideoId);
                                strings.add(nowImag);
                                mVideoUploaded = true;
                                uploadUtils.clearUploadFiles();
                                Utils.uploadImages(activity, http, strings, "trail", CommonCommentEditFragment.this);
                            }

                            @Override
                            public void onFailed(UploadFileInfo uploadFileInfo, String code, String message) {
                                dismissWaitDialog();
                                uploadUtils.clearUploadFiles();
                                ToastUtils.showToastThrottled(activity, "发布失败请重试！");
                            }
                        });

                    } else {
                        dismissWaitDialog();
                        ToastUtils.showToastThrottled(activity, "发布失败请重试！");
                    }
                } catch (JSONException e) {
                    dismissWaitDialog();
                    ToastUtils.showToastThrottled(activity, "发布失败请重试！");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                dismissWaitDialog();
                ToastUtils.showToastThrottled(activity, "发布失败请重试！");
                super.onFailure(errorNo, strMsg);
            }
        });
    }

    private void deleteVideo() throws MalformedURLException {
        // Only the path part of the existing video URL is passed to VideoToken.requestSign; a
        // failure is logged.
        String playList = new URL(mVideoUrl).getFile();
        VideoToken.requestSign(playList).done(new DoneCallback<VideoToken>() {
            @Override
            public void onDone(VideoToken result) {
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                Log.e("Demo", "删除结果:失败! ret:" + result);
            }
        }).always(new AlwaysCallback<VideoToken, String>() {
            @Override
            public void onAlways(Promise.State state, VideoToken resolved,
                                 String rejected) {

            }
        });
    }

    /**
     * Builds the ask modify form. media_remove joins, with commas, each original picture whose URL
     * no longer has a tile. Example: pictures a, b and c with only b kept give a,c; if none were
     * removed it is an empty string.
     */
    private void modifyAskPost(String mediaIds) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("media_ids", mediaIds);
        String media_remove = "";
        for (String item : mLifeItem.getPics()) {
            if (!mImageAdapter.getNetPaths().contains(item))
                media_remove += item + ",";
        }
        if (media_remove.length() > 0)
            media_remove = media_remove.substring(0, media_remove.length() - 1);

        params.put("media_remove", media_remove);
        addAnonymousParams(params);
        params.put("text", contentInput.getText().toString().trim());
        this.requestPost("ask/%s/modify", params, true, mHttpCallBack, mLifeItem.getId() + "");
    }

    /**
     * Trail or subject form without a new video. The existing video's cover, duration and URL are
     * resent only when that video was neither removed nor replaced; otherwise those keys are left
     * out.
     */
    private void modifyTrailPost(String mediaIds) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("media_ids", mediaIds);
        if (!mVideoRemoved && !mVideoUploaded) {
            params.put("cover_id", coverId);
            params.put("time_size", timer_size);
            params.put("video_url", mVideoUrl);
        }

        String media_remove = "";
        // Same media_remove rule as the ask form, applied to the hot-line item's original
        // pictures.
        for (String item : mHotLineItem.getPics()) {
            if (!mImageAdapter.getNetPaths().contains(item))
                media_remove += item + ",";
        }
        if (media_remove.length() > 0)
            media_remove = media_remove.substring(0, media_remove.length() - 1);
        addAnonymousParams(params);
        params.put("media_remove", media_remove);
        params.put("text", contentInput.getText().toString().trim());
        params.put("is_hide_addr", checkBox.isChecked() ? "1" : "0");

        this.requestPost("trail/%s/modify", params, true, mHttpCallBack, mHotLineItem.getId() + "");

    }

    @Override
    public void onUploadSuccess(final String mediaIds) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mType == TYPE_ASK) {
                    modifyAskPost(mediaIds);
                } else if (mUploadingVideo) {
                    mUploadedMediaId = new String(mediaIds);
                    requestUploadAuth();
                } else if (mVideoUploaded) {
                    modifyTrailPostWithVideo(mUploadedMediaId, mediaIds);
                } else {
                    modifyTrailPost(mediaIds);
                }
            }
        });
    }

    @Override
    public void onUploadFailed(String errMsg) {
        dismissWaitDialog();
        showToast(errMsg);
    }

    /**
     * Form sent after a new video: imgString holds the plain image ids and videoString the cover's
     * id. The video_url field carries the video id from the auth response.
     */
    private void modifyTrailPostWithVideo(String imgString, String videoString) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("media_ids", imgString);
        params.put("cover_id", videoString);
        params.put("time_size", timer_size);
        params.put("video_url", mUploadedVideoId);
        addAnonymousParams(params);
        String media_remove = "";
        for (String item : mHotLineItem.getPics()) {
            if (!mImageAdapter.getNetPaths().contains(item))
                media_remove += item + ",";
        }
        if (media_remove.length() > 0)
            media_remove = media_remove.substring(0, media_remove.length() - 1);

        params.put("media_remove", media_remove);
        params.put("text", contentInput.getText().toString().trim());
        params.put("is_hide_addr", checkBox.isChecked() ? "1" : "0");
        this.requestPost("trail/%s/modify", params, true, mHttpCallBack, mHotLineItem.getId() + "");
    }

    /**
     * A grid tile. The type is net, net_video, local or local_video, and the path is a URL for net
     * types or a file path for local ones. Callers match types by the prefix net, by the suffix
     * video, or exactly.
     */
    private class KindsImage {
        String mType;
        String mPath;

        public KindsImage(String type, String path) {
            this.mType = type;
            mPath = path;
        }

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            this.mType = type;
        }

        public String getPath() {
            return mPath;
        }

        public void setPath(String path) {
            mPath = path;
        }
    }

    /**
     * Adapter for the tile grid. mImages holds the real tiles, and one add tile is appended after
     * them unless the list is full.
     */
    public class ImageAdapter extends RecyclerView.Adapter {
        private ArrayList<KindsImage> mImages = new ArrayList<KindsImage>();
        /**
         * Image cap used by the full-grid check and by the album selector's remaining count.
         */
        private int mMaxCount = 9;
        private int mImageSize;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindItemView((LsBaseRecyclerAdapterHolder) holder, position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * The tile edge is the screen width divided by the column count, minus 10 px. Example:
         * 1080 px and 4 columns give 260 px.
         */
        public ImageAdapter(final int spanCount) {


            WindowManager wm = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
            int width = 0;
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                width = size.x;
            } else {
                width = wm.getDefaultDisplay().getWidth();
            }
            mImageSize = width / spanCount - 10;

        }

        @Override
        public int getItemCount() {
            // Full means 10 tiles for trail and subject (nine images plus one video) and 9 for
            // ask; a full list shows no add tile. Example: an ask post with 3 tiles reports 4
            // items.
            if (mImages.size() == (mType == TYPE_TRAIL || mType == TYPE_SUBJECT ? mMaxCount + 1
                    : mMaxCount))
                return mImages.size();
            else
                return mImages.size() + 1;
        }

        public LsBaseRecyclerAdapterHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_image, parent, false);
            LsBaseRecyclerAdapterHolder holder = new LsBaseRecyclerAdapterHolder(itemView);
            return holder;
        }

        public void bindItemView(LsBaseRecyclerAdapterHolder holder, final int position) {
            holder.getView(R.id.iv_image).getLayoutParams().width = mImageSize;
            holder.getView(R.id.iv_image).getLayoutParams().height = mImageSize;
            // Real tiles get a close button and an image. net and net_video tiles load their URL
            // through the CDN; local ones load from file with a placeholder.
            if (position < mImages.size()) {
                holder.getView(R.id.iv_close).setVisibility(View.VISIBLE);
                if (mImages.get(position).getType().startsWith("net")) {
                    Picasso.with(AppContext.getInstance())
                            .load(URLs.toCdnUrl(mImages.get(position).getPath()))
                            .resize(mImageSize, mImageSize)
                            .into((ImageView) holder.getView(R.id.iv_image));
                } else {
                    Picasso.with(getActivity())
                            .load(new File(mImages.get(position).getPath()))
                            .resize(mImageSize, mImageSize)
                            .centerCrop()
                            .placeholder(R.drawable.noimg_small)
                            .into((ImageView) holder.getView(R.id.iv_image));

                }

                // The play badge marks the tile whose path equals nowImag, compared without regard
                // to case.
                holder.getView(R.id.iv_video).setVisibility(mImages.get(position).getPath().equalsIgnoreCase(nowImag) ? View.VISIBLE : View.GONE);

                holder.getView(R.id.iv_close).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // position is captured at bind time, so it is checked again
                                // against the current size. Closing the video tile marks the old
                                // video as removed and forgets the recorded file and thumbnail.
                                if (position < mImages.size()) {
                                    if (mImages.get(position).getPath().equalsIgnoreCase(nowImag)) {
                                        mVideoRemoved = true;
                                        nowImag = "";
                                        pickImg = "";
                                    }
                                    // Removing a tile rebinds every tile, which refreshes each
                                    // captured position, and moves the address row if the row
                                    // count changed.
                                    mImages.remove(position);
                                    notifyDataSetChanged();
                                    updateAddressLayout();
                                }
                            }
                        });
            } else {
                holder.getView(R.id.iv_video).setVisibility(View.GONE);
                holder.getView(R.id.iv_close).setVisibility(View.INVISIBLE);
                holder.setImageResource2(R.id.iv_image, R.mipmap.add_pic);
            }

            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emojiKeyboardFragment.hideEmojiKeyboard();
                            // Tap on the add tile. On API 23+ missing permissions are requested
                            // first; when all are granted the dialog opens directly.
                            if (position >= mImages.size()) {
                                // 增加相机权限
                                if (Build.VERSION.SDK_INT >= 23)
                                    requestCameraPermissions();
                                else
                                    showSelectDialog();
                            } else if (mImages.get(position).mPath.equalsIgnoreCase(nowImag)) {
                                Intent intent = new Intent(activity, NormalVideoPalyerActivity.class);
                                // Plays the local recording if one exists, otherwise the existing
                                // item's play URL.
                                String videoUrl = !StringUtils.isEmpty(pickImg) ? pickImg : mHotLineItem.getShortVideo().getPlayUrl();
                                intent.putExtra("video_url", videoUrl);
                                activity.startActivity(intent);

                            } else {
                                // The preview lists every tile except the video, and the index
                                // shifts by one when the video tile is first. Example: for tiles
                                // video, a and b, a tap on b (position 2) opens index 1 of the
                                // list a, b.
                                Intent intent = new Intent(activity, ImagePreviewActivity.class);
                                intent.putExtra("bundle_key_water_mark", false);
                                ArrayList<String> pics = new ArrayList<String>();
                                for (int i = 0; i < mImages.size(); i++) {
                                    if (!nowImag.equalsIgnoreCase(mImages.get(i).mPath))
                                        pics.add(mImages.get(i).mPath);
                                }
                                intent.putExtra("bundle_key_images", pics);
                                intent.putExtra("bundle_key_from_locak", true);
                                intent.putExtra("bundle_key_index", mImages.get(0).mPath.equalsIgnoreCase(nowImag) ? position - 1 : position);
                                activity.startActivity(intent);
                            }

                        }
                    });

        }

        /**
         * Builds the add menu. The short-video entry is offered only for trail and subject, and
         * only when the stored short_video preference is not false; an unset value counts as
         * enabled. The switch reads which as the 1-based position of the entry.
         */
        public void showSelectDialog() {
            ActionSheetDialog dialog = new ActionSheetDialog(activity).builder();
            dialog.setCancelable(true).setCanceledOnTouchOutside(
                    true);
            String[] items = null;
            if (isTrailOrSubject() && !"false".equals(PreferenceHelper.readString(AppContext.getInstance(), "short_video", "short_video", ""))) {
                items = new String[]{"拍照", "从相册选择", "短视频"};
            } else {
                items = new String[]{"拍照", "从相册选择"};
            }
            for (String item : items) {
                dialog.addSheetItem(item, ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                switch (which) {
                                    case 1:
                                        // Camera and album stop at nine non-video images; the
                                        // video tile does not count toward the cap.
                                        if (!isImageLimitReached()) {
                                            openCameraSelector();
                                            mRecordingVideo = false;
                                        }
                                        break;
                                    case 2:
                                        if (!isImageLimitReached()) {
                                            openImageSelector();
                                            mRecordingVideo = false;
                                        }
                                        break;
                                    case 3:
                                        // Only one video per post: a video tile that is already
                                        // present blocks recording.
                                        if (!StringUtils.isEmpty(nowImag)) {
                                            showToast("最多只能上传一条视频");
                                            return;
                                        }
                                        openVideoRecorder();
                                        mRecordingVideo = true;
                                        break;
                                }
                            }
                        });
            }
            dialog.show();

        }

        /**
         * Counts tiles whose type does not end in video and shows a toast at exactly nine.
         */
        private boolean isImageLimitReached() {
            boolean isLimitReached = false;
            if (mImageAdapter.getNonVideoPaths().size() == 9) {
                isLimitReached = true;
                showToast("最多只能上传9张图片");
            }
            return isLimitReached;
        }

        private void openImageSelector() {
            final ArrayList<String> mSelectPath = new ArrayList<String>();
            Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
            intent.putExtra("show_camera", false);
            // Selection is limited to what remains of the nine. Example: 4 images already present
            // allow 5 more.
            intent.putExtra("max_select_count", mMaxCount - mImageAdapter.getNonVideoPaths().size());
            intent.putExtra("select_count_mode", 1);
            intent.putStringArrayListExtra("default_list", mSelectPath);
            startActivityForResult(intent, 1);
        }


        private void openVideoRecorder() {
            AliyunVideoRecorder.startRecordForResult(activity, REQUEST_VIDEO_RECORD, AppContext.getInstance().getSnapVideoParam());
        }

        private void openCameraSelector() {
            final ArrayList<String> mSelectPath = new ArrayList<String>();
            Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
            // 直接打开相机
            intent.putExtra("jump_camera", true);
            // 最大可选择图片数量
            intent.putExtra("max_select_count", 0);
            // 选择模式
            intent.putExtra("select_count_mode", 1);
            // 默认选择
            intent.putStringArrayListExtra("default_list", mSelectPath);
            // Shares request code 1 with the album selector, so onActivityResult reads both
            // results from select_result.
            startActivityForResult(intent, 1);
        }

        /**
         * New tiles go first. The recorded video is added this way so it sits at index 0, which
         * the preview index shift relies on.
         */
        public void addImage(KindsImage image) {
            if (image != null) {
                mImages.add(0, image);
                notifyDataSetChanged();
                updateAddressLayout();
            }
        }

        /**
         * Appends in order and does not check the tile cap.
         */
        public void addImages(List<KindsImage> images) {
            if (images != null) {
                mImages.addAll(images);
                notifyDataSetChanged();
                updateAddressLayout();
            }
        }

        /**
         * Local files to upload: a local_video thumbnail goes first, then local images in grid
         * order; net tiles are skipped.
         */
        public ArrayList<String> getLocalPaths() {
            ArrayList<String> result = new ArrayList<String>();
            for (KindsImage item : mImages) {
                if (item.getType().equalsIgnoreCase("local_video"))
                    result.add(0, item.getPath());
                else if (item.getType().equalsIgnoreCase("local"))
                    result.add(item.getPath());
            }
            return result;
        }

        /**
         * URLs of tiles kept from the original item; the modify methods compare the original
         * pictures against this list to build media_remove.
         */
        public ArrayList<String> getNetPaths() {
            ArrayList<String> result = new ArrayList<String>();
            for (KindsImage item : mImages) {
                if (item.getType().startsWith("net"))
                    result.add(item.getPath());
            }
            return result;
        }

        /**
         * Paths of tiles whose type does not end in video; this is the basis of the nine-image
         * limit.
         */
        public ArrayList<String> getNonVideoPaths() {
            ArrayList<String> images = new ArrayList<String>();
            for (KindsImage item : mImages) {
                if (!item.getType().endsWith("video"))
                    images.add(item.getPath());
            }
            return images;
        }
    }

    /**
     * Android 6.0 申请权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermissions() {
        // Collects the required permissions not yet granted. Any missing one triggers a system
        // request that is answered in onRequestPermissionsResult; with none missing, the add menu
        // opens immediately.
        ArrayList<String> permissionList = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(permission);
        }

        if (permissionList.size() > 0) {
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE_PERMISSIONS);
        } else {
            mImageAdapter.showSelectDialog();
        }

    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // Any denied result keeps the dialog closed. Any other outcome counts as granted
                // and opens the dialog.
                boolean denied = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        denied = true;
                    }
                }
                if (denied) {
                    // Permission Denied
                    ToastUtil.showToast(activity, getString(R.string.need_permission));
                    // mHasPermission records the outcome of the latest permission request.
                    mHasPermission = false;
                } else {
                    mHasPermission = true;
                    mImageAdapter.showSelectDialog();
                }
                break;
            default:
                break;
        }
    }
}
