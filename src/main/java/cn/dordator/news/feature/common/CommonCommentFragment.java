/*
 * Base for comment-entry screens. It binds the shared input widgets, sets up the send and cancel
 * title buttons, and switches between the system keyboard and an emoji keyboard. It also starts
 * AMap location to build the nickname used for anonymous posts. Subclasses supply the layout and
 * submit(). widgetClick sends the title's send button to submit(). addAnonymousParams reads the
 * anonymous button's tag that CommonAnimator toggles. Locating starts in initWidget and stops in
 * onDestroy.
 */
package cn.dordator.news.feature.common;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.datamanage.LocaionManager;
import cn.dordator.news.emoji.EmojiKeyboardFragment;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.utils.Utils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.util.Map;

public abstract class CommonCommentFragment extends LsBaseFragment implements AMapLocationListener {

    protected final EmojiKeyboardFragment emojiKeyboardFragment = new EmojiKeyboardFragment();
    protected RelativeLayout inputManagerLayout;
    protected LinearLayout contentLayout;
    protected ImageButton micButton;
    protected EditText contentInput;
    protected ImageButton emojiButton;
    protected LocaionManager locationManager;
    protected ViewGroup emojiContainer;
    protected TextView anonymousLabel;
    protected Button anonymousButton;

    /**
     * The default nickname stays in use until a successful location fix replaces it. A failed fix
     * leaves it as it is.
     */
    protected String nickname = "火星网友";

    @Override
    protected int getLayoutId() {
        // Returns 0, so a concrete subclass must return a real layout.
        return 0;
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        int id = v.getId();
        // The right title text is the send button and the left title text is cancel.
        if (id == getTitleBuilder().getRightTextId()) {
            submit();
        } else if (id == anonymousButton.getId()) {
            CommonAnimator.toggleAnonymous(anonymousLabel, anonymousButton);
        } else if (id == getTitleBuilder().getLeftTextId()) {
            goBack();
        } else if (id == emojiButton.getId()) {
            // If the emoji keyboard is hidden, the soft keyboard is hidden first and then the
            // emoji keyboard is shown. Otherwise the emoji keyboard is hidden and the soft
            // keyboard is shown on contentInput, so the two never stay open together.
            if (!emojiKeyboardFragment.isEmojiKeyboardVisible()) {
                emojiKeyboardFragment.hideSoftKeyboard();
                emojiKeyboardFragment.showEmojiKeyboard();
            } else {
                emojiKeyboardFragment.hideEmojiKeyboard();
                emojiKeyboardFragment.showSoftKeyboard(contentInput);
            }
            // The container may start GONE, so the first emoji tap makes it visible. Later taps
            // only switch what it shows.
            if (emojiContainer.getVisibility() == View.GONE) {
                emojiContainer.setVisibility(View.VISIBLE);
            }
        } else if (id == anonymousButton.getId()) {
            CommonAnimator.toggleAnonymous(anonymousLabel, anonymousButton);
        } else if (id == micButton.getId()) {
        }

    }

    @Override
    protected void initWidget(View parentView) {
        inputManagerLayout = (RelativeLayout) bindView(R.id.rl_input_manager, true);
        contentLayout = (LinearLayout) bindView(R.id.ll_content);
        micButton = (ImageButton) bindView(R.id.ib_mic, true);
        contentInput = (EditText) bindView(R.id.et_content);
        // Tapping the text field closes the emoji keyboard so the system keyboard can take its
        // place.
        contentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiKeyboardFragment.hideEmojiKeyboard();
            }
        });
        emojiButton = (ImageButton) bindView(R.id.ib_emoji_keyboard, true);
        emojiContainer = (ViewGroup) bindView(R.id.emoji_keyboard_fragment, true);
        anonymousButton = (Button) bindView(R.id.btn_anonymous, true);
        anonymousLabel = (TextView) bindView(R.id.tv_anonymous);

        // ADJUST_RESIZE shrinks the window above the keyboard, which keeps the input bar on
        // screen. STATE_VISIBLE asks for the keyboard when the screen opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        getTitleBuilder().setRightText("发送").getRightTextView().setBackgroundResource(R.drawable.title_right_back);
        getTitleBuilder().setRightClickListener(this);
        Utils.applyViewFilter(getTitleBuilder().setRightText("发送").getRightTextView());
        getTitleBuilder().getRightTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
        getTitleBuilder().getRightTextView().setTextSize(12);
        getTitleBuilder().setRightVisibility(0);
        getTitleBuilder().setLeftText("   取消").setLeftClickListener(this);

        locationManager = new LocaionManager(this, activity);
        locationManager.startLocating();
        super.initWidget(parentView);
    }


    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //解析定位结果,
                if (amapLocation.getCity().contains("合肥")) {
                    nickname = amapLocation.getCity().replace("市", "") + amapLocation.getDistrict() + "网友";
                } else {
                    nickname = amapLocation.getCity().replace("市", "") + "网友";
                }
            } else {
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    abstract void submit();

    /**
     * Adds is_anonym and the nickname only while the anonymous tag is set. Otherwise params is
     * left unchanged.
     */
    protected void addAnonymousParams(Map<String, Object> params) {
        if (anonymousButton.getTag() != null) {
            params.put("is_anonym", "1");
            params.put("anonym", nickname);
        }
    }

    @Override
    public void onDestroy() {

        if (locationManager != null) {
            locationManager.stopLocating();
        }
        super.onDestroy();
    }
}
