/*
 * Callback pair a keyboard uses to report an emoji tap or a delete-key press.
 */
package cn.dordator.news.emoji;

import android.view.View;

/**
 * 表情键盘的点击回调：点了一个表情，或点了删除键。
 */
public interface OnEmojiClickListener {

    void onEmojiClick(Emojicon emojicon);

    void onDeleteButtonClick(View view);
}
