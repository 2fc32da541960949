/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The activities that are alive, in the order they were created. */
public final class KJActivityStack {

    private static final KJActivityStack INSTANCE = new KJActivityStack();

    private final List<I_KJActivity> activities = new ArrayList<I_KJActivity>();

    private KJActivityStack() {
    }

    public static KJActivityStack create() {
        return INSTANCE;
    }

    public void addActivity(I_KJActivity activity) {
        activities.add(activity);
    }

    /** Removes the activity from the stack and finishes it unless it is finishing or destroyed. */
    public void finishActivity(Activity activity) {
        activities.remove(activity);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /** A copy of the live activities, so the caller may finish or recreate them while iterating. */
    public List<I_KJActivity> getActivities() {
        return new ArrayList<I_KJActivity>(activities);
    }
}
