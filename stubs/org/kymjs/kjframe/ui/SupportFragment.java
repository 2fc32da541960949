/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment: onCreateView inflates through inflaterView, binds the {@link BindView} fields,
 * then runs initData and initWidget; clicks of views that have it as listener go to widgetClick.
 */
public abstract class SupportFragment extends Fragment implements View.OnClickListener {

    protected View fragmentRootView;

    protected abstract View inflaterView(LayoutInflater inflater, ViewGroup container,
            Bundle bundle);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        fragmentRootView = inflaterView(inflater, container, savedInstanceState);
        AnnotateUtil.initBindView(this, fragmentRootView);
        initData();
        initWidget(fragmentRootView);
        return fragmentRootView;
    }

    protected void initData() {
    }

    protected void initWidget(View parentView) {
    }

    protected void widgetClick(View v) {
    }

    @Override
    public void onClick(View v) {
        widgetClick(v);
    }

    /** The view of the given id under the root view. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T bindView(int id) {
        return (T) fragmentRootView.findViewById(id);
    }

    /** The view of the given id under the root view; with click, this fragment gets its clicks. */
    protected <T extends View> T bindView(int id, boolean click) {
        T view = bindView(id);
        if (click) {
            view.setOnClickListener(this);
        }
        return view;
    }
}
