/*
 * Describes a short video attached to a tip: its URL, cover image and length, read from video_url,
 * video_pic and timesize. It builds playback URLs that carry a sign parameter from the shared
 * VideoToken when one exists.
 */
package cn.dordator.news.bean.hotline;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;
import cn.dordator.news.bean.VideoToken;

import org.kymjs.kjframe.utils.StringUtils;

public class ShortVideo extends Entity {
    public ShortVideo(String url, String pic, int size) {
        this.videoUrl = url;
        this.videoPic = pic;
        this.timeSize = size;
    }

    public boolean isPlayable() {
        // Needs both the URL and the cover image, so the blank placeholder from
        // HotLineItem.getShortVideo fails this check.
        return !StringUtils.isEmpty(this.videoUrl) && !StringUtils.isEmpty(this.videoPic);
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getPlayUrl() {
        // Without a VideoToken instance, the raw URL is returned unsigned.
        return VideoToken.getInstance() == null ? videoUrl : videoUrl + "?sign=" + VideoToken.getInstance().getSign();
    }

    public String getSignedMp4Url() {
        return VideoToken.getInstance() == null ? videoUrl + ".f20.mp4" : videoUrl + ".f20.mp4?sign=" + VideoToken.getInstance().getSign();
    }

    public String getVideoPic() {
        return videoPic;
    }

    public void setVideoPic(String videoPic) {
        this.videoPic = videoPic;
    }

    public String getDurationText() {
        // The length is treated as seconds and shown as minutes and zero-padded seconds. For
        // example, 125 gives 2:05, 600 gives 10:00 and 59 gives 0:59.
        int seconds = this.timeSize % 60;
        return (this.timeSize / 60) + (seconds <= 9 ? ":0" : ":") + seconds;
    }

    public int getTimeSize() {
        return timeSize;
    }

    public void setTimeSize(int timeSize) {
        this.timeSize = timeSize;
    }

    @EntityDescribe(name = "video_url", needOpt = true)
    String videoUrl;

    @EntityDescribe(name = "video_pic", needOpt = true)
    String videoPic;

    @EntityDescribe(name = "timesize", needOpt = true)
    int timeSize;

}
