/*
 * An editable form of the subtitle row: text2 is an EditText configured with input type and IME
 * options from extra attributes. A text watcher shows the clear button and adjusts padding as text
 * changes. With persistText set, the text is loaded from AppContext at initViews and saved on
 * detach under a key built from layout and view id.
 */
package cn.dordator.news.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;

public class GJSubtitleEditor extends GJSubtitleButton {
	protected Activity activity;
	protected int inputType;
	protected int imeOptions;

	/**
	 * These fields are assigned in readAttributes, which the superclass constructor calls before
	 * this class's field initializers run, so they must stay without initializers or the read
	 * values would be overwritten.
	 */
	private boolean persistText;
	private int horizontalPadding;

	public GJSubtitleEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GJSubtitleEditor(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_subtitle_editor;
	}

	@Override
	protected void readAttributes(AttributeSet attrs, int defStyle) {
		super.readAttributes(attrs, defStyle);

		final TypedArray array = getContext().obtainStyledAttributes(attrs,
				R.styleable.GJSubtitleEditor, defStyle, 0);
		inputType = array.getInt(0, 0);
		imeOptions = array.getInt(1, 0);
		persistText = array.getBoolean(2, false);
		array.recycle();
	}

	protected void initViews(Context context) {
		super.initViews(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		horizontalPadding = (int) context.getResources().getDimension(R.dimen.space_10);
		this.setPadding(0, 0, 0, 0);
		// The watcher field is initialised by then, since initViews runs only after construction.
		query.id(android.R.id.text2).getEditText().addTextChangedListener(textWatcher);
		query.enabled(false);
		query.id(android.R.id.text2).getEditText().setImeOptions(imeOptions);
		query.id(android.R.id.text2).getEditText().setInputType(inputType);
		if (persistText) {
			query.id(android.R.id.text2)
					.getEditText()
					.setText(
							(AppContext.getProperty(getCacheKey())));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Saves only when the view has an id, because the key includes the id.
		if (persistText && -1 != getId()) {
			AppContext
					.setProperty(
							getCacheKey(),
							query.id(android.R.id.text2).getEditText().getText()
									.toString());
		}
		super.onDetachedFromWindow();
	}

	private String getCacheKey() {
		// Editors with the same id in the same layout share one stored value.
		return "app.cache.edit_text." + getLayoutResId() + "_" + getId();
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// With text or always-show, the right padding is dropped when the button may show and
			// kept otherwise; empty text hides the button and pads both sides.
			if ((s.length() > 0) || rightButtonAlwaysShow) {
				if(deletable || rightButtonAlwaysShow)
					query.id(android.R.id.button1).visible();
				query.id(android.R.id.text2).getView()
						.setPadding(horizontalPadding, 0, (deletable|| rightButtonAlwaysShow)?0:horizontalPadding, 0);
			} else {
				query.id(android.R.id.button1).gone();
				query.id(android.R.id.text2).getView()
						.setPadding(horizontalPadding, 0, horizontalPadding, 0);
			}

		}
	};

	public boolean requestInputFocus() {
		return query.id(android.R.id.text2).getEditText().requestFocus();
	}

	public EditText getEditText() {
		return query.id(android.R.id.text2).getEditText();
	}

	@Override
	public void onHandleDeleteClicked() {
		super.onHandleDeleteClicked();
		this.requestInputFocus();
	}
}
