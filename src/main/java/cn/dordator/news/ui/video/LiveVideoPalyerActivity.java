/*
 * Full-screen player for a video URL passed in the intent, built on an IjkVideoView with a
 * LiveVideoViewController overlay. onCreate prepares the audio service and the fade animation
 * before the base setup, and initWidget wires the views and listeners. One second later initWidget
 * runs the network check, which asks for confirmation on a non-Wi-Fi connection before
 * startPlayback. The media callbacks and the lifecycle methods share the flags playFinished,
 * isPlayRequested, isBuffering and pausedInBackground: buffering holds playback, onPause records a
 * background pause, and onResume clears it. A vertical drag, seen through a GestureDetector, sets
 * the music volume and keeps the controller's seek bar in step.
 */
package cn.dordator.news.ui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.CommonUtils;
import cn.dordator.news.utils.ToastUtils;

import com.ahnews.videolibrary.widget.media.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveVideoPalyerActivity extends LsBaseActivity implements
		IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
		IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener {

	private WindowManager windowManager;
	private AudioManager audioManager;
	private int maxVolume;
	private long currentPosition;
	private long duration;

	private View volumeBrightnessView;// 音量
	private ImageView percentImage; // 音量百分比
	private GestureDetector playerGestureDetector;
	/**
	 * -1 means no volume drag is in progress; adjustVolume replaces it with the current volume on
	 * the first scroll of a drag, and endGesture puts -1 back.
	 */
	private int startVolume = -1;

	private Animation fadeAnimation;

	public LinearLayout loadingLayout;

	private boolean isBuffering;
	private boolean bufferingShown;
	private boolean isPrepared;

	// Callback to hide the volume bar.
	private Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			volumeBrightnessView.setVisibility(View.GONE);
		}
	};

	/**
	 * Set by onError and onCompletion, cleared by startPlayback; while true, touches skip the
	 * gesture detector and a tap does not show the controller.
	 */
	private boolean playFinished;

	private long savedPosition;

	/**
	 * True from an onPause that paused playing or buffering video until the next onResume; it
	 * stops buffering end from restarting playback.
	 */
	private boolean pausedInBackground;

	/** 开关触摸 */
	private boolean gesturesEnabled = true;

	/**
	 * Set when playback starts and cleared on error or completion; onResume shows the controller
	 * only while it is true.
	 */
	private boolean isPlayRequested;

	private boolean resumeOnPrepared;

	private View fadeView;

	private ImageView videoBackground;

	private ImageView playButton;

	private Bitmap coverBitmap;
	private IjkVideoView videoView;
	private LiveVideoViewController controller;
	public static final String EXTRA_VIDEO_URL = "video_url";
	private String videoUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These are assigned before super.onCreate because initWidget reads audioManager and
		// maxVolume, and they must exist before the base setup runs.
		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Upper bound for every volume index this screen computes, and the divisor when scaling to
		// the seek bar.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		fadeAnimation = AnimationUtils.loadAnimation(this,
				R.anim.paly_alpha);
		/** 动画效果 */
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				fadeView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeView.setVisibility(View.GONE);
			}
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState,
			PersistableBundle persistentState) {
		// Only delegates; the setup lives in the single-argument onCreate.
		super.onCreate(savedInstanceState, persistentState);
	}

	@Override
	public void readIntentExtras() {
		super.readIntentExtras();
		// Read after the base class has handled its extras; null if the intent lacks it, and
		// startPlayback uses it unchanged.
		videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_livevideo_player;
	}

	@Override
	public void initWidget() {
		super.initWidget();
		videoView = (IjkVideoView) findViewById(R.id.video_view);
		controller = (LiveVideoViewController) findViewById(R.id.video_controller);
		loadingLayout = (LinearLayout) findViewById(R.id.video_pb);
		videoBackground = (ImageView) findViewById(R.id.content_video_bg);
		playButton = (ImageView) findViewById(R.id.content_video_player);
		volumeBrightnessView = findViewById(R.id.operation_volume_brightness);
		percentImage = (ImageView) findViewById(R.id.operation_percent);
		playerGestureDetector = new GestureDetector(this, new MyGestureListener());
		// The controller needs the video view for its play/pause button and icon, and this
		// activity for finish and restartPlayback.
		controller.setPlayerControl(videoView);
		controller.setActivityContent(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnInfoListener(this);
		controller.setOnClickListener(this);
		// Starts the seek bar at the current volume on the 0–100 scale, e.g. volume 7 of 15 gives
		// 46.
		controller.setVolumeProgress(
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
				maxVolume);
		playButton.setOnClickListener(this);
		// 1秒后开始网络检测；
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped if the screen was left within that second.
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
		case R.id.video_controller:
			// A click on the controller view only opens it when it is hidden and playback has not
			// finished.
			if (!controller.isShowing() && !playFinished) {
				controller.showControllerDefault();
			}
			break;
		case R.id.content_video_player:
			checkNetworkAndPlay();
			break;
		default:
			break;
		}

	}

	/**
	 * 网络检查之后播放资源
	 */
	private void checkNetworkAndPlay() {

		// With no network nothing happens. On a non-Wi-Fi connection playback starts only from the
		// dialog's continue button, and cancel leaves the screen as it is.
		if (CommonUtils.isNetworkAvailableWithToast(this)) {
			if (!CommonUtils.isWifiConnected(this)) {
				NiftyDialogBuilder
						.showTwoButtonDialog(
								this,
								"亲，您现在使用的是运营商网络，继续使用可能会产生流量费用，建议改用WIFI网络",
								"继续播放", new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										onBufferEnd();
										showLoading();
										startPlayback();
									}
								}, "取消", new View.OnClickListener() {

									@Override
									public void onClick(View v) {

									}
								});
			} else {
				onBufferEnd();
				showLoading();
				startPlayback();
			}
		}
	}

	/**
	 * Stops any current playback and starts playing the video url.
	 */
	private void startPlayback() {
		// Resetting the flags first makes gestures, taps and onResume treat the video as active
		// again.
		playFinished = false;
		isPlayRequested = true;

		// Stopping first means a retry from the play button or restartPlayback reopens the URL
		// from the start instead of reusing the current session.
		videoView.stopPlayback();
		videoView.setVideoPath(videoUrl);
		videoView.requestFocus();

		videoView.start();
	}

	/** 手势结束，延时隐藏音量 */
	private void endGesture() {
		// Resetting the sentinel makes the next drag read the volume anew. Removing before sending
		// leaves one pending hide, so the indicator goes away one second after the last lift.
		startVolume = -1;
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event always reaches super, so child views receive their clicks whether or not
		// gestures are enabled.
		if (gesturesEnabled && !playFinished) {
			playerGestureDetector.onTouchEvent(event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				endGesture();
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 调整音量
	 */
	private void adjustVolume(float slideDistance) {
		// slideDistance is a fraction of the screen height measured from the drag's start, so the
		// new index is startVolume + maxVolume × fraction, clamped. With max 15 and start 5, a
		// fraction of 0.2 gives 8, while -0.5 gives 5 - 7 = -2, which clamps to 0.
		if (startVolume == -1) {
			startVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (startVolume < 0)
				startVolume = 0;
			hideHandler.removeMessages(0);
			volumeBrightnessView.setVisibility(View.VISIBLE);
		}
		float pct = slideDistance;
		int index = (int) (maxVolume * pct) + startVolume;
		if (index > maxVolume)
			index = maxVolume;
		else if (index < 0)
			index = 0;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		ViewGroup.LayoutParams lp = percentImage.getLayoutParams();
		// The fill width is proportional to the index, e.g. a full width of 200 with index 8 of 15
		// gives 1600 / 15 = 106.
		lp.width = findViewById(R.id.operation_full).getLayoutParams().width
				* index / maxVolume;
		controller.setVolumeProgress(index, maxVolume);
		percentImage.setLayoutParams(lp);
	}

	/**
	 * 调整媒体播放进度
	 */
	private void seekBy(float slideDirection) {
		// Each call moves 2000 ms, forward or backward by the sign, and clamps to [0, duration];
		// from 1000 ms backward the result is -1000, which clamps to 0.
		long seekStep = 1000 * 2;
		if (slideDirection < 0) {
			seekStep *= (-1); // negative step when sliding backwards
		}
		currentPosition = videoView.getCurrentPosition();
		duration = videoView.getDuration();
		long newPosition = currentPosition + seekStep;
		if (newPosition > duration)
			newPosition = duration;
		else if (newPosition < 0)
			newPosition = 0;
		videoView.seekTo((int) newPosition);
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		// Ends the session so gestures and tap-to-show stop and onResume shows no controller.
		// showCover stops the video and shows the play button for a retry, and returning true
		// reports the error as handled.
		playFinished = true;
		isPlayRequested = false;
		showCover(true);
		controller.hideController();
		ToastUtils.showToastThrottled(this, "视频播放有误,请稍候重试");
		return true;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		playFinished = true;
		isPlayRequested = false;
		showCover(true);
		controller.hideController();
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		isPrepared = true;
		// Preparation may complete without a buffering-end event, so the loading view is hidden
		// here as well.
		loadingLayout.setVisibility(View.GONE); // in case it's showing
		if (gesturesEnabled) {
		}

	}

	/**
	 * Shows the play button, hides the loading view and optionally stops the
	 * video.
	 */
	private void showCover(boolean showCover) {
		// Leaves the play button as the only way back into playback; both callers pass true, so
		// the video is stopped.
		playButton.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		isPrepared = true;
		if (showCover) {
			videoView.stopPlayback();
		}
	}

	/**
	 * Called by the controller's refresh button; unlike the play button it skips the network check
	 * and the carrier-data dialog.
	 */
	public void restartPlayback() {
		videoView.stopPlayback();
		startPlayback();
	}

	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			// Playback is held while buffering. It resumes at buffering end unless onPause paused
			// it and the screen has not resumed since.
			videoView.pause();
			isBuffering = true;
			if (!bufferingShown) {
				loadingLayout.setVisibility(View.VISIBLE);
				bufferingShown = false;
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// Both branches clear isBuffering and hide the loading view; only a screen that was
			// not paused in the background resumes the video.
			if (!pausedInBackground) {
				isBuffering = false;
				videoView.start();
				onBufferEnd();
				loadingLayout.setVisibility(View.GONE);
			} else {
				isBuffering = false;
				onBufferEnd();
				loadingLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
		// Every info code is reported as handled, including those this switch ignores.
		return true;
	}

	private void onBufferEnd() {

	}

	@Override
	protected void onPause() {

		// The cover is shown before pausing. pausedInBackground is set if the video was playing
		// or held for buffering, so buffering end does not start it in the background.
		showBackground();
		super.onPause();

		// Video that is neither playing nor buffering is left alone, so pausedInBackground stays
		// false and nothing changes on resume.
		if (videoView.isPlaying() || isBuffering) {
			videoView.pause();
			pausedInBackground = true;
		}
	}

	@Override
	protected void onResume() {
		hideBackground();
		super.onResume();
		// Clearing the flag does not restart the video; the controller is shown so the user can
		// resume it with the play button.
		pausedInBackground = false;
		if (isPlayRequested) {
			controller.showControllerDefault();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The background image covers the video before the base class handles the key, which
			// is when the screen may finish.
			showBackground();
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 显示背景 */
	public void showBackground() {
		videoBackground.setVisibility(View.VISIBLE);
	}

	/** 隐藏背景 */
	public void hideBackground() {
		videoBackground.setVisibility(View.GONE);
	}

	/**
	 * 触摸手势监听
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * 手指在触屏上滑的时候触发
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			float mOldX = 0, mOldY = 0;
			if (e1 != null)
				mOldX = e1.getX();
			if (e1 != null)
				mOldY = e1.getY();
			// The drag counts as vertical when vertical travel exceeds horizontal travel by more
			// than 100 px. The fraction is (down y - current y) / screen height, positive upward;
			// e.g. a height of 1920, down at 1200 and current 816 gives 384 / 1920 = 0.2.
			int y = (int) e2.getRawY();
			int x = (int) e2.getRawX();
			Display disp = getWindowManager().getDefaultDisplay();
			int windowWidth = disp.getWidth();
			int windowHeight = disp.getHeight();
			// 纵向滑动时调整音量
			if (Math.abs(y - onDownY) > Math.abs(x - onDownX) + 100) {
				adjustVolume((mOldY - y) / windowHeight);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		private float onDownX;
		private float onDownY;

		// 手指按下屏幕
		@Override
		public boolean onDown(MotionEvent e) {
			// Start point of the drag, which onScroll compares with later events to decide whether
			// the drag is vertical.
			onDownX = e.getX();
			onDownY = e.getY();
			return super.onDown(e);
		}

		// 当手指快速在触屏上滑动时触发
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float mOldX = e1.getX(), mOldY = e1.getY();
			int y = (int) e2.getRawY();
			int x = (int) e2.getRawX();
			Display disp = getWindowManager().getDefaultDisplay();
			int windowWidth = disp.getWidth();
			int windowHeight = disp.getHeight();
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}

}
