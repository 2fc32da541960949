/*
 * A row showing a label in text1 and a value in text2 over a chosen background. The XML
 * constructor reads attributes into fields, initViews copies them into the children once they are
 * inflated, and the setters afterwards update both the view and the field.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.R;

public class GJRowLabel extends CombinedBaseView {

	String label;
	String text;
	int borderType = 3;
	int borderResId = 0;
	int textGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

	public GJRowLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	/**
	 * Attributes read here are only kept in fields, because the children do not exist until
	 * inflation. Absent attributes leave border type 3, left-centred text and horizontal
	 * orientation.
	 */
	private void readAttributes(AttributeSet attrs, int defStyle) {
		this.setGravity(Gravity.CENTER);

		final TypedArray a = getContext()
				.obtainStyledAttributes(attrs, R.styleable.GJRowLabel, defStyle,
						0);

		label = a.getString(0);
		text = a.getString(4);
		borderType = a.getInt(5, 3);
		borderResId = a.getResourceId(3, 0);
		textGravity = a.getInt(1,
				Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// 设置方向
		setOrientation(a.getInt(2,
				LinearLayout.HORIZONTAL));
		// The TypedArray has to be recycled once its values are read.
		a.recycle();
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		query.id(android.R.id.text1).text(label);
		query.id(android.R.id.text2).text(text);
		query.id(android.R.id.text2).getTextView().setGravity(textGravity);
		setBorderType(borderType);
	}

	/**
	 * A border resource given in attributes overrides any type, and the type is then not stored.
	 * Otherwise 1, 2 and 3 pick the first, last and single drawables and any other value the plain
	 * one; setBorderType(2) gives sic_preference_last.
	 */
	public void setBorderType(int borderType) {
		if (borderResId > 0) {
			query.background(borderResId);
		} else {
			this.borderType = borderType;

			switch (borderType) {
			case 1:
				query.background(R.drawable.sic_preference_first);
				break;
			case 2:
				query.background(R.drawable.sic_preference_last);
				break;
			case 3:
				query.background(R.drawable.sic_preference_single);
				break;
			default:
				query.background(R.drawable.sic_preference);
				break;
			}
		}
	}

	/**
	 * Null becomes an empty string, so the field is never null after this setter.
	 */
	public void setText(CharSequence text) {
		if (text == null) {
			text = "";
		}

		query.id(android.R.id.text2).text(text);
		this.text = text.toString();
	}

	/**
	 * Gives "" when the field is null or empty, for example when no text attribute was set and no
	 * setter ran.
	 */
	public String getText() {
		return TextUtils.isEmpty(this.text) ? "" : this.text;
	}

	public void setLabel(String label) {
		if (label == null) {
			label = "";
		}

		query.id(android.R.id.text1).text(label);
		this.label = label;
	}

	public String getLabel() {
		return TextUtils.isEmpty(this.label) ? "" : this.label;
	}

	public TextView getLabelView() {
		return query.id(android.R.id.text1).getTextView();
	}

	public TextView getTextView() {
		return query.id(android.R.id.text2).getTextView();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_row_lable;
	}
}
