/*
 * List adapter for Message rows that can show a checkbox column for selection. The selection is a
 * set of Message objects that delete mode, selectAll and clearSelection change, each followed by a
 * redraw. getView stores each row's position in its checkbox tag, and onHandleItemCheckboxClicked,
 * bound by method name, reads it back to update the set and notify the activity's listener.
 */
package cn.dordator.news.features.message.support;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.Format;
import cn.dordator.news.bean.Message;
import cn.dordator.news.common.Q;
import cn.dordator.news.features.message.MyMessageActivity;
import cn.dordator.news.widget.LsBaseListAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends LsBaseListAdapter<Message> {

	private boolean deleteMode = false;

	/**
	 * Taken from the first inflated title, so recycled rows can switch back from gray to the
	 * normal colors.
	 */
	private ColorStateList defaultTitleColors;

	private final MyMessageActivity.OnCheckedChangeListener checkListener;
	/**
	 * getSelectedMessages returns this set itself, so callers see later changes; MyMessageActivity
	 * copies it before deleting.
	 */
	private final Set<Message> selectedMessages;
	
	@SuppressWarnings("unchecked")
	public MessageListAdapter(List<Message> list, Context ctx, MyMessageActivity.OnCheckedChangeListener listener) {
		super(list, ctx);
		
		checkListener = listener;
		selectedMessages = new HashSet<Message>();
	}
	
	public Set<Message> getSelectedMessages() {
		return selectedMessages;
	}
	
	public void selectAll() {
		// Adds every current item; rows already selected are not added twice.
		selectedMessages.addAll(getItems());
		
		notifyDataSetChanged();
	}
	
	public void clearSelection() {
		selectedMessages.clear();
		
		notifyDataSetChanged();
	}
	
	public void setDeleteMode(boolean newMode) {
		deleteMode = newMode;
		selectedMessages.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message item = (Message) getItems().get(position);

		View view = convertView;
		
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
			if (defaultTitleColors == null) {
				defaultTitleColors = ((TextView) view.findViewById(R.id.title)).getTextColors();
			}
			// Bound only on inflation; recycled views keep the handler, and the tag below is
			// refreshed on every call.
			Q.createQuery(view).id(R.id.checkbox).clicked(this, "onHandleItemCheckboxClicked");
		}
		
		// the tag holds the row position for the checkbox click handler
		Q.createQuery(view).id(R.id.checkbox).tag(position).visibility(deleteMode? View.VISIBLE: View.GONE)
				.checked(selectedMessages.contains(item));
		
		Q.createQuery(view).id(R.id.title).text(item.getTitle());
		Q.createQuery(view).id(R.id.time).text(Format.FMT_DATE_FULL_MINUTE.format(item.getCreatedAt().getTime()));
		// The else branch matters for recycled views, which may still carry the gray from an
		// earlier row.
		if(2 == item.getStatus()){
			Q.createQuery(view).id(R.id.title).textColor(getContext().getResources().getColor(R.color.listitem_gray));
		} else if (defaultTitleColors != null) {
			((TextView) view.findViewById(R.id.title)).setTextColor(defaultTitleColors);
		}
		
		return view;
	}
	
	public void onHandleItemCheckboxClicked(View checkbox){
		if (checkbox == null || checkbox.getTag() == null) {
			return;
		}
		int position = ((Number) checkbox.getTag()).intValue();
		// Skips a tag that points past the end of the list.
		if(position >=0 && position < getItems().size()){
			Message item = (Message) getItems().get(position);
			
			// Reads the checkbox state after the click has toggled it.
			boolean isChecked = Q.createQuery(checkbox).isChecked();
			if (isChecked) {
				selectedMessages.add(item);
			} else {
				selectedMessages.remove(item);
			}
			checkListener.onCheckedChanged(item, (CheckBox) checkbox, isChecked);
		}
		
	}
	
}
