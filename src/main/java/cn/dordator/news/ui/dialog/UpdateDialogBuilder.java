/*
 * Shows an update prompt with scrollable content text and sure and cancel buttons, cached as one
 * shared instance per context. getInstance builds a new dialog only when the context changes, then
 * applies the back-key flag; true hides the cancel button and makes onKeyDown swallow the back
 * key. Button clicks go to the UpdateClickListener, so setUpdateClickListener and setContent
 * should be called before show.
 */
package cn.dordator.news.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dordator.news.R;

public class UpdateDialogBuilder extends Dialog implements
        android.content.DialogInterface {
    private Boolean backKeyEnabled;
    private TextView contentText, sureButton, cancelButton;
    private static Context sContext;
    private static UpdateDialogBuilder sInstance;
    private UpdateClickListener clickListener;

    public UpdateDialogBuilder(Context context) {
        super(context);
        initViews();
    }

    public UpdateDialogBuilder(Context context, int theme) {
        super(context, theme);
        initViews();
    }

    protected UpdateDialogBuilder(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews();
    }

    // 使用线程安全的单例模式
    public static UpdateDialogBuilder getInstance(Context context, boolean backKeyEnabled) {
        // A new dialog is built only when none exists or a different context is passed; the same
        // context gets the existing dialog with whatever content and button state it already has.
        if (sInstance == null || !sContext.equals(context)) {// context 用于做缓存处理 当
            // 传入的context 不一致 以当前传入的为准
            synchronized (NiftyDialogBuilder.class) {
                if (sInstance == null || !sContext.equals(context)) {
                    sInstance = new UpdateDialogBuilder(context,
                            R.style.dialog_untran);
                }
            }
        }
        sContext = context;
        // Applied on every call, including to a reused instance.
        sInstance.setBackKeyEnabled(backKeyEnabled);
        return sInstance;
    }

    public Boolean getBackKeyEnabled() {
        return backKeyEnabled;
    }

    public void setBackKeyEnabled(Boolean enabled) {
        // This only ever hides the cancel button. Passing false later does not show it again, so a
        // cached instance keeps it hidden once true has been set.
        if (cancelButton != null && enabled) {

            // 强制更新的处理
            cancelButton.setVisibility(View.GONE);
        }
        backKeyEnabled = enabled;
    }

    public UpdateDialogBuilder setUpdateClickListener(UpdateClickListener listener) {
        clickListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
    }

    private void initViews() {
        View rootView = View.inflate(getContext(), R.layout.update_dialog, null);
        rootView.findViewById(R.id.main_view);
        contentText = (TextView) rootView.findViewById(R.id.update_content);
        sureButton = (TextView) rootView.findViewById(R.id.updata_sure);
        cancelButton = (TextView) rootView.findViewById(R.id.updata_cancle);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing, not even dismiss.
                if (clickListener != null) {
                    clickListener.onSure();
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onCancel();
                    dismiss();
                }
            }
        });
        setContentView(rootView);
    }

    public UpdateDialogBuilder setContent(String content) {
        contentText.setText(content);
        // The scrolling movement method lets long content scroll inside the text view.
        contentText.setMovementMethod(new ScrollingMovementMethod());
        return this;
    }

    @Override
    public void show() {
        // Skips repeated show calls on the cached instance while it is already on screen.
        if (!isShowing()) {
            contentText.scrollBy(0, 1);
            super.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the flag is true, the back key is consumed and the dialog stays open. Otherwise the
        // default handling applies, which may cancel it.
        return backKeyEnabled && keyCode == KeyEvent.KEYCODE_BACK ? true :
                super.onKeyDown(keyCode, event);
    }

    public interface UpdateClickListener {
        void onSure();

        void onCancel();
    }

}
