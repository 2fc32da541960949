/*
 * Shows a message bar whose visibility is driven by alpha animations on an inner container instead
 * of this view's own visibility. setVisibility starts one of three 500 ms fades, and the
 * container's real visibility is changed when a fade ends (hiding) or starts (showing).
 * getVisibility reports that container, so callers see the animated state. Clicks on the container
 * are passed to an optional refresh listener.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cn.dordator.news.R;

/**
 * 消息条<br />
 * 包括提示图标、提示文本及消息条整体按钮
 */
public class MessageBar extends CombinedBaseView {
	/**
	 * Fades out after a 500 ms delay. fillAfter keeps alpha at 0, and the container becomes
	 * INVISIBLE at the end so it keeps its layout space.
	 */
	private AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
	private AlphaAnimation goneAnimation;
	private AlphaAnimation fadeInAnimation;
	private OnClickListener onRefreshClickListener;

	public MessageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		fadeOutAnimation.setDuration(500);
		fadeOutAnimation.setStartOffset(500);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				query.id(R.id.ui_message_bar_container).invisible();
			}
		});
		// Same timing as the fade-out, but it ends with GONE, so the container's layout space is
		// released.
		goneAnimation = new AlphaAnimation(1.0f, 0f);
		goneAnimation.setDuration(500);
		goneAnimation.setStartOffset(500);
		goneAnimation.setFillAfter(true);
		goneAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				query.id(R.id.ui_message_bar_container).gone();
			}
		});
		// Has no start offset and makes the container visible as soon as the fade starts, so the
		// fade-in can be seen.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(500);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				query.id(R.id.ui_message_bar_container).visible();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

	}

	/**
	 * 为父组件设置事件监听器
	 * 
	 * @param rcl
	 *            要设置的监听器
	 */
	public void setOnRefreshClickListener(OnClickListener rcl) {
		onRefreshClickListener = rcl;
	}

	/**
	 * 设置消息文本
	 * 
	 * @param message
	 *            要显示的消息文本
	 */
	public void setMessage(String message) {
		query.id(R.id.ui_message_bar_message).text(
				message);
		// Only a GONE bar is brought back by a new message; a bar that is INVISIBLE stays hidden
		// with the new text.
		if (View.GONE == this.getVisibility()) {
			this.setVisibility(VISIBLE);
		}
	}

	@Override
	public int getVisibility() {
		// Reports the inner container, since setVisibility below never changes this view's own
		// visibility.
		return query.id(R.id.ui_message_bar_container).getView()
				.getVisibility();
	}

	@Override
	public void setVisibility(int visibility) {
		// Values other than these three are ignored. Each case animates this whole view, and the
		// listeners then update the container.
		switch (visibility) {
		case GONE:
			this.startAnimation(goneAnimation);
			break;
		case VISIBLE:
			this.startAnimation(fadeInAnimation);
			break;
		case INVISIBLE:
			this.startAnimation(fadeOutAnimation);
			break;
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ui_message_bar;
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		query.id(R.id.ui_message_bar_container).clicked(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// instanceof is false for null, so clicks are ignored until a listener is
						// set.
						if (onRefreshClickListener instanceof OnClickListener) {
							onRefreshClickListener.onClick(v);
						}
					}
				});
	}
}
