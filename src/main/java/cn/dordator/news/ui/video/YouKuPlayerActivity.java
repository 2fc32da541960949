/*
 * Hosts an SDK video player in an activity. It reads which video to play from the launching
 * intent, creates a player manager whose initialization callback starts playback, and forwards
 * lifecycle, key, configuration, search and back-press events to that manager. The intent's
 * isFromLocal flag chooses between playing a downloaded video by video_id and a remote one by vid,
 * with a fixed fallback id when vid is empty. Buttons switch playback quality or queue a download
 * of the current video.
 */
package cn.dordator.news.ui.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.dordator.news.R;
import cn.dordator.news.ui.base.LsBaseActivity;

import com.baseproject.utils.Logger;
import com.youku.player.ApiManager;
import com.youku.player.VideoQuality;
import com.youku.player.base.YoukuBasePlayerManager;
import com.youku.player.base.YoukuPlayer;
import com.youku.player.base.YoukuPlayerView;
import com.youku.service.download.DownloadManager;
import com.youku.service.download.OnCreateDownloadListener;

import org.kymjs.kjframe.ui.BindView;

public class YouKuPlayerActivity extends LsBaseActivity {

	private YoukuBasePlayerManager playerManager;
	private YoukuPlayer youkuPlayer;
	private boolean isFromLocal = false;
	private String localVideoId;
	private String videoId;
	/**
	 * Starts empty, so a launch without a vid extra uses the fallback id. handleIntent leaves it
	 * unchanged for a local intent, so it keeps any earlier value.
	 */
	private String vid = "";

	/**
	 * click = true routes taps on each bound button to widgetClick.
	 */
	@BindView(click = true, id = R.id.biaoqing)
	private Button mBtnStandard;
	@BindView(click = true, id = R.id.gaoqing)
	private Button mBtnHight;
	@BindView(click = true, id = R.id.chaoqing)
	private Button mBtnSuper;
	@BindView(click = true, id = R.id.most)
	private Button mBtn1080;
	@BindView(click = true, id = R.id.download)
	private Button mBtnDownload;
	@BindView(id = R.id.full_holder)
	private YoukuPlayerView mYoukuPlayerView;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_yk_player;
	}

	@Override
	public void initData() {
		super.initData();
		handleIntent(getIntent());
		if (TextUtils.isEmpty(vid)) {
			// 未传入视频ID时使用默认ID
			videoId = "XODQwMTY4NDg0";
		} else {
			videoId = vid;
		}
	}

	@Override
	public void initWidget() {
		// 初始化Player Manager
		playerManager = new YoukuBasePlayerManager(this) {

			@Override
			public void setPadHorizontalLayout() {
			}

			@Override
			public void onInitializationSuccess(YoukuPlayer player) {
				addPlugins();
				// 设置播放器
				youkuPlayer = player;
				// 播放Video
				playVideo();
			}

			@Override
			public void onSmallscreenListener() {
			}

			@Override
			public void onFullscreenListener() {
			}
		};

		// 事件回调
		playerManager.onCreate();

		if (TextUtils.isEmpty(vid)) {
			videoId = "XODQwMTY4NDg0";
		} else {
			videoId = vid;
		}

		// 初始化面板
		mYoukuPlayerView
				.setSmallScreenLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		mYoukuPlayerView.setFullScreenLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mYoukuPlayerView.initialize(playerManager);

	}

	@Override
	public void onBackPressed() {
		Logger.d("sgh", "onBackPressed before super");
		// Base back handling runs first, and the manager is notified afterwards.
		super.onBackPressed();
		Logger.d("sgh", "onBackPressed");
		// 事件回调
		playerManager.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 事件回调
		playerManager.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 事件回调
		playerManager.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 事件回调
		boolean playerManagerKeyDown = playerManager.onKeyDown(keyCode, event);
		// 判断是否执行系统回调
		if (playerManager.shouldCallSuperKeyDown()) {
			return super.onKeyDown(keyCode, event);
		} else {
			return playerManagerKeyDown;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// 事件回调
		playerManager.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 事件回调
		playerManager.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 事件回调
		playerManager.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		return playerManager.onSearchRequested();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 事件回调
		playerManager.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// 事件回调
		playerManager.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses the running activity: it re-reads the extras and plays at once, relying on the
		// player already having been initialized.
		super.onNewIntent(intent);
		handleIntent(intent);
		videoId = TextUtils.isEmpty(vid) ? "XODQwMTY4NDg0" : vid;
		playVideo();
	}

	private void handleIntent(Intent intent) {
		// A null intent leaves every field as it was. Only one of localVideoId and vid is read,
		// depending on the flag.
		if (intent != null) {
			// 是否是本地播放状态
			isFromLocal = intent.getBooleanExtra("isFromLocal", false);
			if (isFromLocal) {
				// 本地播放的videoID
				localVideoId = intent.getStringExtra("video_id");
			} else {
				// 正常使用的videoID
				vid = intent.getStringExtra("vid");
			}
		}
	}

	private void playVideo() {
		if (isFromLocal) {
			// 本地播放方式，视频已经下载过
			youkuPlayer.playLocalVideo(localVideoId);
		} else {
			// 根据vid播放
			youkuPlayer.playVideo(videoId);
		}
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.biaoqing:
			// 标清点击
			changeQuality(VideoQuality.STANDARD);
			break;
		case R.id.gaoqing:
			// 高清点击
			changeQuality(VideoQuality.HIGHT);
			break;
		case R.id.chaoqing:
			// 超清点击
			changeQuality(VideoQuality.SUPER);
			break;
		case R.id.most:
			// 1080p点击
			changeQuality(VideoQuality.P1080);
			break;
		case R.id.download:
			startDownload();
			break;
		}
	}

	private void changeQuality(VideoQuality videoQuality) {
		// An exception from the quality switch is shown as a toast with its message instead of
		// being propagated.
		try {
			// 切换清晰度
			int result = ApiManager.getInstance().changeVideoQuality(
					videoQuality, playerManager);
			// 当返回值为0时,该接口调用失败，说明不支持该清晰度
			if (result == 0) {
				Toast.makeText(this, "不支持此清晰度", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void startDownload() {
		// The download is the video being played. The links that open this screen carry only its
		// id, so the id also names it. The space check result is ignored.
		String vid = isFromLocal ? localVideoId : videoId;
		String videoTitle = vid;
		DownloadManager
				.getInstance()
				.createDownload(
						vid,
						videoTitle,
						new OnCreateDownloadListener() {
							@Override
							public void onfinish(boolean hasEnoughSpace) {
							}
						});
	}

}
