/*
 * A VideoView that reports start, pause and playback completion to a single OnPlayPauseListener.
 * Each constructor registers the view itself as its completion listener. If
 * setOnCompletionListener is later called with another listener, that listener replaces this one
 * and onPlayCompleted stops firing. With no listener set, each event goes only to VideoView.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class LsVideoView extends VideoView implements MediaPlayer.OnCompletionListener {


    /**
     * At most one listener; null means no callbacks.
     */
    OnPlayPauseListener playPauseListener;


    public LsVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnCompletionListener(this);
    }

    public LsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCompletionListener(this);
    }

    public LsVideoView(Context context) {
        super(context);
        setOnCompletionListener(this);
    }

    public void setOnPlayPauseListener(OnPlayPauseListener onPlayPauseListener) {
        this.playPauseListener = onPlayPauseListener;
    }

    @Override
    public void start() {
        super.start();
        // The listener is told after super.start returns, so it runs after VideoView has handled
        // the request.
        if (playPauseListener != null)
            playPauseListener.onPlay();
    }

    @Override
    public void pause() {
        super.pause();
        // Same order as start: super first, then onPause.
        if (playPauseListener != null)
            playPauseListener.onPause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playPauseListener != null)
            playPauseListener.onPlayCompleted();
    }

    public interface OnPlayPauseListener {
        void onPlay();

        void onPause();

        void onPlayCompleted();
    }

}
