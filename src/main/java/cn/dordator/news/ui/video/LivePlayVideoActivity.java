/*
 * Plays a live stream whose URL comes from the launching intent, using a TXLivePlayer that draws
 * into the TXCloudVideoView bound from the layout. initData stores the URL, and initWidget then
 * creates the player, configures it and starts playback. Player events show or hide the loading
 * spinner, and onDestroy stops the player and then releases the view. Tapping the back icon
 * finishes the screen.
 */
package cn.dordator.news.ui.video;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.dordator.news.R;
import cn.dordator.news.ui.base.design.LsBaseAppCompatActivity;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.kymjs.kjframe.ui.BindView;

public class LivePlayVideoActivity extends LsBaseAppCompatActivity implements
		ITXLivePlayListener {

	@BindView(id = R.id.video_view, click = false)
	private TXCloudVideoView mPlayerView;
	private TXLivePlayer player;
	private TXLivePlayConfig playConfig;

	public static final String EXTRA_URL = "url";
	@BindView(click = true, id = R.id.iv_back)
	private ImageView mIvBack;

	private String videoUrl;
	@BindView(id = R.id.animProgress)
	private ProgressBar mProgress;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_live_player;
	}

	@Override
	public void initData() {
		// Stored here because startPlay in initWidget passes it straight to the player; it is null
		// when the intent has no such extra.
		videoUrl = getIntent().getStringExtra(EXTRA_URL);
		super.initData();
	}

	@Override
	public void initWidget() {
		player = new TXLivePlayer(this);
		// The view is attached before initPlayer and startPlay, so the first frames already have a
		// surface to render into.
		player.setPlayerView(mPlayerView);
		initPlayer();
		startPlay();
		super.initWidget();
	}

	@Override
	public void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		default:
			break;
		}
		super.widgetClick(v);
	}

	/**
	 * 初始化播放器设置
	 */
	private void initPlayer() {
		playConfig = new TXLivePlayConfig();
		// 缓存策略
		playConfig.setAutoAdjustCacheTime(true);// 设置自动调整
		playConfig.setMinAutoAdjustCacheTime(1);// 设置最小自动调整缓存时间
		playConfig.setMaxAutoAdjustCacheTime(5);// 设置最大自动调整缓存时间

		player.setConfig(playConfig);

		// 画面的填充模式
		player.setRenderMode(1);
		// 硬解码配置
		player.enableHardwareDecode(true);

		// Registers this activity so the player reports through onPlayEvent and onNetStatus.
		player.setPlayListener(this);
	}

	/**
	 * 开始播放
	 */
	private void startPlay() {
		player.startPlay(videoUrl, 1);
	}

	@Override
	public void onPlayEvent(int event, Bundle param) {
		// Only these two event codes change the spinner; every other code, and every network
		// status report, is ignored.
		if (2004 == event) {
			mProgress.setVisibility(View.GONE);
		} else if (2007 == event) {
			mProgress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNetStatus(Bundle status) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is stopped before its view is destroyed, so playback no longer targets a
		// released view.
		player.stopPlay(true); // true 清除最后一帧
		mPlayerView.onDestroy();
	}
}
