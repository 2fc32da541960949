/*
 * Full-screen video player screen. It reads a video URL and a type from the launching intent,
 * waits one second, then checks the network and asks for confirmation on mobile data before
 * starting an IjkVideoView. For the "qqvideo" type the URL is first sent to the server as a vid,
 * and playback starts after the reply, which may replace it with a temporary link. Player
 * callbacks switch between the loading indicator, the play button and the cover. Lifecycle
 * callbacks save and restore the position and share a flag so that the end of buffering does not
 * resume playback while the activity is paused. Touches also feed a gesture detector: vertical
 * scrolls change the music volume and horizontal flings seek by two seconds.
 */
package cn.dordator.news.ui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.CommonUtils;
import cn.dordator.news.utils.ToastUtils;

import com.ahnews.videolibrary.widget.media.IjkVideoView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The activity is its own completion, error, info and prepared listener; these are registered on
 * the video view in initWidget.
 */
public class NormalVideoPalyerActivity extends LsBaseActivity implements IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener {
    public static final String VIDEO_URL_EXTRA = "video_url";
    public static final String VIDEO_TYPE_EXTRA = "video_type";

    private static final int STATE_LOADING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;

    private IjkVideoView videoView;
    private VideoViewController videoController;
    public LinearLayout loadingLayout;
    private ImageView videoBackground;

    private String videoUrl;
    private String videoType;
    /**
     * Millisecond position taken in onPause while playback has started; onResume seeks back to it.
     */
    private long savedPosition;

    private Bitmap coverBitmap;
    private ImageView playButton;
    /**
     * Set on completion and cleared by startPlayback; while true, gestures are ignored and tapping
     * the controller does not show it.
     */
    private boolean isPlaybackFinished;
    private boolean isPlaybackStarted;

    /**
     * Set in onPause when the video was playing or buffering and cleared in onResume; the
     * BUFFERING_END case reads it to decide whether to call start.
     */
    private boolean wasPausedByActivity;
    private boolean isBuffering;
    private boolean isLoadingShown;

    private WindowManager windowManager;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * -1 means no volume gesture is running; the first scroll step stores the current volume as
     * the base, and scheduleHideOverlay puts -1 back on finger up.
     */
    private int gestureStartVolume = -1;
    private GestureDetector playerGestureDetector;
    private View volumeBrightnessLayout;
    private long currentPosition;
    private long duration;
    private boolean isGestureEnabled = true;
    private View seekHintView;
    private boolean isTouchEnabled = true;
    private boolean isPrepared;
    private boolean isInteractionLocked;
    private View decorView;
    private ImageView operationPercentImage;
    /**
     * Any message hides the volume overlay. Only what 0 is sent, so removeMessages(0) cancels a
     * pending hide.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            volumeBrightnessLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Seconds moved per fling. seekByGesture keeps only the sign of the distance, so every fling
     * moves exactly two seconds.
     */
    private static final float SEEK_SPEED_FACTOR = 2f;
    private Animation fadeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window, audio service, maximum volume and fade animation are set up before
        // super.onCreate is called; maxVolume later serves as the divisor in adjustVolume.
        decorView = getWindow().getDecorView();
        // 通过WindowManager获取
        windowManager = (WindowManager) this.getApplicationContext()
                .getSystemService(WINDOW_SERVICE);

        audioManager = (AudioManager) NormalVideoPalyerActivity.this
                .getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.paly_alpha);
        // The listener keeps seekHintView visible only while the fade animation runs.
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                seekHintView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                seekHintView.setVisibility(View.GONE);
            }
        });
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState,
                         PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }


    @Override
    public void initData() {
        super.initData();
        // Missing extras give null; a null videoType fails the "qqvideo".equalsIgnoreCase test, so
        // the URL is played directly.
        videoUrl = getIntent().getStringExtra(VIDEO_URL_EXTRA);
        videoType = getIntent().getStringExtra(VIDEO_TYPE_EXTRA);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_player;
    }


    @Override
    public void initWidget() {
        super.initWidget();
        videoView = (IjkVideoView) findViewById(R.id.video_view);
        videoController = (VideoViewController) findViewById(R.id.video_controller);
        loadingLayout = (LinearLayout) findViewById(R.id.video_pb);
        videoBackground = (ImageView) findViewById(R.id.content_video_bg);
        playButton = (ImageView) findViewById(
                R.id.content_video_player);
        volumeBrightnessLayout = findViewById(R.id.operation_volume_brightness);
        operationPercentImage = (ImageView) findViewById(R.id.operation_percent);


        // The controller is put in full-screen mode and given the video view to control, and it
        // gets this activity.
        videoController.setmControllerType(VideoViewController.ControllerType.FullScrennController);
        videoController.updateLayout();
        playerGestureDetector = new GestureDetector(this, new MyGestureListener());
        videoController.setPlayerControl(videoView);
        videoController.setActivity_Content(this);

        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnInfoListener(this);
        // Both views use this activity as click listener; widgetClick tells them apart by view id.
        videoController.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // The first attempt is delayed 1 s and still goes through the network check. It is
        // skipped if the screen was left within that second.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    checkNetworkAndPlay();
                }
            }
        }, 1000);

    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            // A tap on the controller area shows it only when it is hidden, nothing is loading and
            // playback has not finished.
            case R.id.video_controller:
                if (!videoController.isShowing() && loadingLayout.getVisibility() != View.VISIBLE && !isPlaybackFinished)
                    videoController.showDefault();
                break;
            case R.id.content_video_player:
                checkNetworkAndPlay();
                break;
        }
    }

    /**
     * Returns after the utility's toast when there is no network. On Wi-Fi, playback starts at
     * once. Otherwise only the dialog's continue button starts it. Each path recycles the
     * temporary image and shows loading, then resolves a qqvideo link or plays the URL.
     */
    private void checkNetworkAndPlay() {
        if (!CommonUtils.isNetworkAvailableWithToast(this)) {
            return;
        }
        boolean isWifi = CommonUtils.isWifiConnected(this);
        if (!isWifi) {
            NiftyDialogBuilder.showTwoButtonDialog(this, "亲，您现在使用的是运营商网络，继续使用可能会产生流量费用，建议改用WIFI网络",
                    "继续播放",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recycleTempImage();
                            showLoading();
                            if ("qqvideo".equalsIgnoreCase(videoType)) {
                                loadQqVideoUrl();
                            } else {
                                startPlayback();
                            }
                        }
                    }, "取消",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            return;
                        }
                    });
        } else {
            recycleTempImage();
            showLoading();
            if ("qqvideo".equalsIgnoreCase(videoType)) {
                loadQqVideoUrl();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Stops any earlier playback before setting the path again, so a replay after completion or a
     * second tap on play begins from a fresh start.
     */
    private void startPlayback() {
        isPlaybackFinished = false;
        isPlaybackStarted = true;
        videoView.stopPlayback();
        videoController.resetTimeDisplay();
        videoView.setVideoPath(videoUrl);
        videoView.requestFocus();
        videoView.start();
    }

    /**
     * On entry videoUrl holds the vid. A reply with code 0 overwrites it with data.video_url;
     * other codes leave it unchanged.
     */
    private void loadQqVideoUrl() {
        KJHttp kjh = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
        Map<String, Object> params = new HashMap<>();
        params.put("vid", videoUrl);
        DataManage.request(URLs.buildApiUrl("common/qvtemplink"), HttpParamsFactory.HttpParamType.SIMPLE, kjh, params, 0, new HttpCallBack() {
            @Override
            public void onSuccess(String t) {
                try {
                    CommonHttpPostResponse response = Parser.parseResponse(t);
                    if (response.getCode() == 0) {
                        JSONObject data = (JSONObject) response.getData();
                        videoUrl = data.getString("video_url");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Playback starts whether or not videoUrl was replaced. On a request failure it is
                // not started, and the play button is shown again.
                startPlayback();
                super.onSuccess(t);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                // showCover(false) brings back the play button and hides loading without stopping
                // the video view.
                showCover(false);
            }
        });
    }

    // 1秒后隐藏手势提示框
    private void scheduleHideOverlay() {
        // Resetting the base volume makes the next vertical scroll read the current volume again
        // rather than add to the last gesture's start.
        gestureStartVolume = -1;
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 1000);
    }

    // 设置是否响应手势，默认响应
    public void setGestureEnabled(boolean isGestureEnabled) {
        this.isGestureEnabled = isGestureEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gestures run only when touch and gestures are enabled and playback has not finished. The
        // event always goes on to super, so the controller and buttons still get their clicks.
        if (isTouchEnabled && isGestureEnabled && !isPlaybackFinished) {
            playerGestureDetector.onTouchEvent(ev);

            // 处理手势结束
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    scheduleHideOverlay();
                    break;
                default:
                    break;
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    // 滑动改变音量
    private void adjustVolume(float deltaY) {
        // deltaY is the fraction of the screen height moved, positive upward. Example with
        // maxVolume 15 and start volume 5: deltaY 0.4 gives (int) 6.0 = 6, so index is 11. deltaY
        // -0.5 gives -7, index -2, which is clamped to 0.
        if (gestureStartVolume == -1) {
            gestureStartVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            if (gestureStartVolume < 0)
                gestureStartVolume = 0;

            hideHandler.removeMessages(0);
            volumeBrightnessLayout.setVisibility(View.VISIBLE);
        }
        // The cast truncates toward zero, so very small moves in either direction change nothing.
        int deltaVolume = (int) (maxVolume * deltaY);
        int index = deltaVolume + gestureStartVolume;
        if (index > maxVolume)
            index = maxVolume;
        else if (index < 0)
            index = 0;

        // 变更音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // 变更进度条
        ViewGroup.LayoutParams lp = operationPercentImage.getLayoutParams();
        // Scales the bar to the full bar's width. With a full width of 200, index 11 and max 15,
        // the width is 200*11/15 = 146. Multiplying first keeps the integer division from rounding
        // to 0.
        lp.width = findViewById(R.id.operation_full).getLayoutParams().width
                * index / maxVolume;
        operationPercentImage.setLayoutParams(lp);
    }

    private void seekByGesture(float delta) {
        // Example: a delta of -30 gives -2, then -2000 ms. From position 1500 the target is -500,
        // which the lower clamp turns into 0.
        long seekBy = (long) (SEEK_SPEED_FACTOR * (delta < 0 ? -1 : 1));
        seekBy = seekBy * 1000;// 秒换算成毫秒
        currentPosition = videoView.getCurrentPosition();
        duration = videoView.getDuration();
        long nextPosition = seekBy + currentPosition;
        if (nextPosition > duration) {
            nextPosition = duration;

        } else if (nextPosition < 0) {
            nextPosition = 0;
        }
        // seekTo takes an int, so the clamped long is narrowed here.
        videoView.seekTo((int) nextPosition);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Shows a throttled toast and returns true, which reports the error as handled.
        ToastUtils.showToastThrottled(this, "视频播放有误,请稍候重试");
        return true;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Ends the started state, stops the player through showCover(true) and hides the
        // controller, which also disables gestures through isPlaybackFinished.
        isPlaybackFinished = true;
        isPlaybackStarted = false;
        showCover(true);
        videoController.hide();
    }


    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Hides the loading indicator once the player is ready.
        isPrepared = true;
        loadingLayout.setVisibility(View.GONE);
        if (isTouchEnabled) {
        }
    }

    /**
     * Shows the play button and hides loading. Only a full cover also stops playback.
     */
    private void showCover(boolean isFullCover) {
        playButton.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        isPrepared = true;
        if (isFullCover)
            videoView.stopPlayback();
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        switch (what) {
            // Pauses the video while it buffers, shows loading and disables the controller until
            // BUFFERING_END.
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                videoView.pause();
                isBuffering = true;
                if (isLoadingShown == false) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    videoController.setEnabled(false);
                    isLoadingShown = false;
                }

                break;

            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Playback resumes only if the activity has not paused in the meantime. Both
                // branches clear the buffering flag, re-enable the controller, recycle the
                // temporary image and hide loading.
                if (wasPausedByActivity == false) {
                    isBuffering = false;
                    videoView.start();
                    videoController.setEnabled(true);
                    recycleTempImage();
                    loadingLayout.setVisibility(View.GONE);
                } else {

                    isBuffering = false;
                    videoController.setEnabled(true);
                    recycleTempImage();
                    loadingLayout.setVisibility(View.GONE);
                }
                break;

            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                break;
        }
        return true;
    }

    // 回收内存
    private void recycleTempImage() {
        // Hides the controller's temporary image and recycles its bitmap. The drawable is cast to
        // BitmapDrawable, and the isRecycled check keeps a second call from recycling it again.
        videoController.getContent_video_temp_image().setVisibility(View.GONE);
        BitmapDrawable drawable = (BitmapDrawable) videoController
                .getContent_video_temp_image().getDrawable();
        if (drawable != null) {
            Bitmap b = drawable.getBitmap();
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

    @Override
    protected void onPause() {
        // The background covers the video before the base pause runs. The position is saved only
        // if playback has started, so onResume never seeks an idle player.
        showBackground();
        super.onPause();

        if (isPlaybackStarted) {
            savedPosition = videoView.getCurrentPosition();
        }

        // Pausing during buffering is needed too, since BUFFERING_START already paused the video
        // and isPlaying may be false.
        if (videoView.isPlaying() || isBuffering) {
            videoView.pause();
            // This flag stops a later BUFFERING_END from restarting playback behind the activity's
            // pause, also when the pause came while buffering held the video.
            wasPausedByActivity = true;
        }
    }

    @Override
    protected void onResume() {
        // Hides the background, clears the pause flag and, for a started video, seeks back to the
        // saved position and shows the controller. No start call is made here.
        hideBackground();
        super.onResume();
        wasPausedByActivity = false;
        if (isPlaybackStarted) {
            videoView.seekTo((int) savedPosition);
            videoController.showDefault();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The background is shown before the base class handles the back key.
            showBackground();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showBackground() {
        videoBackground.setVisibility(View.VISIBLE);
    }

    public void hideBackground() {
        videoBackground.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Releases the player after the base class's own cleanup.
        super.onDestroy();
        videoView.stopPlayback();
    }

    /**
     * Turns raw touches into seeks for flings and volume changes for scrolls; both measure from
     * the position stored at the last down event.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private float lastDownX, lastDownY;

        @Override
        public boolean onDown(MotionEvent e) {
            // The down point is stored in view coordinates and used to decide the direction of
            // later flings and scrolls.
            lastDownX = e.getX();
            lastDownY = e.getY();
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // The fling counts as horizontal when the vertical move is less than the horizontal
            // move plus 100 px. Example: a horizontal move of 50 and a vertical move of 120 give
            // 120 < 150, so it seeks by the sign of x2 - x1.
            float x1 = e1.getX();
            float y1 = e1.getY();

            int x2 = (int) e2.getRawX();
            int y2 = (int) e2.getRawY();
            Display disp = getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();

            // 判断当前手指的移动是X方向的还是Y方向的
            if (Math.abs(y2 - lastDownY) < Math.abs(x2 - lastDownX)
                    + 100.0F) {
                seekByGesture(x2 - x1);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // e1 may be null here, so the start point falls back to 0,0 instead of being read.
            float x1 = 0f;
            if (e1 != null)
                x1 = e1.getX();
            float y1 = 0f;
            if (e1 != null)
                y1 = e1.getY();

            // A scroll counts as vertical when the vertical move exceeds the horizontal move by
            // more than 100 px. Example: 300 vertical and 20 horizontal gives 300 > 120.
            int x2 = (int) e2.getRawX();
            int y2 = (int) e2.getRawY();
            Display disp = getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();

            // 判断当前手指的移动是X方向的还是Y方向的
            if (Math.abs(y2 - lastDownY) > Math.abs(x2 - lastDownX)
                    + 100.0F) {
                // y1 - y2 is measured from the gesture start, so it grows over the scroll and
                // pairs with the fixed gestureStartVolume base. Example: 300 px upward on a 1920
                // px screen gives about 0.156, which is 2 volume steps out of 15.
                float currentYPosition = y1 - y2;
                adjustVolume(currentYPosition / windowHeight);
            }


            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

}
