/*
 * Overlay of playback controls drawn over an IjkVideoView, with a small-window layout and a
 * full-screen layout chosen by controllerType. The constructors inflate the layout, look up the
 * child views, attach listeners and apply the layout. The host must then call setPlayerControl
 * before show, setV, a play-button click or a seek, because those paths reach player.isPlaying()
 * or seekTo. A Handler drives two timed messages: MSG_PROGRESS refreshes the seek bar and time
 * labels about once per second while the controls are shown and no drag is under way, and MSG_HIDE
 * hides the controls after a delay. Seek bars use a 0–1000 scale mapped onto the duration cached
 * by the last progress update, and the vertical bar maps 0–100 onto the music stream volume.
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

import org.kymjs.kjframe.utils.StringUtils;

/**
 * 视频播放控制器
 */
public class VideoViewController extends RelativeLayout implements
		View.OnClickListener {
	/**
	 * The Message.what values that messageHandler handles: MSG_HIDE hides the controls, and
	 * MSG_PROGRESS refreshes progress and reschedules itself.
	 */
	private static final int MSG_HIDE = 0x1;
	private static final int MSG_PROGRESS = 0x2;
	/**
	 * Also the default timeout used by showDefault, in milliseconds, as passed to
	 * sendMessageDelayed.
	 */
	private static final int HIDE_DELAY_MS = 5000;// 拖动进度条后，隐藏时间 5s
	/**
	 * Selects the layout that updateLayout shows, and the seek bar, time label and play button
	 * that progress and icon updates write to. It starts as SmallController, and changing it
	 * through setmControllerType takes effect on screen only when updateLayout runs.
	 */
	private ControllerType controllerType;//控制器当前显示的視圖
	private IjkVideoView player;
	private View rootView;//父视图
	private LayoutInflater inflater;
	private ImageView tempImage;//临时占位图
	private Activity activity;
	private ImageView fullScreenButton;//全屏按钮
	private ImageView backButton;//返回键
	private ImageView fullPlayButton;//全屏播放按钮
	private ImageView smallPlayButton;//小窗口播放按钮
	private TextView totalTimeView;//小窗口视频总时长
	private TextView curTimeView;//小窗口当前播放时长
	private TextView timeView;//全屏窗口当前播放时长
	private ImageView volumeButton;//音量按钮
	private TextView titleView;//视频标题
	private LinearLayout topBar;//全屏顶部栏
	private RelativeLayout bottomBar;//小窗口底部栏
	private SeekBar fullSeekBar;//全屏进度条
	private SeekBar smallSeekBar;//小窗口进度条
	private RelativeLayout smallLayout;//小窗口布局
	private RelativeLayout fullLayout;//全屏布局
	private RelativeLayout controllerBar;//底部控制器
	private View volumeBox;//音量控制框
	private VerticalBar volumeSeekBar;//音量控制竖直条
	private int lastVolume;//上一次的音量
	private int lastProgress;//上一次的进度值
	/**
	 * Cached by updateProgress. The seek listener converts 0–1000 progress with it, so while it is
	 * still 0 every drag maps to position 0.
	 */
	private long duration;//视频播放时长,ms
	private AudioManager audioManager;
	/**
	 * maxVolume is read once in findViews, and curVolume is re-read each time toggleVolumeBox
	 * runs.
	 */
	private int maxVolume, curVolume;
	/**
	 * True during a drag of either seek bar or the volume bar. While it is set, MSG_PROGRESS does
	 * not reschedule, so the bar is not moved under the finger.
	 */
	private boolean tracking;//标示是否正在拖动进度条
	/**
	 * Written by setV and setShow. show and hide use it to skip redundant visibility changes, and
	 * the progress loop stops once it is false.
	 */
	private boolean controllerShown;//是否显示控制器
	/**
	 * 划慢拖动进度的时候是否显示图像，图像显示不流畅会有类似跳帧的感觉 默认值为false
	 */
	private boolean seekPreview = false;//是否在拖动时及时显示画面
	/**
	 * When true, setV keeps bottomBar gone whatever visibility is requested.
	 */
	private boolean liveStatus = false;
	boolean landscape;//当前屏幕状态，true 横屏， false 竖屏
	int videoWidth;
	int videoHeight;

	public Activity getActivity_Content() {
		return activity;
	}

	public void setActivity_Content(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 是否支持直播
	 * 
	 * @param b
	 */
	public void setLiveStatus(boolean b) {
		this.liveStatus = b;
	}

	/**
	 * 控制器当前显示方式，全屏还是小窗口
	 */
	public static enum ControllerType {
		SmallController, FullScrennController
	}

	public ControllerType getmControllerType() {
		return controllerType;
	}

	public void setmControllerType(ControllerType mControllerType) {
		this.controllerType = mControllerType;
	}

	public boolean isShowing() {
		return controllerShown;
	}

	public void setShow(boolean b) {
		this.controllerShown = b;
	}

	public void setPlayerControl(IjkVideoView player) {
		this.player = player;
	}

	public void setOrentation(boolean landscape) {
		this.landscape = landscape;
	}

	public void setVideoSize(int width, int height) {
		this.videoHeight = height;
		this.videoWidth = width;
	}

	public VideoViewController(Context context) {
		super(context);
		initView();
	}

	public VideoViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public VideoViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The layout is inflated without a parent and then added, so the findViewById calls in
	 * findViews search the inflated children. findViews has to come after addView, or those
	 * lookups return null.
	 */
	private void initView() {
		controllerType = ControllerType.SmallController;
		inflater = LayoutInflater.from(getContext());
		rootView = inflater.inflate(R.layout.videoview_controller, null);
		addView(rootView);
		findViews();
	}
	/**
	 * 设置视频标题
	 * */
	public void setTitle(String title) {
		titleView.setText(title);
	}

	public ImageView getContent_video_temp_image() {
		return tempImage;
	}

	/**
	 * Both seek bars share seekListener and a 0–1000 range. Listeners are bound and the initial
	 * layout applied only after every view has been looked up.
	 */
	private void findViews() {
		audioManager = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 最大音量
		tempImage = (ImageView) findViewById(R.id.content_video_temp_image);
		controllerBar = (RelativeLayout) findViewById(R.id.video_controller_bar);// 控制条
		bottomBar = (RelativeLayout) findViewById(R.id.video_controller_bottom_bar);// 小屏框下方的控制条
		fullLayout = (RelativeLayout) findViewById(R.id.video_controller_full);// 全屏布局
		volumeBox = findViewById(R.id.video_controller_volume_box);// 音量框
		topBar = (LinearLayout) findViewById(R.id.video_controller_top_bar);// 全屏框顶部
		backButton = (ImageView) findViewById(R.id.video_controller_back);// 返回按钮
		fullPlayButton = (ImageView) findViewById(R.id.video_controller_full_play);
		volumeButton = (ImageView) findViewById(R.id.video_controller_volume);// 音量按钮
		titleView = (TextView) findViewById(R.id.video_controller_title);// 视频标题
		timeView = (TextView) findViewById(R.id.video_controller_totalAndCurTime);// 全屏框时间
		fullSeekBar = (SeekBar) findViewById(R.id.video_controller_seek_full);// 全屏框进度条
		volumeSeekBar = (VerticalBar) findViewById(R.id.video_controller_volume_seek);// 音量竖状进度条
		smallLayout = (RelativeLayout) findViewById(R.id.video_controller_small);// 小窗口布局
		smallPlayButton = (ImageView) findViewById(R.id.video_controller_player);
		curTimeView = (TextView) findViewById(R.id.video_controller_curTime);// 小屏时间显示
		totalTimeView = (TextView) findViewById(R.id.video_controller_totalTime);// 小屏时间显示
		fullScreenButton = (ImageView) findViewById(R.id.video_controller_full_screen);// 全屏按钮
		smallSeekBar = (SeekBar) findViewById(R.id.video_controller_seek);// 小窗口进度条
		if (smallSeekBar != null) {
			if (smallSeekBar instanceof SeekBar) {
				smallSeekBar.setOnSeekBarChangeListener(seekListener);
				fullSeekBar.setOnSeekBarChangeListener(seekListener);
			}
			smallSeekBar.setMax(1000);// 使用1000进度表示100%,便于进行精确的拖动,建议不要使用totalTime,因为这是一个毫秒值,数值可能很大
			fullSeekBar.setMax(1000);
		}
		bindListeners();
		updateLayout();
	}
	/**
	 * 重置时间显示
	 * */
	public void resetTimeDisplay() {
		timeView.setText("00:00/00:00");
		curTimeView.setText("00:00");
		totalTimeView.setText("00:00");
		smallSeekBar.setProgress(0);
		fullSeekBar.setProgress(0);
	}

	/**
	 * 根据控制器类型调整显示结果
	 * */
	public void updateLayout() {
		switch (controllerType) {
		case SmallController:
			fullLayout.setVisibility(View.GONE);
			smallLayout.setVisibility(View.VISIBLE);
			break;
		case FullScrennController:
			fullLayout.setVisibility(View.VISIBLE);
			smallLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (smallPlayButton != null) {
			smallPlayButton.setEnabled(enabled);
		}
		if (smallSeekBar != null) {
			smallSeekBar.setEnabled(enabled);
		}
		if (backButton != null) {
			backButton.setEnabled(enabled);
		}
		if (fullPlayButton != null) {
			fullPlayButton.setEnabled(enabled);
		}
		if (volumeButton != null) {
			volumeButton.setEnabled(enabled);
		}
		if (fullSeekBar != null) {
			fullSeekBar.setEnabled(enabled);
		}
		if (volumeSeekBar != null) {
			volumeSeekBar.setEnabled(enabled);
		}
		if (fullScreenButton != null) {
			fullScreenButton.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * 注册事件监听
	 * */
	private void bindListeners() {
		volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
		backButton.setOnClickListener(this);
		fullPlayButton.setOnClickListener(this);
		volumeButton.setOnClickListener(this);
		fullScreenButton.setOnClickListener(this);
		controllerBar.setOnClickListener(this);
		smallPlayButton.setOnClickListener(this);
	}

	/**
	 * 
	 * @return 更新进度当前播放时长
	 */
	private long updateProgress() {
		long position = 0L;
		if (this.player != null) {// 如果播放器存在
			position = this.player.getCurrentPosition();// 当前播放进度
			long duration = this.player.getDuration();// 视频所有时长
			if (smallSeekBar != null) {// 小窗口进度条是否存在
				if (duration > 0) {
					long pos = 1000L * position / duration;
					switch (controllerType) {
					case SmallController:
						smallSeekBar.setProgress((int) pos);
						break;
					case FullScrennController:
						fullSeekBar.setProgress((int) pos);
						break;
					default:
						break;
					}
				}
			}
			this.duration = duration;
			switch (controllerType) {
			case SmallController:
				if (totalTimeView != null) {
					totalTimeView.setText(StringUtils.formatDuration(duration));
				}
				if (curTimeView != null) {
					curTimeView.setText(StringUtils.formatDuration(position));
				}
				break;
			case FullScrennController:
				if (totalTimeView != null) {
					timeView.setText(StringUtils.formatDuration(position) + "/"
							+ StringUtils.formatDuration(duration));
				}
				break;
			default:
				break;
			}

		}
		return position;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view, so hide
	 * and the progress updates run there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE:
				hide();
				break;
			case MSG_PROGRESS:
				long pos = updateProgress();
				// The loop stops while dragging or hidden; show and the stop-tracking callbacks
				// start it again.
				if (!tracking && controllerShown) {
					Message newMsg = obtainMessage(MSG_PROGRESS);
					// The next refresh lines up with the next whole second of playback: at pos
					// 12345 the delay is 1000 − 345 = 655 ms.
					sendMessageDelayed(newMsg, 1000 - (pos % 1000));
					updatePlayButton();
				}
				break;
			}
		}
	};

	/**
	 * 隐藏控制器
	 */
	public void hide() {
		if (controllerShown) {
			messageHandler.removeMessages(MSG_PROGRESS);
			setV(View.GONE);
			volumeButton.setBackgroundResource(R.drawable.volume_icon_up);
			volumeBox.setVisibility(View.GONE);
			volumeBoxShown = false;
		}
	}

	/**
	 * Flipped by toggleVolumeBox and cleared by hide.
	 */
	private boolean volumeBoxShown;// 音量框是否显示

	public void showDefault() {
		show(HIDE_DELAY_MS);
	}

	/**
	 * 控制器显示方式动画或者渐变由该方法触发
	 * 
	 * @param timeout
	 *            显示时长0时长不变 ,否则根据改变时长
	 */
	public void show(int timeout) {
		if (!controllerShown) {
			if (smallPlayButton != null) {
				smallPlayButton.requestFocus();
			}
			setV(View.VISIBLE);
		}
		updatePlayButton();
		messageHandler.sendEmptyMessage(MSG_PROGRESS);
		if (timeout != 0) {
			messageHandler.removeMessages(MSG_HIDE);
			Message msg = messageHandler.obtainMessage(MSG_HIDE);
			messageHandler.sendMessageDelayed(msg, timeout);
		}
	}

	/**
	 * 根据传入参数visibility调整控制器各组件显示状态
	 * 
	 * @param visibility
	 *            各组件显示参数
	 */
	public void setV(int visibility) {
		controllerBar.setVisibility(visibility);
		bottomBar.setVisibility(liveStatus ? View.GONE : visibility);
		switch (visibility) {
		case View.VISIBLE:
			controllerShown = true;
			break;
		default:
			controllerShown = false;
			break;
		}
		updatePlayButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 点击屏幕隐藏框布局
		 */
		case R.id.video_controller_bar:
			hide();
			break;
		/**
		 * 退出退出当前界面
		 */
		case R.id.video_controller_back:
			if (activity != null) {
				activity.finish();
			}
			break;
		/**
		 * 播放
		 */
		case R.id.video_controller_full_play:
			// Pauses when playing. Otherwise it hides the placeholder and starts playback subject
			// to the network checks.
			if (player.isPlaying()) {
				player.pause();
			} else {
				if (tempImage != null) {
					tempImage.setVisibility(View.GONE);
				}
				// Playback starts only when CommonUtils.isNetworkAvailableWithToast(activity)
				// holds. When CommonUtils.isWifiConnected(activity) is false, the dialog has to be
				// confirmed first, and cancelling does nothing. The placeholder image is already
				// hidden either way.
				if (CommonUtils.isNetworkAvailableWithToast(activity)) {
					if (!CommonUtils.isWifiConnected(activity)) {
						NiftyDialogBuilder
								.showTwoButtonDialog(activity,
										"亲，您现在使用的是运营商网络，继续使用可能会产生流量费用，建议改用WIFI网络",
										"继续播放", new OnClickListener() {
											// 继续播放
											@Override
											public void onClick(View arg0) {
												player.start();
											}
										}, "取消", new OnClickListener() {
											// 取消有空再来看视频
											@Override
											public void onClick(View v) {

											}
										});
					} else {
						player.start();
					}
				}
				
			}
			// The icon is refreshed at once. While the mobile-data dialog is waiting, the player
			// has not started yet, so the play icon stays until a later show or progress tick.
			updatePlayButton();
			break;
		/**
		 * 显示调节音量
		 */
		case R.id.video_controller_volume:
			toggleVolumeBox();
			break;
		/**
		 * 播放
		 */
		case R.id.video_controller_player:
			// Same flow as the full-screen play button, for the small layout.
			if (player.isPlaying()) {
				player.pause();
			} else {
				if (tempImage != null) {
					tempImage.setVisibility(View.GONE);
				}			
			if (CommonUtils.isNetworkAvailableWithToast(activity)) {
					if (!CommonUtils.isWifiConnected(activity)) {
						NiftyDialogBuilder
								.showTwoButtonDialog(activity,
										"亲，您现在使用的是运营商网络，继续使用可能会产生流量费用，建议改用WIFI网络",
										"继续播放", new OnClickListener() {
											// 继续播放
											@Override
											public void onClick(View arg0) {
												player.start();
											}
										}, "取消", new OnClickListener() {
											// 取消有空再来看视频
											@Override
											public void onClick(View v) {

											}
										});
					} else {
						player.start();
					}
				}				
			}
			updatePlayButton();
		default:
			break;
		}
	}

	/**
	 * 拉动音量条调节音量
	 */
	private VerticalBar.OnSeekBarChangeListener volumeListener = new VerticalBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(VerticalBar v, int progress, boolean fromUser) {
			// Maps 0–100 progress onto volume steps and truncates: with maxVolume 15, progress 50
			// gives (int) 7.5 = 7. The clamps keep the result within 0..maxVolume.
			int current = (int) (progress / 100.0 * maxVolume);// 拉动后应该设置的音量值
			if (current > maxVolume) {
				current = maxVolume;
			} else if (current < 0) {
				current = 0;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);// 设置当前音量
		}

		@Override
		public void onStartTrackingTouch(VerticalBar v) {
			tracking = true;
			// An hour-long timeout keeps the controls up for the whole drag, and stop-tracking
			// replaces it with the normal delay.
			show(3600000);
			messageHandler.removeMessages(MSG_PROGRESS);
		}

		@Override
		public void onStopTrackingTouch(VerticalBar v) {
			show(HIDE_DELAY_MS);
			// Drops the immediate refresh that show just queued and resumes the loop one second
			// later, after tracking is cleared.
			messageHandler.removeMessages(MSG_PROGRESS);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			tracking = false;
			messageHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
		}
	};

	/**
	 * 拉动进度条后置变化，调用该方法改变视频播放位置
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			tracking = true;
			show(3600000);
			messageHandler.removeMessages(MSG_PROGRESS);
			if (seekPreview) {
				audioManager
						.setStreamMute(AudioManager.STREAM_MUSIC, true);// 是否再推动时及时显示画面
			}
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromUser) {
			if (fromUser) {
				// duration × progress / 1000: at duration 120000 ms, progress 250 gives 30000 ms.
				// Only user drags update the labels; setProgress calls from updateProgress arrive
				// with fromUser false.
				long newposition = (duration * progress) / 1000;// 得到指定播放偏移量
				String time = StringUtils.formatDuration(newposition);
				if (seekPreview) {
					// With seekPreview on, seeks are issued across a two-second window around the
					// target during the drag, so frames appear while sliding.
					for (long i = newposition - 1000; i < newposition + 1000; i++) {
						player.seekTo((int) i);
					}
				}
				if (curTimeView != null) {
					curTimeView.setText(time);
				}
				if (totalTimeView != null)
					timeView.setText(StringUtils.formatDuration(newposition) + "/"
							+ StringUtils.formatDuration(duration));
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if (!seekPreview) {
				// Without preview the player seeks once, on release, with the same 0–1000 mapping.
				long newposition = (duration * bar.getProgress()) / 1000;// 得到指定播放偏移量
				player.seekTo((int) newposition);
			}
			show(HIDE_DELAY_MS);
			messageHandler.removeMessages(MSG_PROGRESS);
			// Undoes the mute that start-tracking applies when seekPreview is on.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			tracking = false;
			messageHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
		}
	};

	/**
	 * 切换音量框的显示，并同步音量条进度
	 * */
	private void toggleVolumeBox() {
		// The bar is synced to the current stream volume as a percentage before toggling; for
		// example, volume 6 of 15 gives 40.
		curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress((int) ((curVolume * 1.0 / (maxVolume * 1.0)) * 100));
		if (volumeBoxShown) {
			volumeBox.setVisibility(View.GONE);
			volumeBoxShown = false;
			volumeButton.setBackgroundResource(R.drawable.volume_icon_up);
			if (activity != null) {
			}
		} else {
			volumeBoxShown = true;
			volumeBox.setVisibility(View.VISIBLE);
			volumeButton.setBackgroundResource(R.drawable.volume_button_touch);
		}
	}

	/**
	 * 根据播放状态更改,切换播放按钮图标显示
	 */
	private void updatePlayButton() {
		switch (controllerType) {
		case SmallController:
			if (smallPlayButton != null) {
				if (player.isPlaying()) {
					smallPlayButton
							.setImageResource(R.drawable.icon_pause_small);
				} else {
					smallPlayButton.setImageResource(R.drawable.icon_play_big);
				}
			}
			break;
		case FullScrennController:
			if (fullPlayButton != null) {
				if (player.isPlaying()) {
					fullPlayButton
							.setImageResource(R.drawable.icon_pause_small);
				} else {
					fullPlayButton.setImageResource(R.drawable.icon_play_big);
				}
			}
			break;
		default:
			break;
		}

	}
}
