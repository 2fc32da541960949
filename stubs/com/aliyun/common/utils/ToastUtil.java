/*
 * Stand-in for the Aliyun short-video SDK and its demo screens (com.aliyun), which no registry
 * serves: a plain stand-in; no video is recorded or cropped.
 */
package com.aliyun.common.utils;

import android.content.Context;
import android.widget.Toast;

/** Short toasts. */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
