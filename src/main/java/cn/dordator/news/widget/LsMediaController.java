/*
 * A MediaController that shows a title header over the activity's content and swaps the
 * framework's seek bar for one inflated from R.layout.video_seekbar. It also adds an image button
 * that finishes the activity. setAnchorView builds a fresh header and, through reflection on
 * MediaController's private fields mRoot, mProgress and mSeekListener, puts the new bar in the old
 * one's slot so the framework keeps updating it and seeking from it. show and hide add and remove
 * the header in android.R.id.content, keeping it in step with the controller. Exceptions during
 * the swap are caught and dropped, and steps already done stay in place.
 */
package cn.dordator.news.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dordator.news.R;

import java.lang.reflect.Field;

public class LsMediaController extends MediaController {

    /**
     * Header view, inflated again on every setAnchorView and attached to the content view only
     * while the controller is shown.
     */
    private View titleView;


    private String title;

    private Activity activity;

    public LsMediaController(Activity context, String title) {
        super(context);
        this.activity = context;
        this.title = title;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // Detaches the previous header before building a new one, so repeated anchoring does not
        // leave copies on screen.
        if (titleView != null && titleView.getParent() != null)
            ((ViewGroup) titleView.getParent()).removeView(titleView);
        titleView = LayoutInflater.from(getContext()).inflate(
                R.layout.video_title, null);
        TextView tvTitle = (TextView) titleView.findViewById(R.id.txtTitle);
        tvTitle.setText(title);

        TextView txtBack = (TextView) titleView.findViewById(R.id.txtBack);
        try {
            SeekBar seekbar = (SeekBar) LayoutInflater.from(getContext())
                    .inflate(R.layout.video_seekbar, null);
            Field mRootField = MediaController.class
                    .getDeclaredField("mRoot");
            mRootField.setAccessible(true);
            // mRoot is the controller's inflated layout; it is searched for the row that holds the
            // stock seek bar.
            ViewGroup mRoot = (ViewGroup) mRootField.get(this);

            ViewGroup vgParent = findSeekBarParent(mRoot);
            // Starts at 1 in case no direct SeekBar child is found. For example, children [pause,
            // time, seekbar, time] give index 2.
            int index = 1;
            for (int i = 0; i < vgParent.getChildCount(); i++) {
                if (vgParent.getChildAt(i) instanceof SeekBar) {
                    index = i;
                    break;
                }
            }
            // 删除视频原bar
            vgParent.removeViewAt(index);
            // 增加自定义的seekbar
            LinearLayout.LayoutParams lliparamsSeek = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lliparamsSeek.weight = 1;
            lliparamsSeek.setMargins(0, 3, 0, 0);
            lliparamsSeek.gravity = Gravity.CENTER_VERTICAL;
            // The new bar takes the old one's slot with weight 1, so it fills the width left in
            // the row.
            vgParent.addView(seekbar, index, lliparamsSeek);
            // getChildAt returns null outside the range, so these checks skip a missing neighbour.
            // Existing neighbours are centred to line up with the new bar.
            if (index > 0 && vgParent.getChildAt(index - 1) != null)// 如果播放按钮不是最左侧
                ((LinearLayout.LayoutParams) vgParent.getChildAt(index - 1)
                        .getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            if (vgParent.getChildAt(index + 1) != null)// 如果播放按钮不是最右侧
                ((LinearLayout.LayoutParams) vgParent.getChildAt(index + 1)
                        .getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            // 增加自定义的按钮
            ImageView imgBtn = new ImageView(activity);
            imgBtn.setImageResource(R.mipmap.videoplay);
            // Inserted two places after the bar's slot, after the view that follows the bar.
            vgParent.addView(imgBtn, index + 2);
            imgBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.finish();

                }
            });
            // 重新赋值seekbar
            Field field_mProgress = MediaController.class
                    .getDeclaredField("mProgress");
            field_mProgress.setAccessible(true);
            // Pointing mProgress at the new bar lets the framework's progress updates reach it.
            // The framework's own seek listener is reused, so dragging seeks as before.
            field_mProgress.set(this, seekbar);
            Field field_mSeekListener = MediaController.class
                    .getDeclaredField("mSeekListener");
            field_mSeekListener.setAccessible(true);
            SeekBar.OnSeekBarChangeListener seekListener = (SeekBar.OnSeekBarChangeListener) field_mSeekListener
                    .get(this);
            seekbar.setOnSeekBarChangeListener(seekListener);
        } catch (NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException e) {

        } catch (Exception ex) {

        }


    }

    /**
     * 查找原seekbar的父类控件
     *
     * @param vg
     * @return
     */
    private ViewGroup findSeekBarParent(ViewGroup vg) {
        // Depth-first search that returns the parent of the first SeekBar met directly among a
        // group's children, or null when the tree has none.
        ViewGroup vgParent = null;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof SeekBar) {
                vgParent = (ViewGroup) v.getParent();
                break;
            } else if (v instanceof ViewGroup) {
                vgParent = findSeekBarParent((ViewGroup) v);
            }
        }
        return vgParent;
    }

    @Override
    public void show(int timeout) {
        // Remove-then-add keeps a single copy of the header and places it last, on top of the
        // content. Removing a view that is not a child does nothing.
        super.show(timeout);

        // android.R.id.content is
        // LayoutParams.FILL_PARENT by default
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .removeView(titleView);
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .addView(titleView);

    }

    @Override
    public void hide() {
        // Removes the header whenever the framework hides the controller.
        super.hide();
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .removeView(titleView);
    }
}
