/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in; no platform client is reached, so no share or sign-in completes.
 */
package com.umeng.socialize.bean;

/** The platforms the app shares to and signs in with. */
public enum SHARE_MEDIA {
    QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE
}
