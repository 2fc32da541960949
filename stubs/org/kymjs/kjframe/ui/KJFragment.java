/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.ui;

import android.app.Fragment;

/** Base fragment of the framework on android.app.Fragment. */
public class KJFragment extends Fragment {
}
