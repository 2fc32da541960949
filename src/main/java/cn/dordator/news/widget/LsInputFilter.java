/*
 * Lets every edit through untouched: filter returns null, which tells the framework to keep the
 * typed text as it is.
 */
package cn.dordator.news.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 评论输入框的输入过滤器。输入按原样接受：字数由页面自己计数提示，表情来自表情键盘，
 * 都不在这里截断或替换。
 */
public class LsInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return null;
    }
}
