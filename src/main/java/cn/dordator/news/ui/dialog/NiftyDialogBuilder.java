package cn.dordator.news.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.ui.dialog.effects.BaseEffects;
import cn.dordator.news.ui.dialog.effects.ColorUtils;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * 给Dialog增加效果和链式的参数处理方式
 */
public class NiftyDialogBuilder extends Dialog implements
        android.content.DialogInterface {
	private final String defaultTextColor = "#FFFFFFFF";
	private final String dividerColor = "#11000000";
	private final String defaultTitleColor = "#FFFFFFFF";
	private final String panelColor = "#FFE74C3C";
	/**
	 * One instance is cached per Context through getInstance. Every builder call changes that
	 * shared dialog and returns it, so settings from an earlier dialog stay in place unless a
	 * later call overrides them.
	 */
	private static Context sContext;
	private static NiftyDialogBuilder sInstance;
	private static int sDefaultFlag=1;
	/**
	 * Created by setAutoDismissDelay, started in show, and cancelled and cleared in dismiss, so it
	 * covers a single showing only.
	 */
	private CountDownTimer autoDismissTimer;
	/**
	 * Read by the main layout click listener. setCancelableOnTouchOutside and setCancelable2 keep
	 * it in step with the Dialog's own setting.
	 */
	private boolean cancelOnTouchOutside = true;

	private RelativeLayout mainLayout;
	private LinearLayout topPanel;// 对话框顶部panell
	private LinearLayout buttonPanel;// button panel
	private FrameLayout customPanel; // 用于自定义的View的Panel
	private View rootView;// root view container
	private TextView titleText; // title 文字
	private TextView messageText; // message 文字
	private ImageView iconImage; // icon
	private ImageView bgImage; // bg图片
	private ImageView closeImage; // 关闭按钮
	private View titleDivider; // divider view
	private Button firstButton; // 第一个按钮
	private Button secondButton; // 第二个按钮
	private Button thirdButton; // 第三个按钮
	private LinearLayout parentPanel; // parent layout
	private LinearLayout contentPanel; // message container
	private String extraText = ""; // extra 值
	private Effectstype effectType = null; // effect
	/**
	 * -1 means keep the effect's own duration. The value is also added to the auto-dismiss delay;
	 * see start and setAutoDismissDelay.
	 */
	private int durationMillis = -1;

	public NiftyDialogBuilder(Context context) {
		super(context);
		initViews(context);
	}

	public NiftyDialogBuilder(Context context, int theme) {
		super(context, theme);
		initViews(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window fills the screen, so the panel sits inside mainLayout and taps around it land
		// on mainLayout rather than outside the window.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);
	}

	//使用线程安全的单例模式
	public static NiftyDialogBuilder getInstance(Context context) {
		// The null check comes first so that sContext, which is only set once an instance exists,
		// is not dereferenced on the first call. A different Context replaces the cached instance.
		// The same Context gets the old one back with all its settings.
		if (sInstance == null || !sContext.equals(context)) {// context 用于做缓存处理 当 传入的context 不一致 以当前传入的为准
			synchronized (NiftyDialogBuilder.class) {
				if (sInstance == null || !sContext.equals(context)) {
					sInstance = new NiftyDialogBuilder(context,
							R.style.dialog_untran);
				}
			}
		}
		sContext = context;
		return sInstance;
	}

	private void initViews(Context context) {

		// get rootView
		rootView = View.inflate(context, R.layout.dialog_layout, null);
		// get parent panel
		this.parentPanel = (LinearLayout) rootView
				.findViewById(R.id.parentPanel);
		// get main layout
		this.mainLayout = (RelativeLayout) rootView
				.findViewById(R.id.main);
		// get top panel
		this.topPanel = (LinearLayout) rootView.findViewById(R.id.topPanel);
		// get button panel
		buttonPanel = (LinearLayout) rootView.findViewById(R.id.butPanel);
		// get content panel 主要 view 显示在此
		contentPanel = (LinearLayout) rootView.findViewById(R.id.contentPanel);
		// get custom panel
		customPanel = (FrameLayout) rootView.findViewById(R.id.customPanel);
		// get title text
		titleText = (TextView) rootView.findViewById(R.id.alertTitle);
		// get message text
		messageText = (TextView) rootView.findViewById(R.id.message);
		// get icon image
		iconImage = (ImageView) rootView.findViewById(R.id.icon);
		// get bg image
		bgImage = (ImageView) rootView.findViewById(R.id.bg_img);
		// get close button
		closeImage = (ImageView) rootView.findViewById(R.id.bg_close);
		// get title divider
		titleDivider = rootView.findViewById(R.id.titleDivider);
		// get first button
		firstButton = (Button) rootView.findViewById(R.id.button1);
		// get second button
		secondButton = (Button) rootView.findViewById(R.id.button2);
		// get third button
		thirdButton = (Button) rootView.findViewById(R.id.button3);

		setContentView(rootView);

		closeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// Every show makes the panel visible and runs the entry effect. With no effect chosen,
		// Slidetop is stored and then reused on later shows of this instance.
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				parentPanel.setVisibility(View.VISIBLE);
				if (effectType == null) {
					effectType = Effectstype.Slidetop;
				}
				start(effectType);
			}
		});
		// Outside taps are handled here, since the full-screen window has no outside area. They
		// dismiss only while cancelOnTouchOutside is true.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cancelOnTouchOutside) {
					dismiss();
				}
			}
		});
	}

	/**
	 * Returns 0 when the layout has no such button.
	 */
	public int getButton1Id() {
		return firstButton != null ? firstButton.getId() : 0;
	}
	public int getButton2Id() {
		return secondButton != null ? secondButton.getId() : 0;
	}

	/**
	 * Applies the class colour constants to the title, divider, message and panel.
	 */
	public void setDefaultColors() {
		this.titleText.setTextColor(Color.parseColor(defaultTextColor));
		this.titleDivider.setBackgroundColor(Color.parseColor(dividerColor));
		this.messageText.setTextColor(Color.parseColor(defaultTextColor));
		this.parentPanel.setBackgroundColor(Color.parseColor(panelColor));
	}

	/**
	 * @description set extra text on the dialog
	 * @param text
	 * @return
	 */
	public NiftyDialogBuilder setExtraText(String text) {

		extraText = text;
		return this;
	}

	/**
	 * @description Set line spacing for the dialog message textview
	 * @param add
	 * @param multi
	 * @return
	 */
	public NiftyDialogBuilder setMessageLineSpacing(float add, float multi) {

		this.messageText.setLineSpacing(add, multi);

		return this;
	}

	/**
	 * @description Set divider color - between title and message
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setDividerColor(String colorString) {

		this.titleDivider.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * @description Set divider color - between title and message
	 * @param color
	 * @return
	 */
	public NiftyDialogBuilder setDividerColor(int color) {
		this.titleDivider.setBackgroundColor(color);
		return this;
	}

	/**
	 * @description set background for the dialog
	 * @param id
	 * @return
	 */
	public NiftyDialogBuilder setParentBackgroundResource(int id) {
		this.parentPanel.setBackgroundResource(id);
		return this;
	}

	/**
	 * @description set alpha of the dialog's parent panel
	 * @param alpha
	 * @return
	 */
	public NiftyDialogBuilder setParentAlpha(float alpha) {
		this.parentPanel.setAlpha(alpha);
		return this;
	}

	/**
	 * @description set title of the dialog
	 * @param title
	 * @return
	 */
	public NiftyDialogBuilder setTitleText(CharSequence title) {
		// A null title hides the whole top panel; any non-null text, even empty, shows it.
		setViewVisibility(this.topPanel, title);
		this.titleText.setText(title);
		return this;
	}

	/**
	 * @description set button panel padding
	 * @param padding
	 * @return
	 */
	public NiftyDialogBuilder setButtonPanelPadding(int padding) {
		buttonPanel.setPadding(
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding));
		return this;
	}

	/**
	 * @description set button panel padding
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 * @return
	 */
	public NiftyDialogBuilder setButtonPanelPadding(int l, int t, int r,
			int b) {

		buttonPanel.setPadding(
				DensityUtils.dip2px(getContext(), l),
				DensityUtils.dip2px(getContext(), t),
				DensityUtils.dip2px(getContext(), r),
				DensityUtils.dip2px(getContext(), b));
		return this;
	}

	/**
	 * @description set buttons padding
	 * @param padding
	 * @return
	 */
	public NiftyDialogBuilder setButtonsPadding(int padding) {

		// Only the first and second buttons get this padding; the third keeps its own.
		firstButton.setPadding(
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding));
		secondButton.setPadding(
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding));
		return this;
	}

	/**
	 * @description set buttons padding
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 * @return
	 */
	public NiftyDialogBuilder setButtonsPadding(int l, int t, int r,
			int b) {

		// As above, the third button is left unchanged.
		firstButton.setPadding(
				DensityUtils.dip2px(getContext(), l),
				DensityUtils.dip2px(getContext(), t),
				DensityUtils.dip2px(getContext(), r),
				DensityUtils.dip2px(getContext(), b));
		secondButton.setPadding(
				DensityUtils.dip2px(getContext(), l),
				DensityUtils.dip2px(getContext(), t),
				DensityUtils.dip2px(getContext(), r),
				DensityUtils.dip2px(getContext(), b));
		return this;
	}

	/**
	 * @description set content padding
	 * @param padding
	 * @return
	 */
	public NiftyDialogBuilder setContentPadding(int padding) {

		this.contentPanel.setPadding(
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding),
				DensityUtils.dip2px(getContext(), padding));
		return this;
	}

	/**
	 * @description set content padding
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 * @return
	 */
	public NiftyDialogBuilder setContentPadding(int l, int t, int r,
			int b) {

		contentPanel.setPadding(
				DensityUtils.dip2px(getContext(), l),
				DensityUtils.dip2px(getContext(), t),
				DensityUtils.dip2px(getContext(), r),
				DensityUtils.dip2px(getContext(), b));
		return this;
	}

	/**
	 * @description set color for the top panel
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setTopPanelColor(String colorString) {

		this.topPanel.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * @description set background image size
	 * @param w
	 * @param h
	 * @return
	 */
	public NiftyDialogBuilder setImageSize(int w, int h){
		LinearLayout.LayoutParams parames=new LinearLayout.LayoutParams(DensityUtils.dip2px(getContext(), w),DensityUtils.dip2px(getContext(), h));
		bgImage.setLayoutParams(parames);
		return this;
	}

	/**
	 * @description set title color
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setTitleColor(String colorString) {
		this.titleText.setTextColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * @description set title color
	 * @param color
	 * @return
	 */
	public NiftyDialogBuilder setTitleColor(int color) {
		this.titleText.setTextColor(color);
		return this;
	}

	/**
	 * @description set the message of the dialog from resources
	 * @param textResId
	 * @return
	 */
	public NiftyDialogBuilder setMessage(int textResId) {

		// An int argument is boxed and is never null, so this overload always shows the content
		// panel.
		setViewVisibility(this.contentPanel, textResId);
		this.messageText.setText(textResId);
		return this;
	}

	/**
	 * @description set the message of the dialog from string
	 * @param text
	 * @return
	 */
	public NiftyDialogBuilder setMessage(CharSequence text) {

		// A null message hides the content panel.
		setViewVisibility(this.contentPanel, text);
		this.messageText.setText(text);
		return this;
	}

	/**
	 * @description set the message of the dialog from spanned
	 * @param text
	 * @return
	 */
	public NiftyDialogBuilder setMessage(Spanned text) {

		setViewVisibility(this.contentPanel, text);
		this.messageText.setText(text);
		return this;
	}

	/**
	 * @description set the message gravity of the dialog
	 * @param gravity
	 * @return
	 */
	public NiftyDialogBuilder setMessageGravity(int gravity) {

		this.messageText.setGravity(gravity);
		return this;
	}

	/**
	 * @description set the message text size of the dialog, in sp
	 * @param size
	 * @return
	 */
	public NiftyDialogBuilder setMessageTextSize(int size) {

		// The size is taken in sp, so it follows the user's font scale.
		this.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		return this;
	}

	/**
	 * @description set the message color of the dialog
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setMessageColor(String colorString) {

		this.messageText.setTextColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * @description set the message color of the dialog
	 * @param color
	 * @return
	 */
	public NiftyDialogBuilder setMessageColor(int color) {
		this.messageText.setTextColor(color);
		return this;
	}

	/**
	 * @description set parent color filter for the dialog
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setParentColorFilter(String colorString) {
		// Needs a background drawable on the parent panel, such as one from
		// setParentBackgroundResource. Color.parseColor throws IllegalArgumentException for a
		// string it cannot parse.
		this.parentPanel.getBackground().setColorFilter(
				ColorUtils.getColorFilter(Color.parseColor(colorString)));
		return this;
	}

	/**
	 * @description set parent color filter for the dialog
	 * @param color
	 * @return
	 */
	public NiftyDialogBuilder setParentColorFilter(int color) {
		this.parentPanel.getBackground().setColorFilter(ColorUtils.getColorFilter(color));
		return this;
	}

	/**
	 * @description set the resource of icon
	 * @param drawableResId
	 * @return
	 */
	public NiftyDialogBuilder setIconResource(int drawableResId) {
		this.iconImage.setImageResource(drawableResId);
		return this;
	}

	/**
	 * @description set dialog background image resource
	 * @param drawableResId
	 * @return
	 */
	public NiftyDialogBuilder setBgImageResource(int drawableResId) {
		// The image is made visible here and dismiss hides it again.
		this.bgImage.setVisibility(View.VISIBLE);
		this.bgImage.setImageResource(drawableResId);
		return this;
	}

	/**
	 * @description show close button
	 * @return
	 */
	public NiftyDialogBuilder showCloseButton(){
		this.closeImage.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * @description set the drawable of icon
	 * @param loadedDrawable
	 * @return
	 */
	public NiftyDialogBuilder setIconDrawable(Drawable loadedDrawable) {
		this.iconImage.setImageDrawable(loadedDrawable);
		return this;
	}

	/**
	 * @description set the duration of the dialog
	 * @param duration
	 * @return
	 */
	public NiftyDialogBuilder setDuration(int duration) {

		// This also lengthens the auto-dismiss timer, but only if it is called before
		// setAutoDismissDelay. start uses the absolute value of any negative duration other than
		// -1.
		durationMillis = duration;
		return this;
	}

	/**
	 * @description set the delay time of the dialog dismmiss
	 * @param delayTimeMills
	 * @return
	 */
	public NiftyDialogBuilder setAutoDismissDelay(int delayTimeMills) {
		if (autoDismissTimer != null) {
			autoDismissTimer.cancel();
		}
		// The timer length is fixed now. With durationMillis still -1 and a 3000 ms delay it runs
		// 2999 ms; after setDuration(300) it runs 3300 ms. The 1 ms tick interval has no effect
		// because onTick is empty.
		autoDismissTimer = new AutoDismissCountDownTimer(durationMillis
				+ delayTimeMills, 1);
		return this;
	}
	/**
	 * @description set the effect of the dialog
	 * @param type
	 * @return
	 */
	public NiftyDialogBuilder setEffect(Effectstype type) {

		// Passing null falls back to Slidetop on the next show.
		effectType = type;
		return this;
	}

	/**
	 * @description set background resource of the buttons
	 * @param drawableResId
	 * @return
	 */
	public NiftyDialogBuilder setButtonsBackgroundResource(int drawableResId) {

		this.firstButton.setBackgroundResource(drawableResId);
		this.secondButton.setBackgroundResource(drawableResId);
		this.thirdButton.setBackgroundResource(drawableResId);

		return this;
	}

	/**
	 * @description set background resource of the button1
	 * @param drawableResId
	 * @return
	 */
	public NiftyDialogBuilder setButton1BackgroundResource(int drawableResId) {

		this.firstButton.setBackgroundResource(drawableResId);
		return this;
	}

	/**
	 * @description set background resource of the button2
	 * @param drawableResId
	 * @return
	 */
	public NiftyDialogBuilder setButton2BackgroundResource(int drawableResId) {

		this.secondButton.setBackgroundResource(drawableResId);
		return this;
	}

	/**
	 * @description set background resource of the button3
	 * @param drawableResId
	 * @return
	 */
	public NiftyDialogBuilder setButton3BackgroundResource(int drawableResId) {

		this.thirdButton.setBackgroundResource(drawableResId);
		return this;
	}

	/**
	 * @description set text color of the button1
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setButton1TextColor(String colorString) {

		this.firstButton.setTextColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * @description set text color of the button2
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setButton2TextColor(String colorString) {

		this.secondButton.setTextColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * @description set text color of the button3
	 * @param colorString
	 * @return
	 */
	public NiftyDialogBuilder setButton3TextColor(String colorString) {

		this.thirdButton.setTextColor(Color.parseColor(colorString));
		return this;
	}

	/**
	 * @description set text color of the button1
	 * @param color
	 * @return
	 */
	public NiftyDialogBuilder setButton1TextColor(int color) {

		this.firstButton.setTextColor(color);
		return this;
	}

	/**
	 * @description set text color of the button2
	 * @param color
	 * @return
	 */
	public NiftyDialogBuilder setButton2TextColor(int color) {

		this.secondButton.setTextColor(color);
		return this;
	}

	/**
	 * @description set text color of the button3
	 * @param color
	 * @return
	 */
	public NiftyDialogBuilder setButton3TextColor(int color) {

		this.thirdButton.setTextColor(color);
		return this;
	}

	/**
	 * @description set text of the button1
	 * @param text
	 * @return
	 */
	public NiftyDialogBuilder setButton1Text(CharSequence text) {

		// Buttons only become visible through their text setters. dismiss hides the first two
		// again, so their text must be set before each show.
		this.firstButton.setVisibility(View.VISIBLE);
		this.firstButton.setText(text);

		return this;
	}

	/**
	 * @description set text of the button2
	 * @param text
	 * @return
	 */
	public NiftyDialogBuilder setButton2Text(CharSequence text) {

		this.secondButton.setVisibility(View.VISIBLE);
		this.secondButton.setText(text);

		return this;
	}

	/**
	 * @description set text of the button3
	 * @param text
	 * @return
	 */
	public NiftyDialogBuilder setButton3Text(CharSequence text) {

		this.thirdButton.setVisibility(View.VISIBLE);
		this.thirdButton.setText(text);

		return this;
	}

	/**
	 * @description hide top panel of the dialog]
	 * @return
	 */
	public NiftyDialogBuilder hideTopPanel() {

		setViewVisibility(this.topPanel, null);

		return this;
	}

	/**
	 * @description hide button1 of the dialog]
	 * @return
	 */
	public NiftyDialogBuilder hideButton1() {

		setViewVisibility(this.firstButton, null);
		return this;
	}

	/**
	 * @description hide button2 of the dialog]
	 * @return
	 */
	public NiftyDialogBuilder hideButton2() {

		setViewVisibility(this.secondButton, null);
		return this;
	}

	/**
	 * @description hide button3 of the dialog]
	 * @return
	 */
	public NiftyDialogBuilder hideButton3() {

		setViewVisibility(this.thirdButton, null);
		// Unlike the other hide methods, this also drops the click listener.
		this.thirdButton.setOnClickListener(null);

		return this;
	}

	/**
	 * @description set onclick listener on the button1
	 * @param click
	 * @return
	 */
	public NiftyDialogBuilder setButton1Click(
			android.view.View.OnClickListener click) {

		this.firstButton.setOnClickListener(click);
		return this;
	}

	/**
	 * @description set onclick listener on the button2
	 * @param click
	 * @return
	 */
	public NiftyDialogBuilder setButton2Click(
			android.view.View.OnClickListener click) {

		this.secondButton.setOnClickListener(click);
		return this;
	}

	/**
	 * @description set onclick listener on the button3
	 * @param click
	 * @return
	 */
	public NiftyDialogBuilder setButton3Click(
			android.view.View.OnClickListener click) {

		this.thirdButton.setOnClickListener(click);
		return this;
	}

	/**
	 * @description set custom view to the dialog]
	 * @param id
	 * @param context
	 * @return
	 */
	public NiftyDialogBuilder setCustomView(int id, Context context) {

		// Inflating with a null parent means the layout_ attributes on the XML root are not
		// applied.
		View customView = View.inflate(context, id, null);
		// The panel holds at most one custom view; the previous one is removed first.
		if (this.customPanel.getChildCount() > 0) {
			this.customPanel.removeAllViews();
		}
		this.customPanel.addView(customView);

		return this;
	}

	/**
	 * @description set custom view to the dialog]
	 * @param view
	 * @param context
	 * @return
	 */
	public NiftyDialogBuilder setCustomView(View view, Context context) {

		if (this.customPanel.getChildCount() > 0) {
			this.customPanel.removeAllViews();
		}
		this.customPanel.addView(view);
		return this;
	}
	/**
	 * @description clear custom view 
	 * @return
	 */
	public NiftyDialogBuilder clearCustomView() {

		if (this.customPanel.getChildCount() > 0) {
			this.customPanel.removeAllViews();
		}
		return this;
	}

	/**
	 * @description set cancelable of the dialog]
	 * @param cancelable
	 * @return
	 */
	public NiftyDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
		// The flag drives the main layout listener, and the Dialog setting is updated as well.
		cancelOnTouchOutside = cancelable;
		setCanceledOnTouchOutside(cancelable);
		return this;
	}
	/**
	 * 设置对话框能否取消,同时决定点击背景是否关闭
	 * @param cancelable
	 * @return
	 */
	public NiftyDialogBuilder setCancelable2(boolean cancelable) {
		// Back presses go through onBackPressed below, which dismisses whether or not the dialog
		// is cancelable.
		cancelOnTouchOutside = cancelable;
		setCancelable(cancelable);
		return this;
	}

	/**
	 * Only null hides the view; an empty string or any other object makes it visible.
	 */
	private void setViewVisibility(View v, Object object) {

		if (object == null) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void show() {
		super.show();
		// The countdown starts once the dialog is shown, not when the delay was set.
		if(autoDismissTimer != null){
			autoDismissTimer.start();
		}
	}

	private void start(Effectstype type) {

		BaseEffects animator = type.getAnimator();
		// -1 keeps the effect's default. Other values are applied as their absolute value, so -300
		// runs for 300 ms.
		if (durationMillis != -1) {
			animator.setDuration(Math.abs(durationMillis));
		}
		animator.start(mainLayout);
	}

	@Override
	public void dismiss() {
		// Buttons 1 and 2, the background image and the close button are reset to hidden and the
		// timer is discarded, because the next dialog reuses this cached instance. The third
		// button is not reset here.
		super.dismiss();
		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		bgImage.setVisibility(View.GONE);
		closeImage.setVisibility(View.GONE);
		if (autoDismissTimer != null) {
			autoDismissTimer.cancel();
			autoDismissTimer = null;
		}
	}

	/**
	 * Shows a message with two buttons on the cached dialog for this Activity. Each button runs
	 * its listener, if any, and then dismisses.
	 */
	public static NiftyDialogBuilder showTwoButtonDialog(Activity context,
			String message, String leftButtonName,
			final View.OnClickListener leftButtonListener,
			String rightButtonName,
			final View.OnClickListener rightButtonListener) {
		final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(context);
		dialog.setCancelableOnTouchOutside(false)
				.setButtonPanelPadding(10, 5, 10, 10)
				.setContentPadding(10, 15, 10, 10).setButtonsPadding(0, 10, 0, 10)
				.setMessageTextSize(16)
				.setMessageLineSpacing(0, 1.3f)
				.setParentBackgroundResource(R.drawable.border_grey)
				.setTitleText(null).setEffect(Effectstype.SlideBottom).setDividerColor("#11000000")
				.setMessageColor(context.getResources().getColor(R.color.color_5));
		// This overrides the false set just above, so taps outside dismiss this dialog.
		dialog.setCancelableOnTouchOutside(true)
				.setDuration(300)
				.setButton1BackgroundResource(R.drawable.border_solid_grey)
				.setButton2BackgroundResource(R.drawable.border_hollow_red)
				.setButton1TextColor(context.getResources().getColor(R.color.nifty_dialog_left_text_color))
				.setButton2TextColor(context.getResources().getColor(R.color.nifty_dialog_right_text_color))
				.hideButton3().setMessage(message)
				.setButton1Text(leftButtonName).setButton2Text(rightButtonName)
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (leftButtonListener != null) {
							leftButtonListener.onClick(v);
						}
						// Dismiss runs after the caller's listener, so the listener runs while the
						// dialog is still showing.
						dialog.dismiss();
					}
				}).setButton2Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rightButtonListener != null) {
					rightButtonListener.onClick(v);
				}
				dialog.dismiss();
			}
		}).show();

		return dialog;
	}
    /**
     * 显示单按钮的对话框
     * @param context
     * @param message
     * @param buttonName
     * @param onClickListener
     */
	public static NiftyDialogBuilder showOneButtonDialog(Activity context,
														 String message, String buttonName,
														 final View.OnClickListener onClickListener) {
		final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(context);
		dialog.setCancelableOnTouchOutside(false)
				.setButtonPanelPadding(10, 5, 10, 10)
				.setContentPadding(15, 15, 15, 0)
				.setButtonsPadding(0, 10, 0, 10)
				.setMessageTextSize(16)
				.setMessageLineSpacing(0, 1.3f)
				.setParentBackgroundResource(R.drawable.border_white)
				.setTitleText(null).setEffect(Effectstype.SlideBottom).setDividerColor("#11000000")
				.setMessageColor("#333333");
		dialog.setCancelableOnTouchOutside(true)
				.setDuration(300)
				.setButton1BackgroundResource(R.drawable.border_hollow_red)
				.setButton1TextColor("#be5301")
				.setMessage(message).setButton1Text(buttonName)
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClickListener != null) {
							onClickListener.onClick(v);
						}
						dialog.dismiss();
					}
				}).show();

		return dialog;
	}
	/**
	 * 显示带有Dismiss监听的对话框
	 * @param context
	 * @param message
	 * @param buttonName
	 * @param onDismissListener
	 */
	public static NiftyDialogBuilder showDialogWithDismiss(Activity context,
														   String message, String buttonName,
														   OnDismissListener onDismissListener) {
		final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(context);
		dialog.setCancelableOnTouchOutside(false)
				.setButtonPanelPadding(10, 5, 10, 10)
				.setContentPadding(15, 15, 15, 0)
				.setButtonsPadding(0, 10, 0, 10)
				.setMessageTextSize(16)
				.setMessageLineSpacing(0, 1.3f)
				.setParentBackgroundResource(R.drawable.border_white)
				.setTitleText(null).setEffect(Effectstype.SlideBottom).setDividerColor("#11000000")
				.setMessageColor("#333333");
		dialog.setCancelableOnTouchOutside(true)
				.setDuration(300)
				.setButton1BackgroundResource(R.drawable.border_hollow_red)
				.setButton1TextColor("#FFFFFF")
				.setMessage(message).setButton1Text(buttonName)
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}).show();
		// Set after show and cleared once it has fired, so later dialogs from this cached
		// instance do not run it. It replaces any earlier dismiss listener.
		final OnDismissListener listener = onDismissListener;
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				dialog.setOnDismissListener(null);
				if (listener != null) {
					listener.onDismiss(d);
				}
			}
		});
		return dialog;
	}

	/**
	 * 显示带背景图片和关闭按钮的双按钮对话框
	 * @param context
	 * @param message
	 * @param background
	 * @param leftButtonName
	 * @param leftButtonListener
	 * @param rightButtonName
	 * @param rightButtonListener
	 */
	public static NiftyDialogBuilder showVerifyDialog(Activity context,
													  CharSequence message, int background,
													  String leftButtonName,
													  final View.OnClickListener leftButtonListener,
													  String rightButtonName,
													  final View.OnClickListener rightButtonListener) {
		final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(context);
		// Like the two-button dialog, but it adds a 110 by 110 background image and the close
		// button. dismiss hides both again.
		dialog.setCancelableOnTouchOutside(false)
				.setImageSize(110, 110)
				.setButtonPanelPadding(10, 5, 10, 10)
				.setContentPadding(15, 15, 15, 0)
				.setButtonsPadding(0, 10, 0, 10)
				.setMessageTextSize(14)
				.setMessageLineSpacing(0, 1.3f)
				.setBgImageResource(background)
				.setExtraText("first_verify")
				.showCloseButton()
				.setParentBackgroundResource(R.drawable.border_white)
				.setTitleText(null).setEffect(Effectstype.SlideBottom).setDividerColor("#11000000")
				.setMessageColor("#333333");
		dialog.setCancelableOnTouchOutside(true)
				.setDuration(300)
				.setButton1BackgroundResource(R.drawable.border_hollow_red)
				.setButton2BackgroundResource(R.drawable.border_solid_grey)
				.setButton1TextColor("#be5301")
				.setButton2TextColor("#ffffff")
				.setMessage(message)
				.setButton1Text(leftButtonName).setButton2Text(rightButtonName)
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (leftButtonListener != null) {
							leftButtonListener.onClick(v);
						}
						dialog.dismiss();
					}
				}).setButton2Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rightButtonListener != null) {
					rightButtonListener.onClick(v);
				}
				dialog.dismiss();
			}
		}).show();

		return dialog;
	}

	/***
	 * 吐简单提示,需要传入activity
	 * @param context
	 * @param message
	 */
	public static void showToast(Activity context, CharSequence message) {
		// Auto-dismisses after durationMillis + 3000 ms, so the time depends on any duration left
		// by an earlier dialog: 3300 ms after one of the preset dialogs, 2999 ms on a fresh
		// instance. The effect and paddings are also inherited.
		NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(context);

		dialog.setAutoDismissDelay(3000).setMessageTextSize(16)
				.setTitleText(null).setMessageLineSpacing(0, 1.3f).setMessageColor("#333333")
				.setParentBackgroundResource(R.drawable.border_white)
				.setMessage(message).show();
	}
	/**
	 * Dismisses without checking isCancelable, so setCancelable(false) does not block the back
	 * key.
	 */
	@Override
	public void onBackPressed() {
		if (this.isShowing()) {
			dismiss();
		}
	}

	/**
	 * Dismisses the outer dialog when the time runs out; ticks are ignored.
	 */
	private class AutoDismissCountDownTimer extends CountDownTimer {
		public AutoDismissCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			NiftyDialogBuilder.this.dismiss();
		}
	}
}
