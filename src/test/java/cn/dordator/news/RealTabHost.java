package cn.dordator.news;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Robolectric run the framework's own TabHost and TabSpec (its built-in shadows keep tabs out
 * of the TabWidget, which MainActivity reads). Named in robolectric.properties for every test and
 * for the start command's launcher.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
