/*
 * Stand-in for FlowLayout (com.zhy.view.flowlayout), which no registry serves: the members the app
 * calls, written from their callers.
 */
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Supplies the tags of a {@link TagFlowLayout}: one view per data item, and which start selected. */
public abstract class TagAdapter<T> {

    private final List<T> data;
    private final Set<Integer> selected = new HashSet<Integer>();
    private TagFlowLayout owner;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /** Makes the view of one tag. */
    public abstract View getView(FlowLayout parent, int position, T t);

    /** Selects the tags at these positions, in place of the earlier selection. */
    public void setSelectedList(int... positions) {
        selected.clear();
        for (int position : positions) {
            selected.add(position);
        }
        notifyDataChanged();
    }

    Set<Integer> getPreCheckedList() {
        return selected;
    }

    /** Rebuilds the tags of the layout this adapter is set on. */
    public void notifyDataChanged() {
        if (owner != null) {
            owner.onChanged();
        }
    }

    void setOwner(TagFlowLayout owner) {
        this.owner = owner;
    }
}
