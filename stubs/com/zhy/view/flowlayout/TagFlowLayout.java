/*
 * Stand-in for FlowLayout (com.zhy.view.flowlayout), which no registry serves: the members the app
 * calls, written from their callers.
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * A FlowLayout whose children come from a {@link TagAdapter}. Tapping a tag selects or deselects
 * it; a selected tag is in the checked state (state_checked for its background). With a maximum
 * of one, tapping another tag moves the selection; with a larger maximum, taps past it are
 * ignored; -1 means no maximum.
 */
public class TagFlowLayout extends FlowLayout {

    private TagAdapter<?> adapter;
    private int maxSelectCount = -1;
    private final Set<Integer> selected = new HashSet<Integer>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSelectCount(int count) {
        maxSelectCount = count;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setOwner(this);
        onChanged();
    }

    void onChanged() {
        removeAllViews();
        selected.clear();
        selected.addAll(adapter.getPreCheckedList());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tag = makeTag(this, adapter, i);
            final TagView tagView = new TagView(getContext());
            tag.setDuplicateParentStateEnabled(true);
            ViewGroup.LayoutParams tagParams = tag.getLayoutParams();
            if (tagParams instanceof MarginLayoutParams) {
                tagView.setLayoutParams(new MarginLayoutParams((MarginLayoutParams) tagParams));
                tag.setLayoutParams(new FrameLayout.LayoutParams(tagParams.width, tagParams.height));
            }
            tagView.addView(tag);
            tagView.setChecked(selected.contains(i));
            final int position = i;
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagClicked(tagView, position);
                }
            });
            addView(tagView);
        }
    }

    private static <T> View makeTag(FlowLayout parent, TagAdapter<T> adapter, int position) {
        return adapter.getView(parent, position, adapter.getItem(position));
    }

    private void onTagClicked(TagView tagView, int position) {
        if (tagView.isChecked()) {
            tagView.setChecked(false);
            selected.remove(position);
            return;
        }
        if (maxSelectCount == 1 && selected.size() == 1) {
            int previous = selected.iterator().next();
            ((TagView) getChildAt(previous)).setChecked(false);
            selected.clear();
        } else if (maxSelectCount > 0 && selected.size() >= maxSelectCount) {
            return;
        }
        tagView.setChecked(true);
        selected.add(position);
    }

    /** Holds one tag view and carries its checked state. */
    private static class TagView extends FrameLayout implements Checkable {

        private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
        private boolean checked;

        TagView(Context context) {
            super(context);
        }

        @Override
        public void setChecked(boolean checked) {
            if (this.checked != checked) {
                this.checked = checked;
                refreshDrawableState();
            }
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            int[] state = super.onCreateDrawableState(extraSpace + 1);
            if (checked) {
                mergeDrawableStates(state, CHECKED_STATE_SET);
            }
            return state;
        }
    }
}
