/*
 * Lets the user pick a clip range on a local video with a two-thumb seek bar. Each change while
 * dragging treats the bar values as percent of the duration, turns them into milliseconds and
 * seeks to whichever end moved.
 */
package cn.dordator.news.feature.video;

import android.view.View;
import android.widget.VideoView;

import cn.dordator.news.R;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.widget.rangseekBar.RangeSeekBar;

import org.kymjs.kjframe.ui.BindView;

public class VedioMakeFragment extends LsBaseFragment {
    @BindView(id = R.id.video_view)
    VideoView videoView;
    @BindView(id = R.id.rangeSeekBar)
    RangeSeekBar rangeSeekBar;

    /**
     * The start and end positions in ms from the previous callback, compared on each change to
     * tell which thumb moved; seekPosition keeps its old target if neither changed.
     */
    private int lastStartValue;
    private int lastEndValue;
    private int seekPosition;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_videomake;
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        videoView.setVideoPath("/storage/emulated/0/aaa.mp4");
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar orangeSeekBar, Object minValue, Object maxValue) {
                // The duration is divided by 100 first, in integer math. For a 250,050 ms video
                // the step is 2,500, so a start value of 10 gives 25,000 ms.
                int progressStart = ((Integer) minValue) * (videoView.getDuration() / 100);
                int progressEnd = ((Integer) maxValue) * (videoView.getDuration() / 100);
                // 跳转到刚被拖动的那一端
                if (lastStartValue != progressStart) {
                    seekPosition = progressStart;
                    lastStartValue = progressStart;
                } else if (lastEndValue != progressEnd) {
                    seekPosition = progressEnd;
                    lastEndValue = progressEnd;
                }
                videoView.seekTo(seekPosition);
            }
        });
    }
}
