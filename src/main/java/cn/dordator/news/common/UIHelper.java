/*
 * Stateless UI helpers for toasts, dialogs, images, badges, the soft keyboard, sharing and
 * notifications. Login screens are opened through the URI and component helpers in Q.
 * Notifications use the application instance, so they can be posted without an activity. The
 * helpers that place views read window coordinates at call time, so the views involved must
 * already be laid out.
 */
package cn.dordator.news.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

/**
 * 界面助手
 */
public final class UIHelper {

	private UIHelper() {
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * gravity 为 Gravity 常量，例如 Gravity.BOTTOM。
	 */
	public static void showToast(Context context, String text, int gravity, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * 清空 ImageView 并回收它显示的位图。
	 */
	public static void recycleImageView(ImageView imageView) {
		if (imageView == null)
			return;
		Drawable drawable = imageView.getDrawable();
		// The view is detached from the drawable before the bitmap is recycled, so it never draws
		// a recycled bitmap. The caller must own the bitmap: any other view or cache still holding
		// it would draw it recycled.
		imageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	/**
	 * 名为 name 的 drawable 资源的 id，没有时为 0。
	 */
	public static int getDrawableId(Context context, String name) {
		// Looked up in the app's own package by name at runtime.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static AlertDialog.Builder createDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * 打开登录页，username 为登录页预先填入的用户名（可为空）。
	 */
	public static void showLogin(Context context, String username) {
		// The username is URL-encoded: "a b" becomes username=a%20b. An empty username leaves the
		// address without a query.
		Intent intent = new Intent(Intent.ACTION_VIEW, Q.buildUri("login", TextUtils.isEmpty(username) ? null : "username=" + Uri.encode(username)));
		Q.startActivity(context, intent, ".features.profile.LoginActivity");
	}

	/**
	 * 打开登录页，登录成功后以 requestCode 回到 activity 的 onActivityResult。
	 */
	public static void showLoginForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Q.buildUri("login", null));
		intent.setComponent(Q.getComponent(".features.profile.LoginActivity"));
		// No new task flag here: results are delivered only to an activity started this way, in
		// the same task.
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 图片淡入，加载失败时显示占位图
	 */
	public static ImageOptions getImageOptions() {
		ImageOptions options = new ImageOptions();
		options.animation = AQuery.FADE_IN_NETWORK;
		options.fallback = cn.dordator.news.R.drawable.noimg2;
		return options;
	}

	/**
	 * 按下时视图变淡，松开或取消时复原，不影响点击的处理。
	 */
	public static void applyClickEffect(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below leaves the event unconsumed, so click and long-click
				// listeners still fire. This replaces any earlier touch listener on the view.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setAlpha(0.6f);
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					v.setAlpha(1f);
				return false;
			}
		});
	}

	/**
	 * 视图闪一下（点选时的反馈）。
	 */
	public static void flash(View view) {
		android.view.animation.AlphaAnimation animation = new android.view.animation.AlphaAnimation(0.3f, 1f);
		// Fades in from 30% to full opacity over 300 ms; the animation only changes drawing, not
		// the view's alpha property.
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * 提示正在加载（列表开始刷新时），不挡住页面。
	 */
	public static void showLoading(Context context) {
		showToast(context, "正在加载…");
	}

	public static ProgressDialog createProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// Not cancelable by the user, so the caller must dismiss the dialog.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * 在 container 中 anchor 的左上角偏移 offset（dip）处放一个显示 text 的小红标，text 为空时隐藏。
	 */
	public static TextView addBadge(View anchor, float[] offset, String text, FrameLayout container) {
		TextView badge = new TextView(anchor.getContext());
		badge.setText(text);
		badge.setTextColor(Color.WHITE);
		badge.setTextSize(10);
		badge.setBackgroundColor(Color.parseColor("#CC2F2F"));
		badge.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		int[] anchorPos = new int[2];
		int[] containerPos = new int[2];
		anchor.getLocationInWindow(anchorPos);
		container.getLocationInWindow(containerPos);
		float density = anchor.getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// The margin is the anchor's offset from the container plus offset converted from dip to
		// pixels. For example, anchor x 200, container x 50, offset 10 at density 2 gives 150 + 20
		// = 170. The cast truncates, and later moves of the anchor are not followed.
		params.leftMargin = anchorPos[0] - containerPos[0] + (int) (offset[0] * density);
		params.topMargin = anchorPos[1] - containerPos[1] + (int) (offset[1] * density);
		container.addView(badge, params);
		return badge;
	}

	/**
	 * 标题为 title、内容为 message、只有“确定”按钮的对话框。
	 */
	public static void alert(Context context, String title, String message) {
		createDialogBuilder(context).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}

	/**
	 * 在 anchor 上方浮出文字 text，按动画 animRes 播放一次后移除。
	 */
	public static void showFloatingText(Activity activity, String text, View anchor, int animRes) {
		// The window's decor view is used as a FrameLayout, so its coordinates are window
		// coordinates and match getLocationInWindow.
		final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
		final TextView floating = new TextView(activity);
		floating.setText(text);
		floating.setTextColor(Color.parseColor("#CC2F2F"));
		int[] anchorPos = new int[2];
		anchor.getLocationInWindow(anchorPos);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// Centred horizontally at the anchor's middle and placed one anchor-height above its top.
		// For example, anchor (100, 400), 60 wide and 40 high, gives left 130 and top 360.
		params.leftMargin = anchorPos[0] + anchor.getWidth() / 2;
		params.topMargin = anchorPos[1] - anchor.getHeight();
		decor.addView(floating, params);
		Animation animation = AnimationUtils.loadAnimation(activity, animRes);
		floating.startAnimation(animation);
		// The view is removed after the animation's duration, so the text disappears once it has
		// played.
		decor.postDelayed(new Runnable() {
			public void run() {
				decor.removeView(floating);
			}
		}, animation.getDuration());
	}

	/**
	 * 为 activity 中有焦点的输入框弹出软键盘。
	 */
	public static void showSoftInput(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Targets whatever view has focus now; the focused input must already have been focused.
		imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 收起当前获得焦点的输入框的软键盘；context 不是 Activity 时不做什么。
	 */
	public static void hideSoftInput(Context context) {
		if (!(context instanceof Activity))
			return;
		View focus = ((Activity) context).getCurrentFocus();
		if (focus != null) {
			android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 系统分享：文字，及 image 不为空时的图片。
	 */
	public static void share(Activity activity, String title, String text, android.net.Uri image) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		intent.setType(image == null ? "text/plain" : "image/*");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		if (image != null)
			intent.putExtra(android.content.Intent.EXTRA_STREAM, image);
		activity.startActivity(android.content.Intent.createChooser(intent, title));
	}

	/**
	 * 在通知栏显示通知，点击时发出 pendingIntent，并自动清除
	 */
	public static void showNotification(int id, PendingIntent pendingIntent, String title, String content) {
		Context context = cn.dordator.news.AppContext.instance;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Creating a channel with an existing id does nothing, so
		// calling this each time is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("message", "消息", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The channel id "message" must match the one created above. The same notification id
		// replaces an earlier notification.
		Notification notification = new NotificationCompat.Builder(context, "message")
				.setSmallIcon(cn.dordator.news.R.drawable.ic_launcher).setContentTitle(title).setContentText(content)
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
		manager.notify(id, notification);
	}
}
