/*
 * Stand-in for the Youku player SDK (com.youku), which no registry serves: a plain stand-in; it
 * plays and downloads nothing.
 */
package com.youku.service.download;

/** Told whether a download could be created, with the space check's outcome. */
public interface OnCreateDownloadListener {

    void onfinish(boolean hasEnoughSpace);
}
