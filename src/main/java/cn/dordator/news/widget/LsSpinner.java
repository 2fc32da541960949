/*
 * Spinner backed by a SimpleAdapter over a list of maps, showing each map's titleKey value and
 * matching rows by the number under idKey. The selection is tracked locally by an item-selected
 * handler bound by name through AQuery, and by setSelectedID and setSelectedTitle, so both getters
 * read selectedItem rather than the spinner. setData replaces the list on the UI thread and picks
 * the selected item again by position.
 */
package cn.dordator.news.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import cn.dordator.news.common.Q;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LsSpinner extends Spinner {

    protected com.androidquery.AQuery query = Q.createQuery(this);
    protected SimpleAdapter adapter;
    /**
     * The adapter holds this same list instance, so setData changes it in place rather than
     * replacing it.
     */
    protected List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    protected int textViewId = android.R.id.text1;
    protected int itemLayoutId = android.R.layout.simple_spinner_item;
    protected int dropDownLayoutId = android.R.layout.simple_spinner_dropdown_item;
    protected String titleKey = "title";
    protected String idKey = "id";
    /**
     * -1 means no selection; setData picks selectedItem again by this index, so across data
     * changes a selection follows position, not id.
     */
    protected int selectedPosition = -1;
    protected Map<String, Object> selectedItem = null;
    /**
     * Incremented on each selection callback and never reset.
     */
    protected int fireCount = 0;

    public LsSpinner(Context context) {
        super(context);
        init();
    }

    private void init() {
        items.clear();
        // Binds each map's titleKey value to textViewId in every row.
        adapter = new SimpleAdapter(getContext(), items, itemLayoutId,
                new String[]{titleKey}, new int[]{textViewId});
        adapter.setDropDownViewResource(dropDownLayoutId);
        setAdapter(adapter);
        query.itemSelected(this, "onHandleItemSelected");
    }

    public void onHandleItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        fireCount++;
        selectedPosition = pos;
        if (pos < items.size() && pos >= 0) {
            selectedItem = items.get(pos);
        } else {
            selectedItem = null;
        }
    }

    public void setData(final List<Map<String, Object>> data) {
        // getContext must be an Activity for the cast; the list is changed and
        // notifyDataSetChanged called on the UI thread.
        Q.runOnUiThread(((Activity) getContext()),
                new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(data);
                        // For example, selectedPosition 4 with 3 new items clears selectedItem;
                        // the spinner's own selection is not changed here.
                        if (selectedPosition < items.size() && selectedPosition >= 0) {
                            selectedItem = items.get(selectedPosition);
                        } else {
                            selectedItem = null;
                        }
                        adapter.notifyDataSetChanged();
                    }

                });

    }

    public void setSelectedID(int selectedID) {
        // Negative IDs are ignored, so the -1 that getSelectedID returns for no selection cannot
        // select anything; each item needs a Number under idKey for the cast below.
        if (selectedID >= 0) {
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = items.get(i);
                if (((Number) item.get(idKey)).intValue() == selectedID) {
                    selectedPosition = i;
                    selectedItem = item;
                    setSelection(selectedPosition);
                    break;
                }
            }
        }
    }

    public int getSelectedID() {
        return selectedItem == null ? -1 : ((Number) selectedItem.get(idKey)).intValue();
    }

    public void setSelectedTitle(String title) {
        if (title != null) {
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = items.get(i);
                if (title.equals((String) item.get(titleKey))) {
                    selectedPosition = i;
                    selectedItem = item;
                    setSelection(selectedPosition);
                    break;
                }
            }
        }
    }

    public String getSelectedTitle() {
        return selectedItem == null ? null : (String) selectedItem.get(titleKey);
    }

    public int getFireCount() {
        return fireCount;
    }
}
