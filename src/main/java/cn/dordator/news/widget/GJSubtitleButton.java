/*
 * A row with a label, a value text and a right-hand button that clears the value. Attributes fill
 * fields at construction, and initViews pushes them into the inflated children and wires button1
 * to onHandleDeleteClicked. setText is the single place that decides whether the button shows and
 * sizes its touch area, so the flag setters call it again with the current text.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.R;

public class GJSubtitleButton extends CombinedBaseView {
	/**
	 * An all-zero rectangle, used to spot a view that has no visible area yet.
	 */
	static final Rect EMPTY_RECT = new Rect();

	// 供用户交互使用
	public static interface OnActionListener {
		/**
		 * Return true to take over the delete; returning false lets the widget clear its text.
		 */
		boolean onDeleteRequested(GJSubtitleButton editor);
	}

	String label;
	String hint;
	String text;
	OnActionListener actionListener;
	boolean deletable = true;
	int borderType = 3;
	int borderResId = 0;
	int hintGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	boolean rightButtonAlwaysShow = false;

	public GJSubtitleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public GJSubtitleButton(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_subtitle_label;
	}

	/**
	 * Overridable so subclasses can read their own attributes after these. Absent attributes give
	 * border type 3 and right-centred hint gravity.
	 */
	protected void readAttributes(AttributeSet attrs, int defStyle) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.GJSubtitleButton, defStyle, 0);

		hint = a.getString(5);
		label = a.getString(0);
		text = a.getString(4);
		borderType = a.getInt(6, 3);
		borderResId = a.getResourceId(3, 0);
		hintGravity = a.getInt(1,
						Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		// 设置方向
		setOrientation(a.getInt(2,
				LinearLayout.HORIZONTAL));

		a.recycle();
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);

		query.enabled(true);
		query.id(android.R.id.text1).text(label);
		query.id(android.R.id.text2).getTextView().setHint(hint);
		query.id(android.R.id.text2).getTextView().setGravity(hintGravity);
		// The handler is given to AQuery by name, so this string must match the method name.
		query.id(android.R.id.button1).clicked(this, "onHandleDeleteClicked");

		// Applies the attribute text now that text2 exists, which also sets the button's
		// visibility.
		setText(this.text);
		setBorderType(borderType);
	}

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
			// Type 4 leaves the current background unchanged.
			case 4:
				break;
			default:
				query.background(R.drawable.sic_preference);
				break;
			}
		}
	}

	public void setText(String text) {
		if (text == null) {
			text = "";
		}

		query.id(android.R.id.text2).text(text);
		// The field is read back from the view, so it holds exactly what text2 shows.
		this.text = query.id(android.R.id.text2).getText().toString() ;

		// Reduces to: always-show is set, or the row is deletable and has text. Deletable with
		// empty text and always-show off hides the button.
		if ((deletable || rightButtonAlwaysShow) && !TextUtils.isEmpty(this.text)
				|| rightButtonAlwaysShow) {
			Button button = query.id(android.R.id.button1).visible().getButton();
			Rect rect = new Rect();
			this.getLocalVisibleRect(rect);
			if (!rect.equals(EMPTY_RECT)) {
				// The touch area becomes a square at the right edge, as wide as the view is tall;
				// a visible rect of 0,0,600,80 gives left 520.
				rect.left = rect.right - (rect.bottom - rect.top);
				TouchDelegate touchDelegate = new TouchDelegate(rect, button);
				this.setTouchDelegate(touchDelegate);
			} else
				this.setTouchDelegate(null);
		} else {
			query.id(android.R.id.button1).gone();
			this.setTouchDelegate(null);
		}
	}

	public String getText() {
		return query.id(android.R.id.text2).getText().toString();
	}

	public TextView getLabelView() {
		return query.id(android.R.id.text1).getTextView();
	}

	public void setOnActionListener(OnActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * Re-applies the current text so the button visibility follows the new flag.
	 */
	public void setCanDelete(boolean deletable) {
		this.deletable = deletable;
		setText(getText());
	}

	public void onHandleDeleteClicked() {
		boolean handled = false;

		if (actionListener != null) {
			handled = actionListener.onDeleteRequested(this);
		}

		if (!handled)
			setText("");
	}

	public void setRightButtonAlwaysShow(boolean rightButtonAlwaysShow) {
		this.rightButtonAlwaysShow = rightButtonAlwaysShow;
		setText(getText());
	}

	public void setRightButtonIcon(int drawableId) {
		query.id(android.R.id.button1).background(drawableId);
	}
}
