/*
 * Builds a bottom sheet in code. builder() creates the dialog, with an empty column for items
 * above a separate cancel row; addSheetItem queues items, and show() turns the queue into rows and
 * shows the dialog. dialog and itemsLayout stay null until builder() runs, and setCancelable,
 * setCanceledOnTouchOutside and show all use them. The item list is kept: each show() clears the
 * rows and rebuilds them from every item added so far.
 */
package cn.dordator.news.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的操作列表：builder() 之后 addSheetItem(..) 添加选项，show() 显示。
 * 选项的序号从 1 开始，按添加的顺序排列；点击选项或"取消"后关闭。
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		/**
		 * Each color is a hex string turned into a color by Color.parseColor in createItemView.
		 */
		Blue("#037BFF"), Red("#FD4A2E"), Black("#333333");

		private final String name;

		SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public interface OnSheetItemClickListener {
		/**
		 * @param which 被点击选项的序号，从 1 开始
		 */
		void onClick(int which);
	}

	private static class SheetItem {
		final String name;
		final OnSheetItemClickListener listener;
		final SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
			this.name = name;
			this.color = color;
			this.listener = listener;
		}
	}

	private final Activity activity;
	private Dialog dialog;
	private LinearLayout itemsLayout;
	private final List<SheetItem> sheetItems = new ArrayList<SheetItem>();
	private SheetItemColor itemColor = SheetItemColor.Blue;

	public ActionSheetDialog(Activity activity) {
		this.activity = activity;
	}

	public ActionSheetDialog builder() {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// A minimum width of the screen's width in pixels makes the sheet span the screen.
		root.setMinimumWidth(activity.getResources().getDisplayMetrics().widthPixels);
		root.setBackgroundColor(Color.parseColor("#EEEEEE"));

		itemsLayout = new LinearLayout(activity);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(itemsLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView cancel = createItemView("取消", SheetItemColor.Black.getName());
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
		// The 8 dp gap lets the root's background show between the items and the cancel row.
		cancelParams.topMargin = dp(8);
		root.addView(cancel, cancelParams);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		// Bottom-left gravity with x and y at 0 puts the sheet flush in the screen's bottom-left
		// corner.
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		window.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * 没有指定颜色的选项使用的颜色
	 */
	public ActionSheetDialog setItemColor(SheetItemColor color) {
		this.itemColor = color;
		return this;
	}

	public ActionSheetDialog addSheetItem(String name, SheetItemColor color,
			OnSheetItemClickListener listener) {
		sheetItems.add(new SheetItem(name, color, listener));
		return this;
	}

	public void show() {
		itemsLayout.removeAllViews();
		for (int i = 0; i < sheetItems.size(); i++) {
			// Example: the third item added reports which = 3. Its listener runs before the dialog
			// is dismissed.
			final int which = i + 1;
			final SheetItem item = sheetItems.get(i);
			// An item added without a color takes itemColor as it stands at show() time, so
			// setItemColor called after addSheetItem still applies.
			SheetItemColor color = item.color == null ? itemColor : item.color;
			TextView textView = createItemView(item.name, color.getName());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.listener != null) {
						item.listener.onClick(which);
					}
					dialog.dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
			if (i > 0) {
				// A 1-pixel gap, in raw pixels and not dp, lets the root's background show as a
				// divider between rows.
				params.topMargin = 1;
			}
			itemsLayout.addView(textView, params);
		}
		dialog.show();
	}

	private TextView createItemView(String text, String color) {
		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setTextColor(Color.parseColor(color));
		textView.setBackgroundColor(Color.WHITE);
		return textView;
	}

	/**
	 * The conversion truncates toward zero.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				activity.getResources().getDisplayMetrics());
	}
}
