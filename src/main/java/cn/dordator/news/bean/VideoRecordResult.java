/*
 * Reads a recorded video's path, thumbnail paths and duration from the bundle stored under
 * KEY_EDIT_RESULT in a result Intent.
 */
package cn.dordator.news.bean;

import android.content.Intent;
import android.os.Bundle;

public class VideoRecordResult {
	public static final String KEY_EDIT_RESULT = "qupai.edit.result";

    public static final String KEY_PATH = "path";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_DURATION = "duration";

    private final Bundle bundle;
    public VideoRecordResult(Intent data){
        // The Intent must carry this bundle, since each getter reads from it directly.
        this.bundle = data.getBundleExtra(KEY_EDIT_RESULT);
    }

    public String getPath(){
        return bundle.getString(KEY_PATH);
    }

    public String[] getThumbnails(){
        return bundle.getStringArray(KEY_THUMBNAIL);
    }

    public long getDuration(){
        return bundle.getLong(KEY_DURATION);
    }
}
