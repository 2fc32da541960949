/*
 * Shows a grid of emoji characters followed by one delete cell, and hands taps to a listener set
 * by the host page. The click handler and the adapter both derive positions from
 * EMOJI_CODE_POINTS: indexes below its length are emoji, and the index equal to its length is
 * delete. The show and hide methods toggle the fragment's own view and the system keyboard
 * independently, so the host chooses the order of switching, for example hiding the soft keyboard
 * before showing the grid.
 */
package cn.dordator.news.emoji;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * 表情键盘：一格一个表情字符，最后一格是删除键。点击经 OnEmojiClickListener 交给输入框所在的页面。
 * 也负责在表情键盘和系统软键盘之间切换。
 */
public class EmojiKeyboardFragment extends Fragment {

    /**
     * Twenty emoji plus the delete cell make 21 cells, three full rows of 7.
     */
    private static final int COLUMNS = 7;

    /**
     * Stored as code points, not chars: values above 0xFFFF need a surrogate pair, which is why
     * emojiAt uses Character.toChars.
     */
    private static final int[] EMOJI_CODE_POINTS = {
            0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E,
            0x1F62D, 0x1F621, 0x1F631, 0x1F634, 0x1F914, 0x1F44D, 0x1F44F,
            0x1F64F, 0x1F4AA, 0x2764, 0x1F339, 0x1F389, 0x1F525
    };

    /**
     * Used only as the label of the last cell; taps on that cell are routed by position, not by
     * this text.
     */
    private static final String DELETE_KEY = "\u232B";

    private OnEmojiClickListener onEmojiClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridView = new GridView(getActivity());
        gridView.setNumColumns(COLUMNS);
        gridView.setAdapter(new EmojiAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps made before a listener is set are dropped.
                if (onEmojiClickListener == null) {
                    return;
                }
                // Position 0 builds an Emojicon from the first code point. Position 20, equal to
                // the table length, is the delete cell.
                if (position < EMOJI_CODE_POINTS.length) {
                    onEmojiClickListener.onEmojiClick(new Emojicon(emojiAt(position)));
                } else {
                    onEmojiClickListener.onDeleteButtonClick(view);
                }
            }
        });
        return gridView;
    }

    public void setOnEmojiClickListener(OnEmojiClickListener onEmojiClickListener) {
        this.onEmojiClickListener = onEmojiClickListener;
    }

    /**
     * 表情键盘当前是否显示在屏幕上（它所在的容器也要可见）。
     */
    public boolean isEmojiKeyboardVisible() {
        // isShown also requires the view to be attached and every ancestor visible, so a visible
        // grid in a hidden container reports false.
        return getView() != null && getView().isShown();
    }

    public void showEmojiKeyboard() {
        // getView is null before onCreateView and after the view is destroyed; these calls then do
        // nothing.
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    public void hideEmojiKeyboard() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    /**
     * 让输入框获得焦点并弹出系统软键盘。
     */
    public void showSoftKeyboard(EditText editText) {
        // Focus comes first so the input method has a focused editor to attach to.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 收起系统软键盘。
     */
    public void hideSoftKeyboard() {
        // hideSoftInputFromWindow needs a window token, taken from the focused view. With no
        // activity or no focus, it returns early.
        if (getActivity() == null || getActivity().getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    private static String emojiAt(int position) {
        return new String(Character.toChars(EMOJI_CODE_POINTS[position]));
    }

    private class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell holds the delete key.
            return EMOJI_CODE_POINTS.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // The extra position returns the delete label, so getView can set text the same way
            // for every cell.
            return position < EMOJI_CODE_POINTS.length ? emojiAt(position) : DELETE_KEY;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the padding, gravity and size set when they were created; only
            // the text is reset for each position.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(parent.getContext());
                // 8 dip converted to pixels for the current density, for example 16 px at density
                // 2.
                int padding = DensityUtils.dip2px(parent.getContext(), 8);
                cell.setPadding(0, padding, 0, padding);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
            }
            cell.setText((String) getItem(position));
            return cell;
        }
    }
}
