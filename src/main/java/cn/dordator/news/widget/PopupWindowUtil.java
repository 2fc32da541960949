/*
 * Shows a PopupWindow next to an anchor view, at a screen position, or against the edges of the
 * owning activity window. Each show method first runs one prepare helper. The helper throws if no
 * content view is set, starts the optional enter animator and sets the background, size, focus and
 * outside-touch flag. The dimmed variants also animate the activity window's alpha. The dimApplied
 * flag and dimAnimator are shared between those helpers and the inner popup subclass, whose
 * dismiss cancels the dim animation and restores full opacity. A content view must be set before
 * any show call, and the window-related methods cast the anchor's context to Activity.
 */
package cn.dordator.news.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.dordator.news.AppContext;

import com.nineoldandroids.animation.ValueAnimator;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * Wraps a PopupWindow attached to an anchor view. Offers several show
 * positions and can dim the owning activity window while the popup is shown.
 */
public class PopupWindowUtil {
    /**
     * Supplies the Context for the popup, the inflater and the window manager, and is cast to
     * Activity whenever the window is dimmed or measured.
     */
    protected final View anchorView;
    private final PopupWindow popupWindow;

    private View contentView;
    private Drawable backgroundDrawable = null;
    /**
     * Set by animateDim and dimWindow and cleared in MPopupWindow.dismiss, so window attributes
     * are restored only when a dimmed show happened.
     */
    private boolean dimApplied = false;
    /**
     * Holds the animator of the latest dimmed show so dismiss can cancel it while it is still
     * running.
     */
    private ValueAnimator dimAnimator = null;

    private final WindowManager windowManager;
    /**
     * Copied into the popup by every prepare helper, so a change takes effect at the next show
     * call.
     */
    private boolean outsideTouchable = true;
    /**
     * Optional animator, started by every prepare helper and cancelled by this class's dismiss if
     * it is still running.
     */
    private  ValueAnimator enterAnimator=null;


    public PopupWindowUtil(View anchor) {
        anchorView = anchor;

        // The subclass is used so that every dismiss of the popup object, not just this class's
        // dismiss, undoes any window dimming.
        popupWindow = new MPopupWindow(anchorView.getContext());
        // An outside touch goes through this class's dismiss() so the enter animator is handled
        // before the popup closes. Returning true consumes the event; any other action is left to
        // the popup.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {// 简单拦截关闭事件
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // Used only to read the default display width in the screen-centring show methods.
        windowManager = (WindowManager) anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Runs after the popup and window manager exist, but before a subclass's own field
        // initializers run, so an override must not rely on them.
        init();
    }
    public ValueAnimator getAnimator() {
        return enterAnimator;
    }

    public void setAnimator(ValueAnimator enterAnimator) {
        this.enterAnimator = enterAnimator;
    }

    /**
     * Empty hook for subclasses, invoked once at the end of the constructor.
     */
    protected void init(){}

    /**
     * Called from every prepare helper, so the animator starts just before the popup is shown;
     * with no animator set, nothing happens.
     */
    protected void startAnimator(){
        if(enterAnimator!=null){
            enterAnimator.start();
        }
    }
    /**
     * Prepares for view to be shown
     */
    private void preparePopup() {
        // Precondition for every show method that goes through this helper: setContentView or
        // setContentViewRes must have been called.
        if (contentView == null)
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        startAnimator();
        // Without a supplied drawable, a blank BitmapDrawable is used so the popup never has a
        // null background.
        if (backgroundDrawable == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(backgroundDrawable);

        // Wraps its content in both directions, and is touchable and focusable so it receives key
        // and touch input.
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setContentView(contentView);
    }

    /**
     * Prepares for view to be shown
     */
    private void prepareMatchWidth() {
        if (contentView == null)
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        startAnimator();
        if (backgroundDrawable == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(backgroundDrawable);

        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setContentView(contentView);

    }

    /**
     * Prepares for view to be shown
     */
    private void prepareMatchHeight() {
        if (contentView == null)
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        startAnimator();
        if (backgroundDrawable == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(backgroundDrawable);

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setContentView(contentView);
    }

    /**
     * Prepares for view to be shown
     */
    private void prepareDimMatchWidth() {
        if (contentView == null)
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        startAnimator();
        if (backgroundDrawable == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(backgroundDrawable);

        // Sets dimAmount to 1.0 and animates the window alpha from 1.0 to 0.5 over 500 ms.
        animateDim(1.0f, 0.5f);

        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setContentView(contentView);

    }

    /**
     * Prepares for view to be shown
     */
    private void prepareDimWrap() {
        if (contentView == null)
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        startAnimator();
        if (backgroundDrawable == null)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        else
            popupWindow.setBackgroundDrawable(backgroundDrawable);

        animateDim(1.0f, 0.5f);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setContentView(contentView);

    }

    /**
     * Looks the id up inside the content view; it throws like the prepare helpers when no content
     * view is set.
     */
    public View findView(int id) {
        if (contentView == null) {
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        }
        return contentView.findViewById(id);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        this.backgroundDrawable = drawable;
    }

    public void setOutsideTouchable(boolean enable) {
        outsideTouchable = enable;
    }

    /**
     * Writes alpha and dimAmount at once and adds FLAG_DIM_BEHIND. Dismiss calls it with amount
     * 0.0 and alpha 1.0 to return the window to full opacity, and it leaves dimApplied true.
     */
    private void dimWindow(float amount, float alpha) {
        WindowManager.LayoutParams lp = ((Activity) anchorView.getContext())
                .getWindow().getAttributes();
        lp.alpha = alpha;
        lp.dimAmount = amount;
        ((Activity) anchorView.getContext()).getWindow().setAttributes(lp);
        ((Activity) anchorView.getContext()).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dimApplied = true;
    }

    /**
     * The first argument is written both as the window dimAmount and as the alpha animation's
     * start. For (1.0, 0.5) the dim amount becomes 1.0 and the window alpha slides from 1.0 down
     * to 0.5 in 500 ms.
     */
    private void animateDim(float fromAlpha, float toAlpha) {
        // Final so the update listener can write to the same window on every frame.
        final Window window = ((Activity) anchorView.getContext()).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = fromAlpha;
        window.setAttributes(lp);
        ((Activity) anchorView.getContext()).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dimAnimator = ValueAnimator.ofFloat(new float[] { fromAlpha, toAlpha });
        dimAnimator.setDuration(500);
        dimAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fresh attributes are read on each frame so the other fields keep their current
                // values and only alpha changes.
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = (Float) animation.getAnimatedValue();
                window.setAttributes(lp);
            }
        });
        dimAnimator.start();
        dimApplied = true;
    }

    /**
     * The popup also receives the view at once; every prepare helper sets it again before showing.
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }

    /**
     * Inflates the layout resource with a null parent, so the root view's own layout params are
     * not resolved against any container.
     */
    public void setContentViewRes(int contentView) {
        LayoutInflater li = (LayoutInflater) (LayoutInflater) anchorView
                .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(li.inflate(contentView, null));
    }

    /**
     * <p>Sets the listener that will be called when the PopupWindow is dismissed.</p>
     *
     * @param onDismissListener the listener to call
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popupWindow.setOnDismissListener(onDismissListener);
    }

    /**
     * Shows the popup as a drop-down of the anchor view without offset.
     */
    public void showAsDropDown() {
        showAsDropDownOffset(0, 0);
    }

    /**
     * Shows the popup below the anchor, centred horizontally. With an anchor 300 px wide and
     * content measured at 100 px, x = (300 - 100) / 2 = 100.
     */
    public void showAtAnchorTopCenter() {
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        showAsDropDownAlt((anchorView.getWidth() - contentView.getMeasuredWidth()) / 2, 0);
    }

    public void showAtAnchorBottomCenter() {
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Only the content height is halved. With a 300x200 anchor and 100x80 content, x = 100 and
        // y = 200 - 40 = 160 below the normal drop-down position.
        showAsDropDownAlt((anchorView.getWidth() - contentView.getMeasuredWidth()) / 2, anchorView.getHeight() - contentView.getMeasuredHeight() / 2);
    }

    public void showAtAnchorTopRight() {
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Aligns the popup's right edge with the anchor's right edge: x = anchor width minus
        // content width, with no vertical offset.
        showAsDropDownAlt(anchorView.getWidth() - contentView.getMeasuredWidth(), 0);
    }

    /**
     * Shows the popup as a drop-down of the anchor view with the given offset.
     */
    public void showAsDropDownOffset(int xOffset, int yOffset) {
        // Prepares the popup and drops it below the anchor; the offsets are relative to the
        // anchor's bottom-left corner.
        preparePopup();
        popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
    }

    /**
     * Same steps as showAsDropDownOffset; the anchor-relative show methods use this one.
     */
    public void showAsDropDownAlt(int xOffset, int yOffset) {
        preparePopup();
        popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
    }

    /**
     * 将 contentView 显示在 anchorView 的中心位置
     */
    public void showAtLocationCenter() {
        showAtAnchorCenterOffset(0, 0);
    }

    /**
     * 将 contentView 显示在 anchorView 中心下面
     */
    public void showAtLocationBelowCenter() {
        showAtLocationOffsetY(0);
    }


    /**
     * contentView 水平居中，显示在 anchorView 中部偏下的位置
     *
     * @param offset y+offset
     */
    public void showAtLocationOffsetY(int offset) {
        // The content is measured only to centre it on the display width. Y starts from half of
        // (anchor bottom minus the top, clamped at 0), then adds 60 dp and the offset, then adds
        // the clamped top back. With top 0, bottom 1000, 60 dp = 120 px and offset 0, the popup's
        // y is 620.
        preparePopup();
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        contentView.measure(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        int width = contentView.getMeasuredWidth();
        int x = (windowManager.getDefaultDisplay().getWidth() - width) / 2;
        int y = ((anchorView.getBottom() - Math.max(anchorView.getTop(), 0)) / 2) + DensityUtils.dip2px(AppContext.getInstance(), 60) + offset;
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y + Math.max(anchorView.getTop(), 0));
    }

    /**
     * 将 contentView 显示在 anchorView 的中心位置
     */
    public void showAtAnchorCenterOffset(int xOffset, int yOffset) {
        preparePopup();
        int[] location = new int[2];
        // Screen coordinates of the anchor, turned into a rect used for the vertical placement
        // below.
        anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchorView.getWidth(), location[1] + anchorView.getHeight());
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        // Centres the popup on the display width and then shifts it by xOffset; the anchor's
        // horizontal position is ignored.
        int x = (windowManager.getDefaultDisplay().getWidth() - width) / 2 + xOffset;
        // popup 的高度与屏幕高度冲突
        int y = anchorRect.top + height + yOffset;
        // With anchor top 100 and height 400, the bottom is 500, so 200 px of content gives y =
        // 300. If the content is 600 px tall, which exceeds 500, y becomes 500 - yOffset instead.
        if (height > anchorRect.bottom) {
            y = anchorRect.bottom - yOffset;
        }
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    public void showAtCenter() {
        preparePopup();
        // Centred in the anchor's window with no offset and no dimming.
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    public void showAtBottomAboveNav() {
        // Dims the window and pins the full-width popup to the bottom. The y offset is the decor
        // view's height minus the visible frame's bottom: a decor of 1920 px with frame bottom
        // 1776 gives 144, lifting the popup over whatever covers that strip.
        prepareDimMatchWidth();
        Rect frame = new Rect();
        ((Activity) anchorView.getContext()).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int mContainerHeight = ((Activity) anchorView.getContext()).getWindow().getDecorView().getHeight();
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.LEFT, 0,
                mContainerHeight - frame.bottom);
    }

    public void showCenterDimmed() {
        // Dims the window and shows the wrap-content popup centred.
        prepareDimWrap();
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    public void showAtBottomFullWidth() {
        // Same placement as showAtBottomAboveNav but without dimming.
        prepareMatchWidth();
        Rect frame = new Rect();
        ((Activity) anchorView.getContext()).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int mContainerHeight = ((Activity) anchorView.getContext()).getWindow().getDecorView().getHeight();
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.LEFT, 0,
                mContainerHeight - frame.bottom);
    }

    public void showAtTopBelowStatusBar() {
        prepareMatchWidth();
        // Retrieve the status bar height
        int mStatusBarHeight = 0;
        // Looks up the platform dimen by name; if it is not found, the height stays 0 and the
        // popup sits at the very top.
        int resourceId = anchorView.getContext().getResources()
                .getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            mStatusBarHeight = anchorView.getContext().getResources().getDimensionPixelSize(resourceId);
        }

        popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, 0,
                mStatusBarHeight);
    }

    public void showAtTopDimmed() {
        // Same as showAtTopBelowStatusBar but the activity window is dimmed first.
        prepareDimMatchWidth();
        // Retrieve the status bar height
        int mStatusBarHeight = 0;
        int resourceId = anchorView.getContext().getResources()
                .getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            mStatusBarHeight = anchorView.getContext().getResources()
                    .getDimensionPixelSize(resourceId);
        }

        popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, 0,
                mStatusBarHeight);
    }

    /**
     * Popup window itself
     */
    class MPopupWindow extends PopupWindow {
        public MPopupWindow(Context context) {
            super(context, null);
        }
        public MPopupWindow(View contentView) {
            super(contentView, 0, 0);
        }

        /**
         * Runs for every dismissal of the popup, including one triggered by the touch interceptor
         * through the outer dismiss.
         */
        @Override
        public void dismiss() {
            if (dimApplied) {
                // The running animation is cancelled first; otherwise its next frame would write a
                // lower alpha over the restored one.
                if (dimAnimator != null && dimAnimator.isRunning()) {
                    dimAnimator.cancel();
                }

                dimWindow(0.0f, 1.0F);
                // Cleared after dimWindow, because dimWindow itself sets the flag to true.
                dimApplied = false;

            }

            super.dismiss();
        }
    }
    /**
     * Stops a running enter animation, then dismisses the popup, which in turn restores any
     * dimming.
     */
    public void dismiss() {
        if(enterAnimator!=null){
            if(enterAnimator.isRunning()){
                enterAnimator.cancel();
            }
        }
        this.popupWindow.dismiss();
    }
}
