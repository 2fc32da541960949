/*
 * Gives every subclass a dialog with no title, styled by the theme the subclass returns. Doing it
 * in onCreate sets the style before the dialog is built.
 */
package cn.dordator.news.widget.fragmentdialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

/**
 * 对话框 Fragment 的基类：用子类给出的主题创建对话框。
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getDialogTheme());
    }

    /**
     * 对话框的主题（style 资源 id）。
     */
    protected abstract int getDialogTheme();
}
