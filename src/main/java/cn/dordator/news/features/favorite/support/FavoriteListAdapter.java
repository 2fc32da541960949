/*
 * Binds each favorite row's title, formatted time and checkbox, and records which rows are checked
 * as a set of the row maps themselves. The checkbox is visible only while the adapter is editable.
 * Each tap updates the set and then calls the listener. selectAll, clearChecked and setEditable
 * change the set and redraw every row.
 */
package cn.dordator.news.features.favorite.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.widget.LsSimpleAdapter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FavoriteListAdapter extends LsSimpleAdapter {
    /**
     * HashSet uses map equality, so two rows with identical contents count as one entry.
     */
    private final Set<Map<String, Object>> checkedItems;
    private final OnCheckedChangeListener checkListener;
    private boolean editable = false;

    public FavoriteListAdapter(Context context, OnCheckedChangeListener checkListener) {
        super(context);
        setItemLayout(R.layout.item_favorite);
        // Keys and view ids pair up by position, so both arrays must keep the same order and
        // length.
        setMapping(new String[]{"title", "_time", "_is_editing"}, new int[]{R.id.title, R.id.time, R.id.checkbox});
        this.checkListener = checkListener;
        this.checkedItems = new HashSet<Map<String, Object>>();
    }

    public Set<Map<String, Object>> getCheckedItems() {
        // Returns the live set, so callers see later changes and can change it too.
        return checkedItems;
    }

    public void selectAll() {
        // Adds every current row; any rows already checked stay checked.
        checkedItems.addAll(getItems());
        notifyDataSetChanged();
    }

    public void clearChecked() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Switching mode in either direction drops the previous selection.
        checkedItems.clear();

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        convertView = super.getView(position, convertView, parentView);
        // Reads the row map for this position, which is the same object stored in checkedItems.
        final Map<String, Object> item = (Map<String, Object>) getItems().get(position);
        // INVISIBLE keeps the checkbox's space in the layout. The checked state and click handler
        // are reapplied on every bind because recycled views still carry the previous row's state.
        Q.createQuery(convertView).id(R.id.checkbox).visibility(editable ? View.VISIBLE : View.INVISIBLE).checked(checkedItems.contains(item))
                .clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read inside the click handler, so this is the state after the tap toggled the
                // box.
                final boolean isChecked = Q.createQuery(view).isChecked();
                if (isChecked) {
                    checkedItems.add(item);
                } else {
                    checkedItems.remove(item);
                }
                // The listener is called only after the set is updated, so it sees the new
                // selection.
                checkListener.onCheckedChanged(item, (CheckBox) view, isChecked);
            }
        });

        return convertView;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Map<String, Object> item, CompoundButton button, boolean checked);
    }
}
