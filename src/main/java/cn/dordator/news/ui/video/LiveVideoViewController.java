/*
 * Overlay view for the video screen. It inflates a layout with a controller bar, back, play/pause,
 * shrink and refresh buttons and a seek bar that sets the music-stream volume rather than the
 * playback position. The host must call setPlayerControl before anything changes visibility or is
 * clicked, since the icon refresh queries the IjkVideoView, and setActivityContent before clicks
 * that call finish or restartPlayback. showController makes the bar visible, starts a
 * once-per-second icon refresh through controllerHandler and schedules an auto-hide;
 * hideController stops the refresh. The setVisibility override keeps the showing flag in step with
 * the bar.
 */
package cn.dordator.news.ui.video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.CommonUtils;

import com.ahnews.videolibrary.widget.media.IjkVideoView;

public class LiveVideoViewController extends RelativeLayout implements
		View.OnClickListener {
	private IjkVideoView videoView;
	private LayoutInflater inflater;
	private View contentView;
	private RelativeLayout controllerBar;

	/**
	 * showing mirrors the bar's visibility; isSeeking is true during a seek-bar drag and pauses
	 * the icon refresh.
	 */
	private boolean showing, isSeeking;

	/**
	 * Milliseconds before the controller hides itself when shown with the default timeout.
	 */
	private static final int AUTO_HIDE_DELAY = 5000;

	private static final int MSG_HIDE = 1;

	private static final int MSG_REFRESH = 2;

	private SeekBar fullSeekBar;

	private TextView titleView;

	private ImageView playButton, tempImage;

	private ImageView shrinkButton;

	private ImageView refreshButton;

	private ImageView backButton;

	/**
	 * 头部UI xml
	 */
	private LinearLayout topBar;
	/**
	 * 底部--全屏UI xml
	 */
	private RelativeLayout bottomBar;

	private AudioManager audioManager;
	private LiveVideoPalyerActivity activity;
	private int volumeSnapshot;
	private int maxVolume;
	int currentVolume;
	int totalVolume;
	/**
	 * Flipped by toggleLock and reset to false whenever the controller hides.
	 */
	private boolean controlsLocked;

	public Activity getActivityContent() {
		return activity;
	}

	public void setActivityContent(LiveVideoPalyerActivity activity) {
		this.activity = activity;
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShow(boolean show) {
		this.showing = show;
	}

	public void setPlayerControl(IjkVideoView videoView) {
		this.videoView = videoView;
	}

	public LiveVideoViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor inflates, so the children exist whether the view comes from XML or
		// from code.
		inflateView();
	}

	public LiveVideoViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();

	}

	public LiveVideoViewController(Context context) {
		super(context);
		inflateView();
	}

	public void setVolumes(int currentVolume, int totalVolume) {
		this.totalVolume = totalVolume;
		this.currentVolume = currentVolume;

	}

	private void inflateView() {
		inflater = LayoutInflater.from(getContext());
		// With a null root, the layout's own root layout attributes are not applied, so addView
		// gives the content default layout params.
		contentView = inflater.inflate(R.layout.live_videoview_controller, null);
		addView(contentView);
		// Runs after addView so that findViewById can reach the inflated children.
		findViews();
	}

	public void setTitle(String title2) {
		titleView.setText(title2);
	}

	public ImageView getContentVideoTempImage() {
		return tempImage;
	}

	/**
	 * 初始化View,控制xml
	 *
	 */
	private void findViews() {
		audioManager = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		tempImage = (ImageView) findViewById(R.id.content_video_temp_image); // 视频封面
		controllerBar = (RelativeLayout) findViewById(R.id.video_controller_bar);
		bottomBar = (RelativeLayout) findViewById(R.id.video_controller_bottom_bar);
		topBar = (LinearLayout) findViewById(R.id.video_controller_top_bar);
		backButton = (ImageView) findViewById(R.id.video_controller_back);
		playButton = (ImageView) findViewById(R.id.video_controller_full_play);
		shrinkButton = (ImageView) findViewById(R.id.video_controller_full_changesmall);
		refreshButton = (ImageView) findViewById(R.id.video_controller_full_refresh);
		titleView = (TextView) findViewById(R.id.video_controller_title);
		fullSeekBar = (SeekBar) findViewById(R.id.video_controller_seek_full);
		// The bar works in percent of the maximum volume, from 0 to 100.
		fullSeekBar.setMax(100);

		setListeners();
	}

	@Override
	public void setEnabled(boolean enable) {
		// Each child is checked for null because the fields stay unset until findViews has run.
		if (backButton != null) {
			backButton.setEnabled(enable);
		}
		if (playButton != null) {
			playButton.setEnabled(enable);
		}

		if (fullSeekBar != null) {
			fullSeekBar.setEnabled(enable);
		}

		if (refreshButton != null) {
			refreshButton.setEnabled(enable);
		}

		if (shrinkButton != null) {
			shrinkButton.setEnabled(enable);
		}
		super.setEnabled(enable);
	}

	private void setListeners() {
		fullSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
		backButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		controllerBar.setOnClickListener(this);
		shrinkButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	// 滑动进度条
	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Restores the normal five-second auto-hide and restarts the icon refresh one second
			// after the drag ends.
			showController(AUTO_HIDE_DELAY);
			controllerHandler.removeMessages(MSG_REFRESH);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			isSeeking = false;
			controllerHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
			// One hour in milliseconds, which keeps the controller up for the whole drag.
			showController(3600000);
			controllerHandler.removeMessages(MSG_REFRESH);

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Programmatic updates such as setVolumeProgress are skipped, so only a user's drag
			// writes the volume back to the audio stream.
			if (!fromUser) {
				return;
			}
			// Converts percent to a volume index, truncating: progress 46 with max 15 gives 0.46 ×
			// 15 = 6.9, so 6.
			double percent = progress / 100.0;
			int seekValue = (int) (percent * maxVolume);
			if (seekValue > maxVolume) {
				seekValue = maxVolume;
			} else if (seekValue < 0) {
				seekValue = 0;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekValue,
					0);

		}
	};

	private Handler controllerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE:
				hideController();
				break;
			case MSG_REFRESH:
				// The refresh reposts itself every second only while the bar is showing and no
				// seek is in progress; once either condition fails, the chain stops.
				if (!isSeeking && showing) {
					Message message = obtainMessage(MSG_REFRESH);
					sendMessageDelayed(message, 1000);
					updatePlayIcon();
				}
				break;
			}
		}
	};

	/**
	 * 设置音量进度条
	 *
	 * @param progress
	 * @param max
	 */
	public void setVolumeProgress(float progress, float max) {
		// Maps a volume to the 0–100 bar, e.g. 7 of 15 gives (int) 46.67 = 46.
		fullSeekBar.setProgress((int) (100 * progress / max));
	}

	/**
	 * 隐藏全屏控制界面
	 */
	public void hideController() {
		// Does nothing when already hidden; otherwise it stops the refresh chain and unlocks the
		// controls.
		if (showing) {
			controllerHandler.removeMessages(MSG_REFRESH);
			setVisibility(View.GONE);
			controlsLocked = false;
		}
	}

	/**
	 * 显示控制面板
	 */
	public void showControllerDefault() {
		showController(AUTO_HIDE_DELAY);
	}

	/**
	 * A timeout of 0 leaves the controller up with no auto-hide; any other value replaces a
	 * pending hide with a new one.
	 */
	public void showController(int timeout) {
		if (!showing)
			setVisibility(View.VISIBLE);
		updatePlayIcon();
		controllerHandler.sendEmptyMessage(MSG_REFRESH);
		if (timeout != 0) {
			controllerHandler.removeMessages(MSG_HIDE);
			controllerHandler.sendMessageDelayed(
					controllerHandler.obtainMessage(MSG_HIDE), timeout);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Only the inner bar changes visibility, and this view itself stays attached; INVISIBLE
		// and GONE both count as not showing.
		controllerBar.setVisibility(visibility);
		switch (visibility) {
		case View.VISIBLE:
			showing = true;
			break;
		default:
			showing = false;
			break;
		}
		updatePlayIcon();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the bar itself dismisses the controller.
		case R.id.video_controller_bar:
			hideController();
			break;
		// 全屏幕界面返回
		case R.id.video_controller_back:
			if (activity != null) {
				activity.finish();
			}
			break;
		// 全屏幕播放暂停
		case R.id.video_controller_full_play:
			// Pauses when playing; otherwise it hides the cover image and starts only after the
			// network check, using the carrier-data dialog off Wi-Fi. The icon is updated straight
			// away, before any dialog answer.
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				if (tempImage != null)
					tempImage.setVisibility(View.GONE);
				if (CommonUtils.isNetworkAvailableWithToast(activity)) {
					if (!CommonUtils.isWifiConnected(activity)) {
						NiftyDialogBuilder
								.showTwoButtonDialog(
										activity,
										"亲，您现在使用的是运营商网络，继续使用可能会产生流量费用，建议改用WIFI网络",
										"继续播放", new OnClickListener() {

											@Override
											public void onClick(View v) {
												videoView.start();
											}
										}, "取消", new OnClickListener() {

											@Override
											public void onClick(View v) {

											}
										});
					} else {
						videoView.start();
					}
				}
			}
			updatePlayIcon();
			break;
		// 切换到非全屏
		case R.id.video_controller_full_changesmall:
			if (activity != null) {
				activity.finish();
			}
			break;
		// 重新播放
		case R.id.video_controller_full_refresh:
			// Restart goes through the activity, which stops playback and starts the URL again.
			if (activity != null) {
				activity.restartPlayback();
			}
			break;
		case R.id.video_controller_player:
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				if (tempImage != null)
					tempImage.setVisibility(View.GONE);
				if (CommonUtils.isNetworkAvailableWithToast(activity)) {
					if (!CommonUtils.isWifiConnected(activity)) {
						NiftyDialogBuilder
								.showTwoButtonDialog(
										activity,
										"亲，您现在使用的是运营商网络，继续使用可能会产生流量费用，建议改用WIFI网络",
										"继续播放", new OnClickListener() {

											@Override
											public void onClick(View v) {
											}
										}, "取消", new OnClickListener() {

											@Override
											public void onClick(View v) {

											}
										});
					} else {
						videoView.start();
					}
				}
			}
			updatePlayIcon();
			break;
		}
	}

	/**
	 * 设置锁屏功能--触摸锁屏
	 */
	private void toggleLock() {
		volumeSnapshot = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (controlsLocked) {
			controlsLocked = false;
		} else {
			controlsLocked = true;
		}
	}

	private void updatePlayIcon() {
		// Reflects isPlaying at the moment of the call, so videoView must already be set even when
		// only visibility changes.
		if (playButton != null) {
			if (videoView.isPlaying()) {
				playButton.setImageResource(R.mipmap.icon_pause_big);
			} else {
				playButton.setImageResource(R.mipmap.icon_play_big);
			}
		}

	}
}
