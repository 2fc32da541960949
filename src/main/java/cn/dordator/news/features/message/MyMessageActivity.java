/*
 * Shows the logged-in user's messages and lets the user select and delete them. onRunCreateAdapter
 * builds a MessageListAdapter over the shared messages list, and onRunFirstFix refills that list
 * from AppContext.messageManager. The single action bar item cycles its title through delete,
 * select all and cancel, and its click handler reads that title to pick the next step. The delete
 * button is enabled only while the selection is non-empty. Opening a message sets its status to 2;
 * leaving the screen sets status 2 on every message the user can see.
 */
package cn.dordator.news.features.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Message;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.message.support.MessageListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsSimpleAdapterList;

import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.List;

public class MyMessageActivity extends BaseActivity{
	
	/**
	 * Assigned in onRunCreateAdapter; the click handlers below dereference it.
	 */
	private MessageListAdapter adapter;
	private ActionBarItem actionBarItem;
	
	
	/**
	 * Called by the adapter after a row checkbox is clicked.
	 */
	public interface OnCheckedChangeListener {
		
		public void onCheckedChanged(Message message, CompoundButton buttonView,
				boolean isChecked);
		
	}
	
	/**
	 * The adapter holds this same list instance, so it is refilled in place with clear and addAll
	 * rather than replaced.
	 */
	private List<Message> messages;


	private LsSimpleAdapterList adapterList;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Uses updateStatusByUser, which leaves the addon count alone; only updateStatus with
		// status 2 decrements it.
		AppContext.messageManager.updateStatusByUser(Utils.toLongSafe(AppContext.getProperty("app.data.user_uid")), 2);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_mymessage);
		setTitle("我的消息");
		
		messages = new ArrayList<Message>();
		
		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		adapterList.setCacheOptions(null, 0, 0);
		adapterList.setCanRefresh(false);
		adapterList.setupView();
		
		actionBarItem = addActionBarItem(R.string.btn_delete);
		
		aq.id(R.id.cancel).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setDeleteMode(false);
			}
			
		});
		
		// Built once and reused for each delete click; confirming deletes a copy of the selection
		// and reloads the list.
		final AlertDialog dialog = UIHelper.createDialogBuilder(getActivity()).setMessage("您确定要删除已选消息吗?").setTitle(R.string.app_name)
				.setNeutralButton(R.string.btn_cancel, 
						new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
						}).setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AppContext.messageManager.deleteMessages(new ArrayList<Message>(adapter.getSelectedMessages()));
										onRunFirstFix();
									}
				}).create();
		aq.id(R.id.delete).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With nothing selected the click is ignored and no dialog appears.
				if(adapter.getSelectedMessages().size()>0){
					dialog.show();
				}
			}
		});
	}

	@Override
	protected View getScrollableView() {
		return adapterList.getListView();
	}
	
	public void onHandleItemClicked(Object obj) {
		Message message = (Message) Q.cast(obj);
		
		// Status 2 is the value the adapter draws in gray and the one for which updateStatus
		// decrements the count.
		AppContext.messageManager.updateStatus(Utils.toLongSafe(message.getId()), 2);
		message.setStatus(2);
		// Redraws at once so the row shows its new status before the uri opens.
		adapter.notifyDataSetChanged();

		Q.openUri(getContext(), Uri.parse(message.getUri()), null);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// With an empty list the click does nothing, but it is still reported as handled.
		if(messages.size()>0){
			// The item's content description serves as the state: delete enters delete mode,
			// select all selects every row, cancel clears the selection.
			CharSequence title = actionBarItem.getContentDescription();
			if(getResources().getString(R.string.btn_delete).equals(title)){
				aq.id(R.id.delete).enabled(false);
				setDeleteMode(true);
			}else if (getResources().getString(R.string.btn_select_all).equals(title)) {
				adapter.selectAll();
				setItemTitle(actionBarItem, R.string.btn_cancel);
				aq.id(R.id.delete).enabled(true);
			}else if (getResources().getString(R.string.btn_cancel).equals(title)) {
				adapter.clearSelection();
				setItemTitle(actionBarItem, R.string.btn_select_all);
				aq.id(R.id.delete).enabled(false);
			}
		}
		return true;
	}
	
	private void setDeleteMode(boolean deleteMode) {
		aq.id(R.id.operator_container).visibility(deleteMode? View.VISIBLE: View.GONE);
		
		setItemTitle(actionBarItem, deleteMode? R.string.btn_select_all: R.string.btn_delete);
		// The adapter also clears its selection here, so each mode switch starts with nothing
		// checked.
		adapter.setDeleteMode(deleteMode);
	}

	public ListAdapter onRunCreateAdapter() {
		adapter = new MessageListAdapter(messages, getContext(), new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(Message message, CompoundButton buttonView, boolean isChecked) {
				// Recomputed from the adapter's set after every toggle, so unchecking the last row
				// disables delete again.
				aq.id(R.id.delete).enabled(adapter.getSelectedMessages().size() > 0);
			}
			
		});
		return adapter;
	}
	
	public void onRunFirstFix() {
		messages.clear();
		// listMessages returns at most 100 rows, newest id first.
		messages.addAll(AppContext.messageManager.listMessages(AppContext.getLoginUid()));
		
		adapterList.getAdapterAs(MessageListAdapter.class).notifyDataSetChanged();
		// Reached after deleting every message, for example; delete mode is left so the empty list
		// shows no checkboxes.
		if(messages.size()<=0){
			UIHelper.showToast(getContext(), "尚未有收到的消息");
			setDeleteMode(false);
		}
	}
	
}
