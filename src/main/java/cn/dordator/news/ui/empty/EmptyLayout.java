package cn.dordator.news.ui.empty;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * State view laid over a page's content: loading, network error, no data, content removed, or
 * hidden once the content is shown. Pages switch it with setErrorType and read it back with
 * getErrorState; taps reach the listener set with setOnClickListener, with this layout as the view.
 */
public class EmptyLayout extends LinearLayout {

	/** Network error; a tap reloads. */
	public static final int NETWORK_ERROR = 1;
	/** Loading. */
	public static final int NETWORK_LOADING = 2;
	/** No data. */
	public static final int NODATA = 3;
	/** Hidden: the content shows. */
	public static final int HIDE_LAYOUT = 4;
	/** Data error; a tap retries. */
	public static final int DATA_ERROR = 5;
	/** Content removed (the server answered 204). */
	public static final int CONTENT_GONE = 7;
	/** Network error of an image page; a tap reloads. */
	public static final int IMAGE_NETWORK_ERROR = 9;
	/** Loading with the progress circle only, over the content being prepared. */
	public static final int PAGE_LOADING = 10;

	private ProgressBar progressBar;
	private ImageView imageView;
	private TextView textView;

	private int errorState = NETWORK_LOADING;
	private String noDataContent = "";
	/** Image shown in the error and no-data states; 0 or less shows none. */
	private int imageRes = 0;

	public EmptyLayout(Context context) {
		super(context);
		init();
	}

	public EmptyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		// The layout covers the content below it, so it needs a background of its own unless the
		// XML gives one.
		if (getBackground() == null) {
			setBackgroundColor(Color.WHITE);
		}
		int padding = dp(12);

		progressBar = new ProgressBar(getContext());
		LayoutParams progressParams = new LayoutParams(dp(36), dp(36));
		progressParams.bottomMargin = padding;
		addView(progressBar, progressParams);

		imageView = new ImageView(getContext());
		LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		imageParams.bottomMargin = padding;
		addView(imageView, imageParams);

		textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setPadding(padding, 0, padding, 0);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		setErrorType(NETWORK_LOADING);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public int getErrorState() {
		return errorState;
	}

	public void setErrorType(int type) {
		errorState = type;
		setVisibility(type == HIDE_LAYOUT ? View.GONE : View.VISIBLE);
		textView.setTextColor(type == IMAGE_NETWORK_ERROR ? Color.WHITE : Color.GRAY);
		switch (type) {
		case NETWORK_LOADING:
			showProgress("加载中...");
			break;
		case PAGE_LOADING:
			showProgress(null);
			break;
		case NETWORK_ERROR:
		case IMAGE_NETWORK_ERROR:
			showMessage("网络不给力，点击屏幕重新加载");
			break;
		case NODATA:
			showMessage(noDataContent.length() > 0 ? noDataContent : "暂无数据");
			break;
		case DATA_ERROR:
			showMessage("数据加载失败，点击屏幕重试");
			break;
		case CONTENT_GONE:
			showMessage("该内容已被删除");
			break;
		default:
			break;
		}
	}

	private void showProgress(String text) {
		progressBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		textView.setText(text);
	}

	private void showMessage(String text) {
		progressBar.setVisibility(View.GONE);
		if (imageRes > 0) {
			imageView.setImageResource(imageRes);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	/**
	 * Text of the no-data state. Shown at once when the layout is already in that state.
	 */
	public void setNoDataContent(String noDataContent) {
		this.noDataContent = noDataContent == null ? "" : noDataContent;
		if (errorState == NODATA) {
			setErrorType(NODATA);
		}
	}

	/**
	 * Image of the error and no-data states; a value of 0 or less hides the image. The current
	 * state is redrawn with it.
	 */
	public void setErrorImag(int imageRes) {
		this.imageRes = imageRes;
		setErrorType(errorState);
	}
}
