/*
 * Builds a preference row with a title, a summary and a checkbox, whose initial values come from
 * the "preference" styleable in XML. A click anywhere on the row flips the checkbox and then
 * reports the new state to an optional listener. setChecked and setEnabled act directly on the
 * checkbox.
 */
package cn.dordator.news.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import cn.dordator.news.R;
import cn.dordator.news.widget.CombinedBaseView;

/**
 * 带选择框的偏好Widget<br>
 * 包括标题、描述及一个选择框的整体按钮
 */
public class CheckBoxPreference extends CombinedBaseView {
	/**
	 * 要显示的标题文本
	 */
	private String title;
	/**
	 * 要显示的描述文本
	 */
	private String summary;

	/**
	 * Initial state read from XML; it is applied to the checkbox in initViews and not updated
	 * afterwards.
	 */
	private boolean checked = false;

	private CompoundButton.OnCheckedChangeListener checkedChangeListener;

	/**
	 * CheckBoxPreference构造函数(非程序引用构造函数)
	 * 
	 * @param context
	 *            用于资源的访问
	 * @param attrs
	 *            用于获取此组件自定义的属性
	 */
	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Indexes 0, 1 and 2 are read as title, summary and checked. A missing title or summary
		// becomes an empty string.
		TypedArray tarray = this.getContext().obtainStyledAttributes(attrs,
				R.styleable.preference, 0, 0);
		title = tarray.getString(0);
		summary = tarray.getString(1);
		checked = tarray.getBoolean(2, false);
		if (title == null)
			title = "";
		if (summary == null)
			summary = "";
		tarray.recycle();
	}

	/**
	 * 设置checkbox是否被选中
	 * 
	 * @param checked
	 *            是否被选中
	 */
	public void setChecked(boolean checked) {
		// Changes only the checkbox, not the checked field, and does not call the change listener.
		query.id(R.id.checkbox).getCheckBox()
				.setChecked(checked);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		query.id(R.id.checkbox).getCheckBox()
				.setEnabled(enabled);
	}

	/**
	 * 处理组件初始化
	 * 
	 * @see cn.dordator.news.widget.CombinedBaseView#initViews(android.content.Context)
	 * @param context
	 */
	@Override
	protected void initViews(Context context) {
		query.clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new state is taken from the checkbox itself, so it stays correct after
				// setChecked changes the box directly.
				boolean newState = !query
						.id(R.id.checkbox).isChecked();
				query.id(R.id.checkbox).checked(
						newState);
				// The listener gets the checkbox view and the new state, only after the box has
				// already been updated.
				if (checkedChangeListener instanceof CompoundButton.OnCheckedChangeListener)
					checkedChangeListener.onCheckedChanged(query.id(
							R.id.checkbox).getCheckBox(), newState);
			}
		});
		query.id(R.id.title).text(title);
		query.id(R.id.summary).text(summary);
		query.id(R.id.checkbox).checked(checked);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.widget_pref_checkbox;
	}

	/**
	 * @param listener
	 *            the checkedChangeListener to set
	 */
	public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.checkedChangeListener = listener;
	}
}
