/*
 * Composes and publishes a post, which can be a question, a diary comment, a trail or a subject,
 * made of text, picked images and, for trail and subject only, one short video. submit validates
 * the text and login state and then calls uploadAndPublish after a delay. Images go up through
 * Utils.uploadImages, which reports back to onUploadSuccess. Three shared flags there
 * (mUploadingVideo, mVideoUploaded, mUploadedMediaId) decide whether to publish at once or to
 * continue the chain: images, then the video, then its cover thumbnail, then
 * publishTrailWithCover. ImageAdapter holds the picked file paths and tells the video thumbnail
 * apart by comparing each path with mVideoThumbPath.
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
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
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
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.HotLineCommentsManager;
import cn.dordator.news.datamanage.LoginLeedManager;
import cn.dordator.news.datamanage.OnCommentSuccessHandler;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.emoji.Emojicon;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.emoji.OnEmojiClickListener;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.imageshow.ImagePreviewActivity;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.utils.ActionSheetDialog;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.SecurityUtils;
import cn.dordator.news.utils.ToastUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.utils.VedioUploadUtils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsInputFilter;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.SimpleTextWatcher;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.aliyun.common.utils.ToastUtil;
import com.aliyun.demo.crop.AliyunVideoCrop;
import com.amap.api.location.AMapLocation;
import com.squareup.picasso.Picasso;

import java.io.File;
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

public class CommonCommentPubFragment extends CommonCommentFragment implements Utils.UploadImgCallback {
    /**
     * Request code passed to requestPermissions in checkPermissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int MSG_SHOW_MESSAGE = 1002;
    /**
     * Request code for the video crop screen, matched in onActivityResult. Image picking and the
     * camera both use request code 1.
     */
    private static final int REQUEST_CODE_VIDEO_CROP = 2;
    private static final int MSG_DISMISS_LOADING = 1001;
    /**
     * Intent extra holding the id of the target; for diary posts it becomes the path segment of
     * the addcomment URL.
     */
    public static final String BUNDLE_KEY_ID = "bundle_key_id";
    public static final String CLASS_NAME = CommonCommentPubFragment.class.getName();
    public static final String BUNDLE_KEY_SECOND_ID = "bundle_key_second_id";
    public static final String BUNDLE_KEY_TYPE = "bundle_key_type";
    /**
     * Intent extra read only for diary posts, where it replaces the default image cap.
     */
    public static final String BUNDLE_KEY_IMAGE_COUNT = "bundle_key_image_count";
    //问题
    public static final int TYPE_QUESTION = 3;
    /**
     * Diary posts are sent with postComment through securePost, not through requestPost like the
     * other types.
     */
    public static final int TYPE_DIARY = 4;
    /**
     * Trail and subject are the video types: they get the address row, the short-video option and
     * one extra grid slot for the video thumbnail.
     */
    public static final int TYPE_TRAIL = 6;
    //专题
    public static final int TYPE_SUBJECT = 7;
    /**
     * Default image cap. isImageLimitReached always checks against this constant, even when a
     * diary intent sets mMaxImageCount to something else.
     */
    public static final int MAX_IMAGE_COUNT = 9;
    /**
     * Checked and requested on Android M and later before the pick dialog opens; if any one is
     * missing, the whole missing set is requested.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Read from the intent in initData and checked nearly everywhere to pick hints, grid size,
     * endpoints and toast text. A missing extra gives 0, which matches none of the TYPE_
     * constants.
     */
    private int mPubType;
    @BindView(id = R.id.img_container)
    private RecyclerView mRvImgContainer;
    private ImageAdapter mImageAdapter;//adapter
    /**
     * Remaining-character count shown in mTvCount is this value minus the text length; diary posts
     * lower it to 365.
     */
    private int mMaxTextLength = 1000;
    @BindView(id = R.id.tv_count)
    private TextView mTvCount;
    private boolean mTextOverLimit = false;//文本是否超出字数限制
    /**
     * Local file of the picked or cropped video; empty means no video. It is cleared together with
     * mVideoThumbPath when the thumbnail is removed or a post succeeds.
     */
    private String mVideoPath = "";
    /**
     * Path of the generated thumbnail PNG. The same string is stored in the adapter list, so
     * equality with it is how a list entry is known to be the video.
     */
    private String mVideoThumbPath = "";
    /**
     * Filled from the video_id field of the common/alitoken response and sent as video_url.
     */
    private String mVideoUrl = "";
    /**
     * Video length in whole seconds, computed from the duration in onActivityResult.
     */
    private String mVideoTimeSize = "";
    private int mMaxImageCount = MAX_IMAGE_COUNT;
    /**
     * Set after a pick option is chosen and returned by isTitleVisible; true only when the
     * short-video option was taken last.
     */
    private boolean mPickingVideo = false;
    /**
     * Callback for requestPost publishing (question, trail, subject). Diary comments use
     * securePost instead.
     */
    private HttpCallBack mPubCallback = new HttpCallBack() {

        @Override
        public void onSuccess(String json) {
            try {
                CommonHttpPostResponse res = Parser.parseResponse(json);
                // Code 0 is success. Code 8888 sends the user to phone binding. Anything else is
                // treated as an error.
                if (res.getCode() == 0) {
                    showToast(mPubType == TYPE_QUESTION ? "问题发布成功，请耐心等待审核" : "提交成功");
                    mVideoPath = "";
                    mVideoThumbPath = "";
                    // 9009 is the result the calling screen receives for a successful post.
                    activity.setResult(9009);
                    goBack();
                } else if (res.getCode() == 8888) {
                    LsSimpleBackActivity.startActivityForResult(activity, null,
                            SimpleBackPage.BIND_PHONE, UserCenterFragment.loginResultCode);
                    // Returning here skips super.onSuccess below; every other branch reaches it.
                    return;
                } else {
                    // Any other code shows the server's data text through onFailure below.
                    onFailure(res.getCode(), res.getData().toString());
                }
            } catch (JSONException e) {
                // A response that cannot be parsed is reported like a server error, with a generic
                // retry message.
                onFailure(-1, "提交失败，请稍后重试");
                e.printStackTrace();
            }
            super.onSuccess(json);
        }

        @Override
        public void onFailure(int errorNo, String err) {
            showToast(err);
            super.onFailure(errorNo, err);
        }

        @Override
        public void onFinish() {
            // The wait dialog is dismissed here whatever the outcome, because this runs after both
            // success and failure.
            dismissWaitDialog();
            super.onFinish();
        }
    };
    /**
     * Created with the fragment, so messages posted from network callbacks run showToast and
     * dismissWaitDialog on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MSG_DISMISS_LOADING and MSG_SHOW_MESSAGE are the two message kinds; MSG_SHOW_MESSAGE
            // carries its text in msg.obj.
            switch (msg.what) {
                case MSG_DISMISS_LOADING:
                    dismissWaitDialog();
                    break;
                case MSG_SHOW_MESSAGE:
                    showToast(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };
    @BindView(id = R.id.ll_address)
    private LinearLayout llAddress;
    @BindView(id = R.id.tv_location, click = true)
    private TextView tvLocation;
    @BindView(id = R.id.cb_address)
    private CheckBox checkBox;

    @BindView(id = R.id.ll_tip, click = true)
    private LinearLayout llTip;

    /**
     * Set by uploadMediaForType when images must go up before the video; onUploadSuccess then
     * stores their ids and starts uploadVideo.
     */
    private boolean mUploadingVideo = false;
    /**
     * Set once the video upload succeeds, so that the next onUploadSuccess, for the thumbnail,
     * publishes with a cover id.
     */
    private boolean mVideoUploaded = false;
    /**
     * Media ids of the non-video images, kept from the first upload round and sent as media_ids
     * next to the cover. It stays empty when only a video was picked.
     */
    private String mUploadedMediaId = "";
    @BindView(id = R.id.rl_input_manager)
    private int mId;
    private boolean mPermissionGranted = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_comment_pub;
    }

    @Override
    protected synchronized void initData() {
        // Type and id are read from the intent before super.initData runs; both default to 0 when
        // absent.
        mPubType = getActivityIntent().getIntExtra(BUNDLE_KEY_TYPE, 0);
        mId = getActivityIntent().getIntExtra(BUNDLE_KEY_ID, 0);
        // Only diary posts may override the image cap and get the shorter 365-character limit.
        if (TYPE_DIARY == mPubType) {
            mMaxImageCount = getActivityIntent().getIntExtra(BUNDLE_KEY_IMAGE_COUNT, MAX_IMAGE_COUNT);
        }
        if (mPubType == TYPE_DIARY) {
            mMaxTextLength = 365;
        }
        super.initData();
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // LsInputFilter is the only filter on the input; the length limit is not enforced here but
        // shown by the watcher and checked in submit.
        contentInput.setFilters(new InputFilter[]{new LsInputFilter()});
        contentInput.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Shows how many characters remain. Example: diary limit 365 with 370 typed shows
                // -5, turns the counter to color_1 and sets mTextOverLimit, which blocks submit.
                mTvCount.setText(
                        String.valueOf(mMaxTextLength - s.length()));
                if (mMaxTextLength - s.length() < 0) {
                    mTvCount.setTextColor(AppContext
                            .getInstance().getResources().getColor(R.color.color_1));
                    mTextOverLimit = true;
                } else {
                    mTvCount.setTextColor(AppContext
                            .getInstance().getResources().getColor(R.color.color_8));
                    mTextOverLimit = false;
                }
                super.onTextChanged(s, start, before, count);
            }
        });
        // Starting value before any typing, e.g. 1000 for non-diary types.
        mTvCount.setText(String.valueOf(mMaxTextLength));
        // Puts the emoji keyboard fragment into its container; its clicks insert or delete emoji
        // at the cursor in contentInput.
        getFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_fragment, emojiKeyboardFragment).commit();
        emojiKeyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon emojicon) {
                InputHelper.input(contentInput, emojicon);
            }

            @Override
            public void onDeleteButtonClick(View backspace) {
                InputHelper.backspace(contentInput);
            }
        });
        //带入输入信息
        String content = getActivityIntent().getSerializableExtra("CONTENT") == null ? "" : (String) getActivityIntent().getSerializableExtra("CONTENT");
        // Text passed in as the CONTENT extra is pre-filled. When it ends with "#", the cursor is
        // moved to the end so typing continues the tag.
        if (!StringUtils.isEmpty(content)) {
            contentInput.setText(content);
            //如果是#tag,将光标放置末尾
            if (content.endsWith("#")) {
                contentInput.setSelection(contentInput.getText().length());
            }
        }
        // Builds the adapter first, because updateAddressVisibility sets up the address row that
        // adjustAddressMargin positions from the adapter's row count.
        setupImageGrid();
        updateAddressVisibility();
        // The tip row stays visible only for trail or subject posts by a logged-out user.
        if (!isVideoType() || UserManager.isLoggedIn()) {
            llTip.setVisibility(View.GONE);
        }
        if (mPubType == TYPE_QUESTION) {
            contentInput.setHint("请输入您要提的问题");
        }
    }

    @Override
    public void onResume() {
        // Hides the tip once the user comes back logged in, e.g. after the login screen.
        if (UserManager.isLoggedIn()) {
            llTip.setVisibility(View.GONE);
        }
        super.onResume();
    }

    private void setupImageGrid() {
        // Four columns; the adapter gets the same span so each cell is a quarter of the screen
        // width minus 10 px.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 4);
        mRvImgContainer.setLayoutManager(gridLayoutManager);
        mImageAdapter = new ImageAdapter(4);
        mRvImgContainer.setAdapter(mImageAdapter);
        // Needs mImageAdapter, which is set just above; calling it before the adapter exists would
        // fail on a null reference.
        adjustAddressMargin();
    }

    private void updateAddressVisibility() {
        mRvImgContainer.setVisibility(View.VISIBLE);
        llAddress.setVisibility(View.GONE);
        // The address row and its location tap exist only for subject and trail posts; the located
        // address comes back through onLocationChanged.
        if (mPubType == TYPE_SUBJECT || mPubType == TYPE_TRAIL) {
            llAddress.setVisibility(View.VISIBLE);
            tvLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationManager.startLocating();
                }
            });
        }
    }


    @Override
    protected synchronized void submit() {
        // Checks run in order: empty text, text over the limit, required login, then an optional
        // login-prompt dialog. Only when all pass does the upload start.
        if (StringUtils.isEmpty(contentInput.getText().toString())) {
            showToast("说点什么吧");
        } else if (mTextOverLimit) {
            showToast("文字长度超出限制");
        } else if (!UserManager.isLoggedIn() && LoginUtils.isLoginRequired()) {
            login();
        } else if (!UserManager.isLoggedIn() && LoginLeedManager.shouldShowLoginLeed()) {
            NiftyDialogBuilder.showTwoButtonDialog(activity, "登陆后发布,可获得20个积分哦~", "去登录", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginLeedManager.dismissLoginLeed();
                    login();
                }
            }, "不再提示", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginLeedManager.dismissLoginLeed();
                }
            });
        } else {
            // The keyboard is hidden first, and uploadAndPublish runs 200 ms later on a new
            // main-thread Handler.
            hideSoftInput();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadAndPublish();
                }
            }, 200);
        }
    }

    /**
     * The success listener is empty, so after logging in the user has to tap submit again.
     */
    private void login() {
        LoginUtils.jumpToLogin(activity, new JumpLoginResultListener() {
            @Override
            public void onLoginSuccess() {
            }
        }, false);
    }

    /**
     * Moves the address row below the image grid. It must be called whenever the number of cells
     * changes.
     */
    public void adjustAddressMargin() {
        //图片个数变化，地址重新适应
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int commonMargin = DensityUtils.dip2px(activity, 3.0F);
        // Counts map to rows of four: up to 4 cells is one row, 5 to 8 is two, and 9 or more is
        // three. Each row adds mImageSize, and rows plus the gaps between them add odd multiples
        // of the 3 dp margin. Example: mImageSize 260 px and a 9 px margin give 9*3 + 260*2 = 547
        // px for two rows.
        if (mImageAdapter.getItemCount() < 5) {
            params.setMargins(0, commonMargin + mImageAdapter.mImageSize, 0, 0);
        } else if (mImageAdapter.getItemCount() < 9) {
            params.setMargins(0, commonMargin * 3 + mImageAdapter.mImageSize * 2, 0, 0);
        } else {
            params.setMargins(0, commonMargin * 5 + mImageAdapter.mImageSize * 3, 0, 0);
        }

        llAddress.setLayoutParams(params);
    }


    /**
     * Publishes a diary comment as a JSON body to trail/<mId>/addcomment. images holds the upload
     * result ids, or "" when nothing was attached.
     */
    private void postComment(final String images) {
        try {
            JSONObject params = new JSONObject();
            // A tag on anonymousButton marks anonymous mode, which sends is_anonym 1 and the
            // nickname as anonym.
            if (anonymousButton.getTag() != null) {
                params.put("is_anonym", "1");
                params.put("anonym", nickname);
            }
            params.put("text", contentInput.getText().toString());
            params.put("media_id", images);

            securePost(URLs.buildApiUrl("trail/%s/addcomment", new String[]{mId + ""}), params.toString(), true, new OnCommentSuccessHandler() {
                @Override
                public void onCommentSuccess(JSONObject data) {
                    HotLineCommentsManager manager = new HotLineCommentsManager();
                    manager.addComment(mId, data);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes the text through mHandler so that showToast runs on the handler's thread.
     */
    private void postHandlerMessage(String message) {
        Message msg = mHandler.obtainMessage(MSG_SHOW_MESSAGE);
        msg.obj = message;
        mHandler.sendMessage(msg);
    }


    /**
     * Sends body through SecurityUtils.securityPass and handles the promise. The done branch
     * mirrors mPubCallback, but its toasts go through postHandlerMessage, and the wait dialog is
     * dismissed in always on both success and failure.
     */
    private void securePost(String url, String body, boolean auth, final OnCommentSuccessHandler onCommentSuccessHandler) throws JSONException {
        SecurityUtils.securityPass("POST", url, body, auth).done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
            @Override
            public void onDone(SecurityUtils.SecurityPassResult result) {
                try {
                    CommonHttpPostResponse res = Parser.parseResponse(result.body);
                    // On success the message depends on type, then the optional handler gets the
                    // currentfloor object from the response data, and the screen closes with
                    // result 9009.
                    if (res.getCode() == 0) {
                        if (mPubType == TYPE_QUESTION) {
                            postHandlerMessage("信息已经成功提交审核");
                        } else {
                            postHandlerMessage("提交成功");
                        }
                        if (onCommentSuccessHandler != null) {
                            JSONObject json = new JSONObject(res.getData().toString());
                            JSONObject data = json.optJSONObject("currentfloor");
                            onCommentSuccessHandler.onCommentSuccess(data);
                        }
                        activity.setResult(9009);
                        goBack();
                    } else if (res.getCode() == 8888) {
                        LsSimpleBackActivity.startActivity(activity, null,
                                SimpleBackPage.BIND_PHONE);
                    } else {
                        postHandlerMessage(res.getData().toString());
                    }
                } catch (JSONException e) {
                    postHandlerMessage("提交失败，请稍后重试");
                }
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {
                postHandlerMessage("提交失败，请稍后重试");
            }
        }).always(new AlwaysCallback<SecurityUtils.SecurityPassResult, String>() {
            @Override
            public void onAlways(Promise.State state, SecurityUtils.SecurityPassResult resolved, String rejected) {
                dismissWaitDialog();
            }
        });
    }

    /**
     * Grid adapter over local file paths. The list may hold one video thumbnail, always at index 0
     * because addImage inserts there, followed by images appended by addImages. When the list is
     * below the cap, a trailing add tile follows.
     */
    public class ImageAdapter extends RecyclerView.Adapter {
        private ArrayList<String> mImagePaths = new ArrayList<>();
        public int mImageSize;

        public ImageAdapter(int span) {
            WindowManager wm = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
            int width;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                width = size.x;
            } else {
                width = wm.getDefaultDisplay().getWidth();
            }
            // Square cell size from screen width. Example: 1080 px wide with span 4 gives 1080/4 -
            // 10 = 260 px.
            mImageSize = width / span - 10;
        }

        @Override
        public int getItemCount() {
            // Diary posts always report exactly one cell.
            if (TYPE_DIARY == mPubType) {
                return 1;
            }
            // For trail and subject the cap is mMaxImageCount + 1, to leave room for the video
            // thumbnail. The add tile is dropped only when the list has reached the cap. Example:
            // cap 9 on a trail gives 10 cells with 9 paths and also 10 cells with 10 paths.
            return mImagePaths.size() == (mPubType == TYPE_TRAIL || mPubType == TYPE_SUBJECT ? mMaxImageCount + 1 : mMaxImageCount) ? mImagePaths.size() : mImagePaths.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemHolder(parent, viewType);
        }

        public LsBaseRecyclerAdapterHolder inflateItemHolder(
                ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(
                    R.layout.item_image, parent, false);
            LsBaseRecyclerAdapterHolder holder = new LsBaseRecyclerAdapterHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindImage((LsBaseRecyclerAdapterHolder) holder, position);
        }

        public void bindImage(final LsBaseRecyclerAdapterHolder holder, int position) {
            holder.getView(R.id.iv_image).getLayoutParams().width = mImageSize;
            holder.getView(R.id.iv_image).getLayoutParams().height = mImageSize;
            // Positions inside the list show an image with a close button; the position just past
            // the list is the add tile.
            if (holder.getAdapterPosition() < mImagePaths.size()) {
                holder.getView(R.id.iv_close).setVisibility(View.VISIBLE);
                Picasso.with(getActivity())
                        .load(new File(mImagePaths.get(holder.getAdapterPosition())))
                        .resize(mImageSize, mImageSize).centerCrop()
                        .placeholder(R.drawable.noimg_small)
                        .into((ImageView) holder.getView(R.id.iv_image));
                // The play marker appears only on the entry that matches mVideoThumbPath, compared
                // without case.
                holder.getView(R.id.iv_video).setVisibility(mImagePaths.get(holder.getAdapterPosition()).equalsIgnoreCase(mVideoThumbPath) ? View.VISIBLE : View.GONE);
                holder.getView(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read again at click time, because earlier removals can
                        // shift it after binding.
                        if (holder.getAdapterPosition() < mImagePaths.size()) {
                            // Removing the thumbnail also forgets the video, so uploadMediaForType
                            // will treat the post as image-only.
                            if (mImagePaths.get(holder.getAdapterPosition()).equalsIgnoreCase(mVideoThumbPath)) {
                                mVideoThumbPath = "";
                                mVideoPath = "";
                            }
                            ImageAdapter.this.mImagePaths.remove(holder.getAdapterPosition());
                            ImageAdapter.this.notifyDataSetChanged();
                            adjustAddressMargin();
                        }
                    }
                });
            } else {
                holder.getView(R.id.iv_video).setVisibility(View.GONE);
                holder.getView(R.id.iv_close).setVisibility(View.INVISIBLE);
                holder.setImageResource2(R.id.iv_image, R.mipmap.add_pic);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //挂起键盘
                    emojiKeyboardFragment.hideEmojiKeyboard();
                    // Tapping the add tile opens the pick dialog; on Android M and later, the
                    // permission check comes first.
                    if (holder.getAdapterPosition() >= mImagePaths.size()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkPermissions();
                        } else {
                            showPickDialog();
                        }
                    } else {
                        // The thumbnail opens the player with the local video file; any other
                        // entry opens the image preview.
                        if (mImagePaths.get(holder.getAdapterPosition()).equalsIgnoreCase(mVideoThumbPath)) {
                            Intent intent = new Intent(activity, NormalVideoPalyerActivity.class);
                            intent.putExtra("video_url", mVideoPath);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, ImagePreviewActivity.class);
                            intent.putExtra("bundle_key_water_mark", false);
                            ArrayList islist = new ArrayList(mImagePaths);
                            // The preview gets the images without the thumbnail, so the index
                            // moves back by one when the thumbnail sits at 0. Example: [thumb, a,
                            // b] with b tapped at position 2 sends [a, b] and index 1.
                            if (mImagePaths.get(0).equalsIgnoreCase(mVideoThumbPath)) {
                                islist.remove(0);
                            }
                            intent.putExtra("bundle_key_images", islist);
                            intent.putExtra("bundle_key_from_locak", true);
                            intent.putExtra("bundle_key_index", mImagePaths.get(0).equalsIgnoreCase(mVideoThumbPath) ? holder.getAdapterPosition() - 1 : holder.getAdapterPosition());
                            activity.startActivity(intent);
                        }
                    }

                }
            });
        }

        public void showPickDialog() {
            ActionSheetDialog actionSheetDialog = new ActionSheetDialog(activity).builder();
            actionSheetDialog.setCancelable(true).setCanceledOnTouchOutside(true);
            String[] items;
            // The short-video item appears only for video types, and only when the short_video
            // preference is not the string "false".
            if (isVideoType() && !("false".equals(PreferenceHelper.readString(AppContext.getInstance(), "short_video", "short_video", "")))) {
                items = new String[]{"拍照", "从相册选择", "短视频"};
            } else {
                items = new String[]{"拍照", "从相册选择"};
            }
            for (String str : items) {
                actionSheetDialog.addSheetItem(str, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        // Sheet positions count from 1 in item order: 1 is camera, 2 is album, 3
                        // is short video. Only one video is allowed, checked by whether a
                        // thumbnail path exists.
                        switch (position) {
                            case 1:
                                if (!isImageLimitReached()) {
                                    openCamera();
                                    mPickingVideo = false;
                                }
                                break;
                            case 3:
                                if (StringUtils.isEmpty(mVideoThumbPath)) {
                                    openVideoCrop();
                                    mPickingVideo = true;
                                } else {
                                    showToast("最多只能上传一条视频");
                                }
                                break;
                            case 2:
                                if (!isImageLimitReached()) {
                                    openImageSelector();
                                    mPickingVideo = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            actionSheetDialog.show();
        }

        /**
         * True, with a toast, when the non-video images already number MAX_IMAGE_COUNT (9).
         */
        private boolean isImageLimitReached() {
            if (CommonCommentPubFragment.this.mImageAdapter
                    .getImagesWithoutVideo().size() == MAX_IMAGE_COUNT) {
                showToast("最多只能上传" + MAX_IMAGE_COUNT + "张图片");
                return true;
            }
            return false;
        }


        /**
         * Inserts at the front. It is only used for the video thumbnail, which keeps that entry at
         * index 0. Empty paths are ignored.
         */
        public void addImage(String path) {
            if (!StringUtils.isEmpty(path)) {
                this.mImagePaths.add(0, path);
                ImageAdapter.this.notifyDataSetChanged();
                adjustAddressMargin();
            }
        }

        /**
         * Appends the selector's result in the order returned; null, e.g. when nothing was
         * returned, is ignored.
         */
        public void addImages(ArrayList<String> paths) {
            if (paths != null) {
                this.mImagePaths.addAll(paths);
                ImageAdapter.this.notifyDataSetChanged();
                adjustAddressMargin();
            }
        }

        /**
         * Returns the live list, thumbnail included; uploadAndPublish uses it for image-only
         * uploads and to test for emptiness.
         */
        public ArrayList<String> getImages() {
            return mImagePaths;
        }

        /**
         * Copy of the list without the entry equal to mVideoThumbPath. This check is
         * case-sensitive, unlike the ones in bindImage.
         */
        public ArrayList<String> getImagesWithoutVideo() {
            ArrayList<String> paths = new ArrayList<>();
            for (String path : mImagePaths) {
                if (!path.equals(mVideoThumbPath)) {
                    paths.add(path);
                }
            }
            return paths;
        }
    }

    private void openImageSelector() {
        ArrayList<String> mSelectPath = new ArrayList<String>();
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", false);
        // Allows only the remaining slots. Example: cap 9 with 3 images already picked allows 6
        // more.
        intent.putExtra("max_select_count", mMaxImageCount - mImageAdapter.getImagesWithoutVideo().size());
        intent.putExtra("select_count_mode", 1);
        intent.putStringArrayListExtra("default_list", mSelectPath);
        // Request code 1 is also used by openCamera; both come back as select_result in
        // onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void openVideoCrop() {
        // Started on the activity with REQUEST_CODE_VIDEO_CROP and the snap video parameters held
        // by AppContext.
        AliyunVideoCrop.startCropForResult(activity, REQUEST_CODE_VIDEO_CROP, AppContext.getInstance().getSnapVideoParam());
    }

    private void openCamera() {
        ArrayList<String> mSelectPath = new ArrayList<String>();
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        // Same selector as openImageSelector, but jump_camera opens the camera straight away and
        // max_select_count is 0.
        intent.putExtra("jump_camera", true);
        intent.putExtra("max_select_count", 0);
        intent.putExtra("select_count_mode", 1);
        intent.putStringArrayListExtra("default_list", mSelectPath);
        startActivityForResult(intent, 1);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1) {
                if (data != null) {
                    ArrayList<String> images = data
                            .getStringArrayListExtra("select_result");
                    mImageAdapter.addImages(images);
                }
            } else if (requestCode == REQUEST_CODE_VIDEO_CROP) {
                if (data != null) {
                    int type = data.getIntExtra("result_type", 0);
                    // Result type 4002 carries output_path and 4001 carries crop_path; any other
                    // type leaves mVideoPath unchanged.
                    if (type == 4002) {
                        mVideoPath = data.getStringExtra("output_path");
                    } else if (type == 4001) {
                        mVideoPath = data.getStringExtra("crop_path");
                    }
                    if (!StringUtils.isEmpty(mVideoPath)) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(activity, Uri.fromFile(new File(mVideoPath)));
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // Duration comes in milliseconds. Values above 15000 drop the video;
                        // otherwise the length is stored in seconds, e.g. 12500 ms gives "12".
                        long timesize = Long.parseLong(time);
                        retriever.release();
                        if (timesize > 15 * 1000) {
                            showToast("请上传3-15s视频");
                            mVideoPath = "";
                        } else {
                            // Sent as time_size in whole seconds, the unit ShortVideo shows.
                            mVideoTimeSize = String.valueOf(timesize / 1000);
                            // A thumbnail is taken from the video, saved as a PNG under the
                            // "vedio" save path, remembered as mVideoThumbPath and added to the
                            // front of the grid.
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mVideoPath,
                                    MediaStore.Images.Thumbnails.MINI_KIND);
                            String file = FileUtils.getSavePath("vedio") + System.currentTimeMillis() + ".png";
                            FileUtils.bitmapToFile(bitmap, file);
                            mVideoThumbPath = file;
                            mImageAdapter.addImage(mVideoThumbPath);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // Anything thrown above, such as a failed duration parse, is rethrown unchanged
            // through sneakyThrow, so this method needs no throws clause.
            throw CommonCommentPubFragment.<RuntimeException>sneakyThrow(ex);
        }
    }

    @Override
    protected boolean isTitleVisible() {
        return mPickingVideo;
    }

    /**
     * The flags are reset on every attempt so that leftovers from a failed chain cannot steer
     * onUploadSuccess. With no attachments it publishes straight away with empty media ids.
     */
    private void uploadAndPublish() {
        mUploadingVideo = false;
        mVideoUploaded = false;
        mUploadedMediaId = "";
        if (mImageAdapter.getImages().isEmpty()) {
            publishContent("");
        } else if (mPubType == TYPE_TRAIL) {
            uploadMediaForType("trail");
        } else if (mPubType == TYPE_SUBJECT) {
            uploadMediaForType("subject");
        } else if (mPubType == TYPE_QUESTION) {
            // Questions upload with the "ask" type, and diary or any other type with "". Their
            // result id string goes through onUploadSuccess to publishContent.
            Utils.uploadImages(activity, http, mImageAdapter.getImages(), "ask", this);
        } else {
            Utils.uploadImages(activity, http, mImageAdapter.getImages(), "", this);
        }
    }

    /**
     * Without both a video and its thumbnail, every entry is uploaded as an image. With a video,
     * the non-video images go first if there are any, and uploadVideo starts from onUploadSuccess;
     * with none, uploadVideo starts here.
     */
    private void uploadMediaForType(String type) {
        if (StringUtils.isEmpty(mVideoPath) || StringUtils.isEmpty(mVideoThumbPath)) {
            Utils.uploadImages(activity, http, mImageAdapter.getImages(), type, this);
        } else {
            mUploadingVideo = true;
            if (mImageAdapter.getImagesWithoutVideo().size() == 0) {
                uploadVideo();
            } else {
                Utils.uploadImages(activity, http, mImageAdapter.getImagesWithoutVideo(), type, this);
            }
        }
    }

    /**
     * Asks common/alitoken for upload_auth, upload_address and video_id, then uploads mVideoPath.
     * A missing data object, a non-zero code, a parse error or a failed request each dismiss the
     * wait dialog and show a throttled failure toast.
     */
    private void uploadVideo() {
        requestGet("common/alitoken", null, true, new HttpCallBack() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("code");
                    final JSONObject data = jsonObject.optJSONObject("data");
                    if (data == null) {
                        dismissWaitDialog();
                        ToastUtils.showToastThrottled(activity, "发布失败请重试！");
                    } else {
                        if (code == 0) {
                            final VedioUploadUtils uploader = VedioUploadUtils.getInstance(activity, data.optString("upload_auth"), data.optString("upload_address"));
                            uploader.uploadVideo(mVideoPath, new VedioUploadUtils.VedioUpdateCallBack() {
                                @Override
                                public void onSucceed(UploadFileInfo info) {
                                    // After the video is up, the flags change so that the
                                    // thumbnail upload that follows is taken as the cover by
                                    // onUploadSuccess.
                                    mUploadingVideo = false;
                                    mVideoUrl = data.optString("video_id");
                                    ArrayList<String> strings = new ArrayList<String>();
                                    KJLoger.debug("video mVideoUrl ==" + mVideoUrl);
                                    strings.add(mVideoThumbPath);
                                    mVideoUploaded = true;
                                    uploader.clearUploadFiles();
                                    Utils.uploadImages(activity, http, strings, "trail", CommonCommentPubFragment.this);
                                }

                                @Override
                                public void onFailed(UploadFileInfo info, String code, String message) {
                                    dismissWaitDialog();
                                    uploader.clearUploadFiles();
                                    ToastUtils.showToastThrottled(activity, "发布失败请重试！");
                                }
                            });
                        } else {
                            dismissWaitDialog();
                            ToastUtils.showToastThrottled(activity, "发布失败请重试！");

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissWaitDialog();
                    ToastUtils.showToastThrottled(activity, "发布失败请重试！");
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

    /**
     * Sends to the endpoint for the current type. A type matching none of the four branches sends
     * nothing.
     */
    private void publishContent(String images) {
        if (mPubType == TYPE_QUESTION) {
            publishQuestion(images);
        } else if (mPubType == TYPE_DIARY) {
            postComment(images);
        } else if (mPubType == TYPE_SUBJECT) {
            publishTrail(images, "subject");
        } else if (mPubType == TYPE_TRAIL) {
            publishTrail(images, "trail");
        }
    }

    private void publishQuestion(String images) {
        Map<String, Object> params = new HashMap<>();
        params.put("media_ids", images);
        addAnonymousParams(params);
        params.put("text", contentInput.getText().toString().trim());
        requestPost("ask/release", params, true, mPubCallback);
    }

    /**
     * Final step of the video chain: images is the media ids from the first round, and coverId is
     * the id of the uploaded thumbnail.
     */
    private void publishTrailWithCover(String images, String coverId, String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("media_ids", images);
        params.put("cover_id", coverId);
        params.put("time_size", mVideoTimeSize);
        params.put("video_url", mVideoUrl);
        params.put("clazz", type);
        addAnonymousParams(params);
        params.put("text", contentInput.getText().toString().trim());
        params.put("is_hide_addr", checkBox.isChecked() ? "1" : "0");
        // Location is sent only when onLocationChanged stored coordinates in the tag. is_hide_addr
        // is still sent from the checkbox either way.
        if (tvLocation.getTag() != null) {
            params.put("latlng", tvLocation.getTag().toString().trim());
            params.put("address", tvLocation.getText().toString().trim());
        }
        requestPost("trail/release", params, true, mPubCallback);
    }


    /**
     * Trail or subject post without video; clazz is "trail" or "subject".
     */
    private void publishTrail(String images, String clazz) {
        Map<String, Object> params = new HashMap<>();
        params.put("media_ids", images);
        addAnonymousParams(params);
        params.put("clazz", clazz);
        params.put("text", contentInput.getText().toString().trim());
        params.put("is_hide_addr", checkBox.isChecked() ? "1" : "0");
        if (tvLocation.getTag() != null) {
            params.put("latlng", tvLocation.getTag().toString().trim());
            params.put("address", tvLocation.getText().toString().trim());
        }
        requestPost("trail/release", params, true, mPubCallback);
    }

    @Override
    public void onUploadSuccess(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUploadingVideo) {
                    mUploadedMediaId = msg;
                    uploadVideo();
                } else if (mVideoUploaded) {
                    publishTrailWithCover(mUploadedMediaId, msg, mPubType == TYPE_SUBJECT ? "subject" : "trail");
                } else {
                    publishContent(msg);
                }
            }
        });
    }

    @Override
    public void onUploadFailed(String msg) {
        // Ends the attempt. The flags stay as they are until uploadAndPublish resets them on the
        // next submit.
        dismissWaitDialog();
        showToast(msg);
    }

    private boolean isVideoType() {
        return mPubType == TYPE_TRAIL || mPubType == TYPE_SUBJECT;
    }


    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        super.onLocationChanged(amapLocation);
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                tvLocation.setText(amapLocation.getAddress());
                String latitude = amapLocation.getLatitude() + "";
                String longitude = amapLocation.getLongitude() + "";
                tvLocation.setTag(latitude + "," + longitude);
            } else {
                tvLocation.setText("未开启定位服务");
                tvLocation.setTag(null);
            }
        }
    }

    @TargetApi(23)
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        //将未获取到的权限添加到permission中
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        if (permissions.size() > 0) {
            //申请权限
            requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST_CODE);
        } else {
            //已经获得权限
            mImageAdapter.showPickDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // A single denial blocks the dialog. An empty result array counts as no denial, so
                // the dialog opens.
                boolean denied = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        denied = true;
                    }
                }
                if (denied) {
                    ToastUtil.showToast(activity, getString(R.string.need_permission));
                    mPermissionGranted = false;
                } else {
                    mPermissionGranted = true;
                    mImageAdapter.showPickDialog();
                }
                break;
            default:
                break;
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions pass through too; the
        // RuntimeException return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
