/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts another activity from aty: showActivity keeps aty open, skipActivity finishes it after
 * the start.
 */
public interface I_SkipActivity {

    void skipActivity(Activity aty, Class<?> cls);

    void skipActivity(Activity aty, Intent it);

    void skipActivity(Activity aty, Class<?> cls, Bundle extras);

    void showActivity(Activity aty, Class<?> cls);

    void showActivity(Activity aty, Intent it);

    void showActivity(Activity aty, Class<?> cls, Bundle extras);
}
