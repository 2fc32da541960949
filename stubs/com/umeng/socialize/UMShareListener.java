/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in; no platform client is reached, so no share or sign-in completes.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Told how a {@link ShareAction} went. */
public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
