/*
 * A top-anchored dialog for editing the user's nickname. showAtAnchor must be called to open it:
 * it loads the stored nickname as the baseline, positions the text field from the anchor
 * rectangle, and pre-selects the current text. A text watcher shows the submit button only for a
 * changed, long enough entry. Submit dismisses and hands the trimmed text to the register list
 * screen. Touching outside goes through cancel, which asks for confirmation when the text differs
 * from the baseline, while the back key dismisses directly.
 */
package cn.dordator.news.features.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class NicknameEditor extends Dialog {

    AQuery query;
    EditText editor;
    /**
     * The baseline nickname, never null after showAtAnchor; cancel and the text watcher both
     * compare against it, so neither may run before showAtAnchor.
     */
    String nickname;

    public NicknameEditor(Context context) {
        super(context, R.style.Theme_pfDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ui_nickname_editor, null, false);
        setContentView(view);

        query = Q.createQuery(view);
        query.id(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
        editor = query.id(R.id.editor).getEditText();
        editor.addTextChangedListener(textWatcher);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Pins the dialog to the top of the screen at full width; together with the soft input
        // flags the keyboard stays open and the content pans rather than resizes.
        lp.gravity = Gravity.TOP;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void cancel() {
        // If the text equals the baseline, the dialog cancels at once. Otherwise a confirmation
        // asks first: the positive button dismisses, discarding the edit, and the negative button
        // keeps the editor open.
        if (nickname.equals(editor.getText().toString())) {
            super.cancel();
        } else {
            AlertDialog.Builder builder = UIHelper.createDialogBuilder(getContext());
            builder.setCancelable(false);
            builder.setTitle("是否取消修改?");
            builder.setPositiveButton("取消修改", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NicknameEditor.this.dismiss();
                }
            });
            builder.setNegativeButton("继续编辑", null);
            Q.createQuery(getContext()).show(builder.create());
        }
    }

    public void showAtAnchor(Rect anchor) {
        // The submit button starts hidden and only reappears through the text watcher once the
        // user makes a qualifying edit.
        query.id(R.id.btn_submit).gone();
        nickname = AppContext.getProperty("app.data._user_nickname");
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        Q.createQuery(getContext()).show(this);
        float left = AQUtility.pixel2dip(AppContext.context, anchor.left);
        float top = AQUtility.pixel2dip(AppContext.context, anchor.top);
        // The right margin is the dip distance from the anchor's right edge to the screen edge,
        // capped at 10. For example, 40 dip of room gives 10, and 6 dip gives 6.
        float right = Math.min(
                AQUtility.pixel2dip(AppContext.context, AppContext.displayMetrics.widthPixels
                        - anchor.right), 10f);
        query.id(R.id.editor).margin(left, top, right, 0);
        editor.setText(AppContext.getProperty("app.data._user_nickname"));
        // Selecting the whole text lets the first keystroke replace the old nickname.
        editor.setSelection(0, editor.getText().length());
    }

    private static JoinPoint.StaticPart joinPoint;

    private static void initJoinPoints() {
        Factory factory = new Factory("NicknameEditor.java",
                NicknameEditor.class);
        // Static descriptor of the no-argument onHandleSubmitClicked, paired per click with a join
        // point for TrackUIEvent.
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                        "onHandleSubmitClicked",
                        "cn.dordator.news.features.profile.NicknameEditor", "", "", "",
                        "void"), 96);
    }

    static {
        initJoinPoints();
    }

    public void onHandleSubmitClicked() {
        // 统计点击事件
        JoinPoint currentPoint = Factory.makeJP(joinPoint, this, this);
        TrackUIEvent.aspectOf().onHandle(joinPoint, currentPoint);
        // The dialog closes before the next activity starts; the trimmed text travels under the
        // String class name as extra key.
        dismiss();
        Intent intent = new Intent().setComponent(Q.getComponent("cn.dordator.news.features.register.RegisterListActivity"));
        intent.putExtra(String.class.getName(), editor.getText().toString().trim());
        getContext().startActivity(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back dismisses without the confirmation that cancel would show, so unsaved edits are
        // dropped silently.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button stays hidden when the text is shorter than 2 characters or is a prefix of
            // the baseline. With baseline "abcd", "ab" and "abcd" hide it, while "abx" shows it.
            if (nickname.startsWith(s.toString()) || s.length() < 2) {
                query.id(R.id.btn_submit).gone();
            } else {
                query.id(R.id.btn_submit).visible();
            }
        }
    };
}
