/*
 * Stand-in for the Umeng auto-update SDK (com.umeng.update), which no registry serves: a plain
 * stand-in; UmengUpdateAgent asks the app's own server for the latest version.
 */
package com.umeng.update;

/**
 * Told the outcome of {@link UmengUpdateAgent#update}: status 0 a new version, 1 none, 3 timed
 * out.
 */
public interface UmengUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
