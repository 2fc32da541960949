/*
 * Immutable value holding one emoji string; the string is fixed at construction and read back
 * unchanged.
 */
package cn.dordator.news.emoji;

/**
 * 一个表情：表情键盘上的一格，内容是一个 Unicode 表情字符。
 */
public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
