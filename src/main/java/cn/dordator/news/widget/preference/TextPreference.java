/*
 * Builds a display-only preference row whose title and summary come from the "preference"
 * styleable in XML. Clicks on the row go to an optional listener, and the setters update both the
 * stored text and the view.
 */
package cn.dordator.news.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.widget.CombinedBaseView;

/**
 * 具有标题及描述的文字显示型Widget<br>
 * 其实就是一个GroupView，文本在其中显示
 */
public class TextPreference extends CombinedBaseView {
	/**
	 * 要显示的标题文本
	 */
	private String title;
	/**
	 * 要显示的描述文本
	 */
	private String summary;

	/**
	 * 
	 * @param context
	 * @param attrs
	 *            xml中设置的属性
	 */
	public TextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Indexes 0 and 1 are read as title and summary; a missing value becomes an empty string.
		TypedArray tarray = this.getContext().obtainStyledAttributes(attrs,
				R.styleable.preference, 0, 0);
		title = tarray.getString(0);
		summary = tarray.getString(1);
		if (title == null)
			title = "";
		if (summary == null)
			summary = "";
		tarray.recycle();
	}

	/**
	 * instanceof in the click handler is false for null, so clicks are ignored until this is set.
	 */
	private OnClickListener viewClickListener;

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
				if (viewClickListener instanceof OnClickListener)
					viewClickListener.onClick(v);
			}
		});
		query.id(R.id.title).text(title);
		query.id(R.id.summary).text(summary);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.widget_pref_text;
	}

	/**
	 * 设置标题文本
	 * 
	 * @param title
	 *            要设置的标题文本
	 */
	public void setTitle(String title) {
		// Unlike the constructor, this stores a null title as-is.
		this.title = title;
		query.id(R.id.title).text(title);
	}

	/**
	 * 设置描述文本
	 * 
	 * @param summary
	 *            要设置的描述文本
	 */
	public void setSummary(String summary) {
		this.summary = summary;
		query.id(R.id.summary).text(summary);
	}

	/**
	 * 设置view的点击监听事件
	 * @param l 要设置的view的点击监听器
	 */
	public void setOnViewClickListener(View.OnClickListener l) {
		viewClickListener = l;
	}
}
