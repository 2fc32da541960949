/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.kymjs.kjframe.ui.AnnotateUtil;
import org.kymjs.kjframe.ui.I_KJActivity;
import org.kymjs.kjframe.ui.KJActivityStack;
import org.kymjs.kjframe.ui.SupportFragment;

/**
 * Base activity: onCreate runs setRootView, binds the {@link org.kymjs.kjframe.ui.BindView}
 * fields, then initData and initWidget; clicks of views that have it as listener go to
 * widgetClick. It is in {@link KJActivityStack} from onCreate to onDestroy.
 */
public abstract class SupportActivity extends AppCompatActivity implements
        View.OnClickListener, I_KJActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KJActivityStack.create().addActivity(this);
        setRootView();
        AnnotateUtil.initBindView(this);
        initData();
        initWidget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KJActivityStack.create().finishActivity(this);
    }

    @Override
    public void initDataFromThread() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void initWidget() {
    }

    @Override
    public void widgetClick(View v) {
    }

    @Override
    public void onClick(View v) {
        widgetClick(v);
    }

    /** Shows targetFragment in the container resView, in place of the fragment shown there. */
    public void changeFragment(int resView, SupportFragment targetFragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(resView, targetFragment, targetFragment.getClass().getName())
                .commit();
    }
}
