/*
 * Supplies SimpleAdapter view binders that pick a binding by the runtime types of the view and the
 * data value. defaultBinder sets text, images, backgrounds, visibility and sizes, and recognizes
 * option arrays whose first element is a string name; when it returns false, SimpleAdapter falls
 * back to its own binding. rowBinder sets the enabled state of the view with id row and delegates
 * every other view to defaultBinder.
 */
package cn.dordator.news;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;

import com.androidquery.callback.ImageOptions;

import java.util.Date;

public class ViewBinders {

	public static final SimpleAdapter.ViewBinder defaultBinder = new SimpleAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
			// An option array has the form {name, value...}: {"image_options", options} stores
			// ImageOptions in an ImageView's tag, and {"size", width, height} resizes any view.
			final String optionName = getOptionName(data);

			boolean bound;
			// A Boolean value on any view type only toggles visibility, VISIBLE for true and GONE
			// for false.
			if (data instanceof Boolean) {
				view.setVisibility(((Boolean) data) ? View.VISIBLE : View.GONE);
				bound = true;
			} else {
				if (view instanceof TextView) {
					if (data instanceof String) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText((String) data);
						return true;
					}
					if (data instanceof CharSequence) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText((CharSequence) data);
						return true;
					}
					if (data instanceof Date) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(StringUtils.formatRelativeTime((Date) data));
						return true;
					}
					// A five-element int array sets the drawable padding from element 0 and the
					// left, top, right and bottom drawable resources from elements 1 to 4.
					if (data instanceof int[] && ((int[]) data).length == 5) {
						int[] paddings = (int[]) data;
						((TextView) view).setCompoundDrawablePadding(paddings[0]);
						((TextView) view).setCompoundDrawablesWithIntrinsicBounds(paddings[1], paddings[2], paddings[3],
								paddings[4]);
						return true;
					}
				}
				if (view instanceof ImageView) {
					if (data instanceof String) {
						// An empty string returns early without making the view visible and
						// without loading a url.
						if (TextUtils.isEmpty(textRepresentation)) {
							Q.createQuery(view).image((Drawable) null);
							return true;
						}
						view.setVisibility(View.VISIBLE);
						// Options stored earlier by an "image_options" array are used for the load
						// when present.
						final ImageOptions option = (ImageOptions) view
								.getTag(R.id.tag_aquery_image_options);
						if (option == null) {
							Q.createQuery(view).image(textRepresentation);
						} else {
							Q.createQuery(view).image(
									textRepresentation, option);
						}
						return true;
					}
					if (data instanceof Drawable) {
						view.setVisibility(View.VISIBLE);
						((ImageView) view).setImageDrawable((Drawable) data);
						return true;
					}
					if (data instanceof Bitmap) {
						view.setVisibility(View.VISIBLE);
						((ImageView) view).setImageBitmap((Bitmap) data);
						return true;
					}
					if (data instanceof Number) {
						view.setVisibility(View.VISIBLE);
						((ImageView) view).setImageResource(((Number) data)
								.intValue());
						return true;
					}
					// The options only affect string url binds made after this tag is set on the
					// view.
					if (!TextUtils.isEmpty(optionName) && "image_options".equals(optionName)) {
						view.setTag(R.id.tag_aquery_image_options, ((Object[]) data)[1]);
						return true;
					}
				} else {
					if (data instanceof Drawable) {
						view.setVisibility(View.VISIBLE);
						view.setBackgroundDrawable((Drawable) data);
						return true;
					}
					if (view instanceof ViewGroup && data instanceof Long) {
						// 通过位掩码控制布局子元素的显隐
						ViewGroup vg = (ViewGroup) view;
						int n = vg.getChildCount();
						long masks = (Long) data;
						for (int i = 0; i < n; i++) {
							// Bit i controls the i-th child counted from the end, so with three
							// children a mask of 0b011 shows the last two and hides the first.
							boolean displays = ((masks >> i) & 0x1) != 0;
							vg.getChildAt(n - i - 1).setVisibility(
									displays ? View.VISIBLE : View.GONE);

						}
						return true;
					} else if (data instanceof Number) {
						// Other numbers on a non-image view are taken as background resource ids.
						view.setVisibility(View.VISIBLE);
						view.setBackgroundResource(((Number) data).intValue());
						return true;
					}
				}

				// The size option is applied, yet the method still returns false.
				if (!TextUtils.isEmpty(optionName) && "size".equals(optionName)) {
					Q.createQuery(view)
							.width(((Number) ((Object[]) data)[1]).intValue())
							.height(((Number) ((Object[]) data)[2]).intValue());
				}
				// Unhandled combinations return false, leaving the view to SimpleAdapter's default
				// handling.
				bound = false;
			}
			return bound;
		}

		private String getOptionName(final Object data) {
			String optionName = null;
			if (data instanceof Object[] && ((Object[]) data).length > 1
					&& ((Object[]) data)[0] instanceof String) {
				optionName = (String) ((Object[]) data)[0];
			}
			return optionName;
		}

	};


	/**
	 * 通过 rowBinder 设置列表行的可用状态，其余视图交给 defaultBinder 绑定
	 */
	public static final SimpleAdapter.ViewBinder rowBinder = new SimpleAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean bound = true;
			switch (view.getId()) {
				case R.id.row:
					// The row is disabled when the value is true and enabled when it is false or
					// null.
					if (data != null && (Boolean) data) {
						view.setEnabled(false);
					} else {
						view.setEnabled(true);
					}
					break;
				default:
					bound = defaultBinder.setViewValue(view, data, textRepresentation);
					break;
			}
			return bound;
		}

	};
}
