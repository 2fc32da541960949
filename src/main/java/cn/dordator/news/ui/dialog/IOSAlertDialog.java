/*
 * Builds and shows a centered, card-style alert with an optional title, an optional message and up
 * to two buttons, configured through a fluent chain of setters. The constructor only captures the
 * context and the default display. build() must run next, since it inflates the layout, creates
 * the Dialog and sizes the card, and every setter except reset() touches those views or that
 * Dialog. Setters record has* flags and fill in text, while visibility and button backgrounds are
 * decided only in show() through updateViews(), so setter order within a chain does not matter.
 */
package cn.dordator.news.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.R;

/**
 *         IOS风格弹出框
 */
public class IOSAlertDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout bgLayout;
    private TextView titleView;
    private TextView messageView;
    private Button negButton;
    private Button posButton;
    /**
     * Divider between the two buttons, made visible only when both buttons are set.
     */
    private ImageView lineView;

    private Display display;

    /**
     * Set by the setters, cleared by reset() and read by updateViews() each time show() runs.
     */
    private boolean hasTitle = false;
    private boolean hasMessage = false;
    private boolean hasPosButton = false;
    private boolean hasNegButton = false;

    public IOSAlertDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The display is used only in build() to derive the card width.
        display = windowManager.getDefaultDisplay();
    }

    public IOSAlertDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.v_ios_alert_dialog, null);
        bgLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        negButton = (Button) view.findViewById(R.id.btn_neg);
        posButton = (Button) view.findViewById(R.id.btn_pos);
        lineView = (ImageView) view.findViewById(R.id.img_line);
        // Hides every optional view first, because updateViews() only ever makes views visible and
        // needs a blank starting state.
        reset();
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // 调整dialog背景大小
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public IOSAlertDialog reset() {
        // Before build() the views are still null, so only the flags are cleared.
        if (null != bgLayout) {
            titleView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            negButton.setVisibility(View.GONE);
            posButton.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        hasTitle = false;
        hasMessage = false;
        hasPosButton = false;
        hasNegButton = false;

        return this;
    }

    /**
     * Requires build(). A null or empty title shows a fixed default text rather than an empty
     * header.
     */
    public IOSAlertDialog setTitle(String title) {
        hasTitle = true;
        if (TextUtils.isEmpty(title)) {
            titleView.setText("提示");
        } else {
            titleView.setText(title);
        }
        return this;
    }

    public IOSAlertDialog setMessage(String message) {
        hasMessage = true;
        // A null or empty message becomes an empty string, but the message area still becomes
        // visible because hasMessage is set.
        if (TextUtils.isEmpty(message)) {
            messageView.setText("");
        } else {
            messageView.setText(message);
        }
        return this;
    }

    public IOSAlertDialog setCancelable(boolean cancel) {
        // Needs build() first, since the Dialog does not exist before it.
        dialog.setCancelable(cancel);
        return this;
    }

    public IOSAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        return setPositiveButton(text, -1, listener);
    }

    public IOSAlertDialog setPositiveButton(String text, int color, final View.OnClickListener listener) {
        hasPosButton = true;
        if ("".equals(text)) {
            posButton.setText("");
        } else {
            posButton.setText(text);
        }
        // -1 asks for the default orange; any other value is used as an ARGB color.
        if (color == -1) {
            color = Color.parseColor("#ff6600");
        }

        posButton.setTextColor(color);
        // Replaces any earlier click listener. The wrapper runs the caller's listener, which may
        // be null, and then dismisses.
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        return this;
    }

    public IOSAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        return setNegativeButton(text, -1, listener);
    }

    public IOSAlertDialog setNegativeButton(String text, int color, final View.OnClickListener listener) {
        hasNegButton = true;
        if ("".equals(text)) {
            negButton.setText("");
        } else {
            negButton.setText(text);
        }
        // -1 selects the default gray for the negative button.
        if (color == -1) {
            color = Color.parseColor("#666666");
        }
        negButton.setTextColor(color);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        return this;
    }

    private void updateViews() {
        // With neither a title nor a message, an empty title is still shown so the card keeps its
        // header area.
        if (!hasTitle && !hasMessage) {
            titleView.setText("");
            titleView.setVisibility(View.VISIBLE);
        }

        if (hasTitle) {
            titleView.setVisibility(View.VISIBLE);
        }

        if (hasMessage) {
            messageView.setVisibility(View.VISIBLE);
        }

        // With no buttons set, the positive button becomes a full-width button with empty text
        // whose only action is to dismiss, so the dialog can still be closed.
        if (!hasPosButton && !hasNegButton) {
            posButton.setText("");
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.alert_dialog_selector);
            posButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // With both buttons, the negative one gets the left-side background and the positive one
        // the right-side background, with the divider between them.
        if (hasPosButton && hasNegButton) {
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.alert_dialog_right_selector);

            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.alert_dialog_left_selector);

            lineView.setVisibility(View.VISIBLE);

        }

        // A single positive button takes the full-width background.
        if (hasPosButton && !hasNegButton) {
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.alert_dialog_selector);
        }

        if (!hasPosButton && hasNegButton) {
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.alert_dialog_selector);
        }
    }

    public void show() {
        // Visibility is applied only here, so changes made after show() take effect on the next
        // show(). Views made visible earlier stay visible unless reset() runs.
        updateViews();
        dialog.show();
    }

    public boolean isShowing() {
        // Returns false before build(), when no Dialog exists yet.
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds, configures and immediately shows a cancelable message dialog with both buttons, so
     * the returned instance is already visible. No title is set, so updateViews() shows an empty
     * title.
     */
    public static IOSAlertDialog createTwoButtonDialog(Context context, String msg, String negText, View.OnClickListener negListener, String posText, View.OnClickListener posListener) {
        IOSAlertDialog iosAlertDialog = new IOSAlertDialog(context).build();
        iosAlertDialog.reset().setCancelable(true).setMessage(msg).setNegativeButton(negText, negListener).setPositiveButton(posText, posListener).show();
        return iosAlertDialog;
    }

    /**
     * Single-button variant: its one button is the negative one, drawn with the full-width
     * background.
     */
    public static IOSAlertDialog createOneButtonDialog(Context context, String msg, String negText, View.OnClickListener negListener) {
        IOSAlertDialog iosAlertDialog = new IOSAlertDialog(context).build();
        iosAlertDialog.reset().setCancelable(true).setMessage(msg).
                setNegativeButton(negText, negListener).show();
        return iosAlertDialog;
    }

    public static IOSAlertDialog createTwoButtonDialogWithTitle(Context context, String title, String msg, String negText, View.OnClickListener negListener, String posText, View.OnClickListener posListener) {
        IOSAlertDialog iosAlertDialog = new IOSAlertDialog(context).build();
        // setTitle comes last in the chain, which still works because all layout decisions wait
        // until show().
        iosAlertDialog.reset().setCancelable(true).setMessage(msg).setNegativeButton(negText, negListener).setPositiveButton(posText, posListener).setTitle(title).show();
        return iosAlertDialog;
    }

}
