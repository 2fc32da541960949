/*
 * Stand-in for the Aliyun short-video SDK and its demo screens (com.aliyun), which no registry
 * serves: a plain stand-in; no video is recorded or cropped.
 */
package com.aliyun.demo.crop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aliyun.struct.snap.AliyunSnapVideoParam;

/** The crop screen: it crops nothing and finishes at once with RESULT_CANCELED. */
public class AliyunVideoCrop extends Activity {

    /** Opens the crop screen; its result comes back under requestCode. */
    public static void startCropForResult(Activity activity, int requestCode, AliyunSnapVideoParam param) {
        activity.startActivityForResult(new Intent(activity, AliyunVideoCrop.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
