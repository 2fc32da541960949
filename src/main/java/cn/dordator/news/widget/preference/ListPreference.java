/*
 * Builds a preference row that, on click, opens a single-choice dialog over items with the stored
 * index preselected. Picking an entry writes its text to the selection view, calls the item
 * listener, closes the dialog and then records the new index.
 */
package cn.dordator.news.widget.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.widget.CombinedBaseView;

/**
 * 带列表选择框的偏好Widget<br>
 * 包括标题、描述、选择框整体按钮及列表选择框
 */
public class ListPreference extends CombinedBaseView {
	/**
	 * 要显示的标题文本
	 */
	private String title;
	/**
	 * 要显示的描述文本
	 */
	private String summary;

	/**
	 * While this is null, clicks on the row do nothing and setCheckedItem ignores every index.
	 */
	private CharSequence[] items;

	private int selectedIndex = 0;

	private DialogInterface.OnClickListener itemClickListener;

	private AlertDialog.Builder dialogBuilder;

	protected ListPreference() {
		super(null);
	}

	@Override
	protected void initViews(Context context) {
		query.clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (items != null) {
					// The builder is created again on each click, so the dialog always preselects
					// the current selectedIndex.
					buildDialog();
					Q.createQuery(
							ListPreference.this.getContext()).show(
							dialogBuilder.create());
				}
			}
		});
		query.id(R.id.title).text(title);
		query.id(R.id.summary).text(summary);
	}

	private void buildDialog() {
		dialogBuilder = UIHelper
				.createDialogBuilder(this.getContext())
				.setTitle(title)
				.setSingleChoiceItems(items, selectedIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								query.id(R.id.selection)
										.text(items[which]);
								// selectedIndex is updated only after the listener runs and the
								// dialog is dismissed, so the listener still sees the previous
								// index.
								itemClickListener.onClick(dialog, which);
								dialog.dismiss();
								selectedIndex = which;
							}
						});
	}

	public void setCheckedItem(int index) {
		// Out-of-range indexes are ignored; with three items, 3 or -1 change nothing. This only
		// sets the dialog's preselection and leaves the selection text unchanged.
		if (items == null || items.length <= index || index < 0)
			return;
		selectedIndex = index;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.widget_pref_list;
	}

}
