/*
 * Static helpers that work on an EditText's Editable at its selection. backspace removes either
 * the selection or one code point before the cursor, input replaces the selection with an emoji,
 * and displayEmoji wraps the text unchanged in a SpannableString.
 */
package cn.dordator.news.emoji;

import android.content.res.Resources;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.EditText;

/**
 * 表情输入和显示的工具方法。
 */
public class InputHelper {

    /**
     * 删除光标前的一个字符（一个表情算一个字符）；有选中内容时删除选中内容。
     */
    public static void backspace(EditText editText) {
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0 || end < 0) {
            return;
        }
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            // Steps back by code point rather than by char, so an emoji stored as a surrogate pair
            // is removed whole; e.g. with the cursor at 2 after one such emoji, 0 to 2 is deleted
            // instead of half of it.
            text.delete(Character.offsetByCodePoints(text, start, -1), start);
        }
    }

    /**
     * 在光标处插入表情，替换选中的内容。
     */
    public static void input(EditText editText, Emojicon emojicon) {
        // A negative selection is clamped to 0, so with no cursor the emoji is inserted at the
        // start.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /**
     * 把文字转成可显示表情的 Spannable。表情都是 Unicode 字符，系统字体直接画出，不需要替换；
     * null 当作空文字。
     */
    public static Spannable displayEmoji(Resources res, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
