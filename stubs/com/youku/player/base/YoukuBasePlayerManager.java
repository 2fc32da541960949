/*
 * Stand-in for the Youku player SDK (com.youku), which no registry serves: a plain stand-in; it
 * plays and downloads nothing.
 */
package com.youku.player.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Joins the player to its activity: the activity passes its lifecycle and key events on, and the
 * subclass is told when the player is ready and when the screen size changes.
 */
public abstract class YoukuBasePlayerManager {

    public YoukuBasePlayerManager(Activity activity) {
    }

    public abstract void setPadHorizontalLayout();

    public abstract void onInitializationSuccess(YoukuPlayer player);

    public abstract void onSmallscreenListener();

    public abstract void onFullscreenListener();

    /** Adds the player's control plugins; the stand-in has none. */
    public void addPlugins() {
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** The player takes no keys. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** True: the activity handles every key itself. */
    public boolean shouldCallSuperKeyDown() {
        return true;
    }

    public boolean onSearchRequested() {
        return false;
    }
}
