/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.ui;

import android.view.View;

/** The start-up steps of a framework activity and its click entry. */
public interface I_KJActivity {

    /** Sets the content view. */
    void setRootView();

    /** Loads data off the main thread. */
    void initDataFromThread();

    void initData();

    void initWidget();

    /** Receives the clicks of the views that have the activity as their listener. */
    void widgetClick(View v);
}
