/*
 * Plays a single video full screen and lets the user seek, change volume and change screen
 * brightness by dragging. The URL and type come from intent extras. A "qqvideo" type first posts
 * the value as a vid to fetch a temporary link; any other type plays the value directly. A gesture
 * detector's listener picks one mode on the first scroll of each drag and applies it on every
 * scroll. Lifting the finger clears the volume and brightness baselines and hides the overlays
 * after half a second.
 */
package cn.dordator.news.ui.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.ui.base.LsBaseActivity;
import cn.dordator.news.widget.LsMediaController;
import cn.dordator.news.widget.LsVideoView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;

@SuppressWarnings("deprecation")
public class AndroidNormalVideoPalyerActivity extends LsBaseActivity {

	/**
	 * Intent extra keys read by initData: the video path or vid, and the type that selects how it
	 * is played.
	 */
	public static final String EXTRA_VIDEO_URL = "video_url";
	public static final String EXTRA_VIDEO_TYPE = "video_type";
	@BindView(id = R.id.videowiew)
	private LsVideoView mVideoView;
	@BindView(id = R.id.placeholder)
	private RelativeLayout mPlaceHolder;
	@BindView(id = R.id.loadingText)
	private TextView mLoadingText;
	@BindView(id = R.id.operation_bg)
	private ImageView mOperationBg;
	@BindView(id = R.id.operation_percent)
	private ImageView mOperationPercent;
	@BindView(id = R.id.operation_volume_brightness)
	private View mVolumeBrightnessLayout;
	// Gesture
	private AudioManager audioManager;
	// gesture detector
	@BindView(id = R.id.gesture_iv_progress)
	private ImageView gesture_iv_progress;
	@BindView(id = R.id.gesture_progress_layout)
	private RelativeLayout gesture_progress_layout;
	@BindView(id = R.id.geture_tv_progress_time)
	private TextView geture_tv_progress_time;
	private GestureDetector gestureDetector;
	private LsMediaController mediaController;
	private static final int GESTURE_PROGRESS = 1;
	private static final int GESTURE_VOLUME = 2;
	private static final int GESTURE_BRIGHTNESS = 3;
	// gesture detector
	private static final float SCROLL_THRESHOLD_DP = 2;
	@BindView(id = R.id.operation_full)
	private ImageView mOperationFull;
	@BindView(click = true, id = R.id.play_pause_btn)
	private ImageView mPlayPauseBtn;
	/**
	 * Milliseconds captured in onPause and sought to in onResume; starting at 0, the first resume
	 * seeks to the beginning.
	 */
	private int savedPosition = 0;
	/**
	 * -1 marks that no baseline has been read in the current drag; the adjust methods read the
	 * current value only then, and resetGestureState restores -1.
	 */
	private int startVolume = -1;
	private float startBrightness = -1;
	private int maxVolume;
	/**
	 * 0 means no mode. It is not cleared when a drag ends, so a vertical drag starting in the
	 * middle three fifths of the width keeps the previous drag's mode.
	 */
	private int gestureMode = 0;
	/**
	 * True from onDown until the end of the first onScroll, so the mode is decided from that first
	 * scroll's distances only.
	 */
	private boolean gestureStarted = false;
	/**
	 * Non-null after the first prepare, which stops the info listener from being attached again.
	 */
	private MediaPlayer mediaPlayer = null;
	private long progressTime;
	private long duration;
	/**
	 * For a qqvideo type this holds the vid until the fetched link replaces it.
	 */
	private String videoUrl = "";
	private String videoType;
	/**
	 * Any message hides both gesture overlays; only what 0 is sent, by resetGestureState.
	 */
	private Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mVolumeBrightnessLayout.setVisibility(View.GONE);
			gesture_progress_layout.setVisibility(View.GONE);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_android_video_player;
	}

	/**
	 * requestWindowFeature must run before any content view is set, so both window changes come
	 * ahead of super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去除状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initData() {
		// Either extra may be null; a null type goes to direct playback, because
		// equalsIgnoreCase(null) returns false.
		videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
		videoType = getIntent().getStringExtra(EXTRA_VIDEO_TYPE);
		super.initData();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// ----------------------gesture
		// detector----------------------
		gestureDetector = new GestureDetector(this, new MyGestureListener());

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// ----------------------gesture
		// detector----------------------

		mediaController = new LsMediaController(AndroidNormalVideoPalyerActivity.this, "");
		mVideoView.setMediaController(mediaController);
		// The play button is shown only while paused.
		mVideoView.setOnPlayPauseListener(new LsVideoView.OnPlayPauseListener() {
			@Override
			public void onPlay() {
				mPlayPauseBtn.setVisibility(View.GONE);
			}

			@Override
			public void onPause() {
				mPlayPauseBtn.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPlayCompleted() {
				// Returns to the start once playback completes.
				mVideoView.seekTo(0);
			}
		});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The info listener is attached only on the first prepare. The placeholder is
				// hidden on every prepare.
				if (mediaPlayer == null) {
					mediaPlayer = mp;
					mediaPlayer
							.setOnInfoListener(new MediaPlayer.OnInfoListener() {
								// 监听缓冲情况
								@Override
								public boolean onInfo(MediaPlayer mp, int what,
										int extra) {
									// The loading text shows while buffering and hides when
									// buffering ends or rendering starts; returning false leaves
									// the event unhandled.
									switch (what) {
									case MediaPlayer.MEDIA_INFO_BUFFERING_START:
										mLoadingText.setVisibility(View.VISIBLE);
										break;
									case MediaPlayer.MEDIA_INFO_BUFFERING_END:
										mLoadingText.setVisibility(View.GONE);
										break;
									case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:// 视频开始播放
										mLoadingText.setVisibility(View.GONE);
										break;
									}
									return false;
								}
							});
				}
				mPlaceHolder.setVisibility(View.GONE);
			}
		});
		//判断视频播放类型是否为qq视频，若为qq视频需要抓取临时连接
		if ("qqvideo".equalsIgnoreCase(videoType)) {
			requestQqVideoUrl();
		} else {
			playLocalVideo();
		}

	}

	/**
	 * 播放视频地址对应的视频
	 */
	private void playLocalVideo() {
		mVideoView.setVideoPath(videoUrl);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	/**
	 * Posts the vid to common/qvtemplink. A response with code 0 replaces videoUrl with
	 * data.video_url; with another code or a JSONException, videoUrl is played unchanged. On
	 * failure nothing is played.
	 */
	private void requestQqVideoUrl() {

		KJHttp http = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
		Map<String, Object> params = new HashMap<>();
		params.put("vid", videoUrl);
		DataManage.request(
				URLs.buildApiUrl("common/qvtemplink", new String[0]),
				HttpParamsFactory.HttpParamType.SIMPLE, http, params, 0,
				new HttpCallBack() {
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
						//播放本地视频（或在线视频）
						playLocalVideo();
						super.onSuccess(t);
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
					}
				});
	}

	@Override
	public void widgetClick(View v) {
		if (v.getId() == mPlayPauseBtn.getId()) {
			togglePlayPause();
		}

		super.widgetClick(v);
	}

	/**
	 * Only starts playback and shows the controller; a click while playing does nothing here.
	 */
	private void togglePlayPause() {
		if (!mVideoView.isPlaying()) {
			mVideoView.start();
			mediaController.show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// onDown and onScroll return false, so a drag is normally reported as unhandled and its
		// ACTION_UP reaches resetGestureState.
		boolean result = gestureDetector.onTouchEvent(event);
		if (result) {
			return true;
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_UP:
				resetGestureState();
				break;
			}
			return super.onTouchEvent(event);
		}
	}

	private void resetGestureState() {
		startVolume = -1;
		startBrightness = -1f;
		// Removing any pending hide first restarts the delay, so overlays hide 500 ms after the
		// last lift.
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * diff is the fraction of screen height dragged, positive upward. With maxVolume 15, baseline
	 * 5 and diff 0.3, the step is (int) 4.5 = 4, giving 9, clamped to 0..15.
	 */
	private void adjustVolume(float diff) {

		if (startVolume == -1) {
			startVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (startVolume < 0)
				startVolume = 0;
			mOperationBg.setImageResource(R.mipmap.video_volumn_bg);
			mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
		}

		int slidePercent = (int) (maxVolume * diff);

		int resultVolume = startVolume + slidePercent;

		if (resultVolume > maxVolume) {
			resultVolume = maxVolume;
		} else if (resultVolume < 0) {
			resultVolume = 0;
		}

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, resultVolume, 0);

		ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
		// A 150 px full bar at volume 9 of 15 gives a 90 px bar.
		lp.width = findViewById(R.id.operation_full).getLayoutParams().width
				* resultVolume / maxVolume;
		mOperationPercent.setLayoutParams(lp);
	}


	/**
	 * Splits milliseconds into zero-padded parts and drops the hour when it is 0: 3725000 gives
	 * 01:02:05 and 65000 gives 01:05.
	 */
	private String formatTime(long length) {
		long hour = length / (60 * 60 * 1000);
		long minute = (length - hour * 60 * 60 * 1000) / (60 * 1000);
		long second = (length - hour * 60 * 60 * 1000 - minute * 60 * 1000)/1000;
		String durationText;
		String hourStr = hour < 10 ? "0" + hour : "" + hour;
		String minuteStr = minute < 10 ? "0" + minute : "" + minute;
		String secondStr = second < 10 ? "0" + second : "" + second;
		if (hour > 0) {
			durationText = hourStr + ":" + minuteStr + ":" + secondStr;
		} else {
			durationText = minuteStr + ":" + secondStr;
		}
		return durationText;

	}

	/**
	 * A baseline of zero or below, such as the -1 that follows the system setting, becomes 0.50.
	 * The result is clamped to 0.01..1, so 0.5 plus 0.3 gives 0.8 and a bar at 80% of full width.
	 */
	private void adjustBrightness(float diff) {
		if (startBrightness < 0) {
			startBrightness = getWindow().getAttributes().screenBrightness;
			if (startBrightness <= 0.00f)
				startBrightness = 0.50f;
			if (startBrightness < 0.01f)
				startBrightness = 0.01f;
			mOperationBg.setImageResource(R.mipmap.video_brightness_bg);
			mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
		}
		WindowManager.LayoutParams lpa = getWindow().getAttributes();
		lpa.screenBrightness = startBrightness + diff;
		if (lpa.screenBrightness > 1.0f)
			lpa.screenBrightness = 1.0f;
		else if (lpa.screenBrightness < 0.01f)
			lpa.screenBrightness = 0.01f;
		getWindow().setAttributes(lpa);

		ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
		float brightness = findViewById(R.id.operation_full).getLayoutParams().width
				* lpa.screenBrightness;
		lp.width = (int) brightness;
		mOperationPercent.setLayoutParams(lp);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			gestureStarted = true;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// e1 is the drag's down event and y the finger's current screen Y, so mOldY - y grows
			// as the finger moves up.
			float mOldX = e1.getX(), mOldY = e1.getY();
			int y = (int) e2.getRawY();
			Display disp = getWindowManager().getDefaultDisplay();
			int windowWidth = disp.getWidth();
			int windowHeight = disp.getHeight();

			if (gestureStarted) {
				// On a 1000 px wide screen, a vertical drag starting above x 800 sets volume and
				// one below x 200 sets brightness.
				if (Math.abs(distanceX) >= Math.abs(distanceY)) {
					gestureMode = GESTURE_PROGRESS;
				} else {
					if (mOldX > windowWidth * 4.0 / 5)
						gestureMode = GESTURE_VOLUME;
					else if (mOldX < windowWidth / 5.0)
						gestureMode = GESTURE_BRIGHTNESS;
				}
			}

			if (gestureMode == GESTURE_PROGRESS) {
				// 滑动播放进度
				gesture_progress_layout.setVisibility(View.VISIBLE);

				// Each scroll event moves 3 s from the current position, so speed depends on event
				// rate, not distance. distanceX is positive when the finger moves left; moves
				// under the threshold still seek, to the current position.
				progressTime = mVideoView.getCurrentPosition();
				duration = mVideoView.getDuration();

				if (distanceX >= DensityUtils.dip2px(AndroidNormalVideoPalyerActivity.this,
						SCROLL_THRESHOLD_DP)) {// 往左边滑动，快退
					gesture_iv_progress.setImageResource(R.mipmap.player_backward);
					// Rewinds 3 s. Any position at or below 3000 ms snaps to 0.
					if (progressTime > 3000)
						progressTime = progressTime - 3000;
					else
						progressTime = 0;
				} else if (distanceX <= -DensityUtils.dip2px(
						AndroidNormalVideoPalyerActivity.this, SCROLL_THRESHOLD_DP)) {// 往右边滑动，快进

					gesture_iv_progress.setImageResource(R.mipmap.player_forward);
					// Skips forward 3 s while more than 16 s remain, otherwise jumps to 10 s
					// before the end without ever moving back. With a 60000 ms duration, 40000
					// becomes 43000 and 50000
					// becomes 50000.
					if (progressTime < duration - (long) (16 * 1000))
						progressTime = progressTime + 3000;
					else
						progressTime = Math.max(progressTime, duration - (long) (10 * 1000));
				}
				geture_tv_progress_time.setText(formatTime(progressTime) + "/"
						+ formatTime(duration));
				mVideoView.seekTo((int) progressTime);
			} else if (gestureMode == GESTURE_VOLUME) {
				// 音量
				gesture_progress_layout.setVisibility(View.INVISIBLE);
				// Dragging from 800 to 500 on a 1000 px tall screen passes 0.3.
				adjustVolume(((mOldY - y) / windowHeight));
			} else if (gestureMode == GESTURE_BRIGHTNESS) {
				// 亮度
				gesture_progress_layout.setVisibility(View.INVISIBLE);
				adjustBrightness(((mOldY - y) / windowHeight));
			}
			// Cleared after the first scroll, so later scrolls in this drag keep its mode.
			gestureStarted = false;
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	protected void onResume() {
		mVideoView.requestFocus();
		mVideoView.seekTo(savedPosition);
		mVideoView.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The placeholder covers the video while paused. onPrepared hides it again on the next
		// prepare.
		mPlaceHolder.setVisibility(View.VISIBLE);
		// Read before pausing so onResume can seek back to it.
		savedPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
		super.onPause();
	}

	@Override
	public void finish() {
		// Stops playback and detaches the controller before the activity finishes.
		mVideoView.stopPlayback();
		mVideoView.setMediaController(null);
		super.finish();
	}

}
