/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

/** Binds the {@link BindView} fields of an activity or of a fragment's root view. */
public final class AnnotateUtil {

    private static final String TAG = "kjframe";

    private AnnotateUtil() {
    }

    /** Binds the fields of the activity to the views of its content. */
    public static void initBindView(Activity aty) {
        initBindView(aty, aty.getWindow().getDecorView());
    }

    /**
     * Binds the annotated fields of currentClass and of its own superclasses to the views found
     * under sourceView. A field that cannot hold the view is logged and left as it was.
     */
    public static void initBindView(Object currentClass, View sourceView) {
        for (Class<?> clazz = currentClass.getClass(); clazz != null
                && !clazz.getName().startsWith("android.")
                && !clazz.getName().startsWith("java."); clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                BindView bindView = field.getAnnotation(BindView.class);
                if (bindView == null) {
                    continue;
                }
                View view = sourceView.findViewById(bindView.id());
                try {
                    field.setAccessible(true);
                    field.set(currentClass, view);
                } catch (Exception e) {
                    Log.w(TAG, "cannot bind " + clazz.getName() + "." + field.getName(), e);
                }
                if (bindView.click() && view != null) {
                    view.setOnClickListener((View.OnClickListener) currentClass);
                }
            }
        }
    }
}
