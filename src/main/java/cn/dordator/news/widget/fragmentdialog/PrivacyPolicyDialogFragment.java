/*
 * Shows a privacy-consent dialog whose body text contains two tappable document titles and two
 * bold buttons. onCreateView inflates the layout, wires the buttons, builds the linked text and
 * bolds the button labels. Both buttons report to the listener given through setListener and then
 * dismiss, but only confirming also stores false via Utils.setShowPrivacyPolicy.
 */
package cn.dordator.news.widget.fragmentdialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;

import mehdi.sakout.fancybuttons.FancyButton;

public class PrivacyPolicyDialogFragment extends BaseDialogFragment {

    private FancyButton cancelButton;
    private FancyButton confirmButton;
    private TextView contentView;

    private OnPrivacyPolicyDialogFragmentListener listener;

    public static PrivacyPolicyDialogFragment newInstance() {
        // The arguments Bundle stays empty; the fragment reads no arguments.
        Bundle args = new Bundle();
        PrivacyPolicyDialogFragment fragment = new PrivacyPolicyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getDialogTheme() {
        return R.style.CustomDialog2;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRoot = inflater.inflate(R.layout.fragment_dialog_privacy_policy, container);
        cancelButton = (FancyButton) mRoot.findViewById(R.id.btn_cancel);
        confirmButton = (FancyButton) mRoot.findViewById(R.id.btn_confirm);
        contentView = (TextView) mRoot.findViewById(R.id.tv_content);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        // buildContent() needs contentView and boldButtonText() needs both buttons, so both calls
        // must stay after the findViewById lookups.
        buildContent();
        boldButtonText();
        return mRoot;
    }

    private void buildContent() {
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("感谢您信任并使用晨光新闻！").append("\n");
        contentBuilder.append("晨光新闻非常重视您的隐私保护和个人信息保护。在您使用晨光新闻提供的服务前，请务必认真阅读《蓝海科技网站注册用户服务条款》及《蓝海科技个人信息保护政策（隐私协议）》全部条款，您同意并接受全部协议条款后方可使用晨光新闻提供的服务。").append("\n");
        contentBuilder.append("晨光新闻会根据您使用服务的具体功能收集使用信息（可能涉及地理位置、设备、相册等相关信息）。未经您授权，晨光新闻不会向任何第三方提供您的信息。").append("\n");
        contentBuilder.append("您可以阅读完整版的《蓝海科技网站注册用户服务条款》及《蓝海科技个人信息保护政策（隐私协议）》了解。").append("\n");
        String content = contentBuilder.toString();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
        // 第一个《》为服务条款，长度16
        int startIndex = content.indexOf("《");
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LinkUtils.openLink(getActivity(), AppContext.getInstance().getResources().getString(R.string.service_protocol));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Links are drawn in a fixed blue with no underline, after super applies the
                // default link styling.
                ds.setColor(Color.parseColor("#3485ED"));
                ds.setUnderlineText(false);
            }
        }, startIndex, startIndex + 16, 0);

        // 第二个《》为隐私协议，长度20
        startIndex = content.indexOf("《", startIndex + 16);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LinkUtils.openLink(getActivity(), AppContext.getInstance().getResources().getString(R.string.service_terms));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#3485ED"));
                ds.setUnderlineText(false);
            }
        }, startIndex, startIndex + 20, 0);

        // LinkMovementMethod routes taps on the text to the ClickableSpan onClick handlers;
        // without it the spans render but do not respond.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    private void boldButtonText() {
        // FancyButton exposes its inner TextView, and fake bold makes its paint draw simulated
        // bold strokes on the existing typeface.
        TextPaint paint = cancelButton.getTextViewObject().getPaint();
        paint.setFakeBoldText(true);

        paint = confirmButton.getTextViewObject().getPaint();
        paint.setFakeBoldText(true);
    }

    private void onConfirmClicked() {
        // Only the confirm path persists this flag; cancelling leaves the stored value as it was.
        Utils.setShowPrivacyPolicy(getActivity(), false);

        if (null != listener) {
            listener.onAgree();
        }
        dismiss();
    }

    private void onCancelClicked() {
        // A listener is optional; without one the dialog just closes.
        if (null != listener) {
            listener.onDisagree();
        }
        dismiss();
    }

    /**
     * Must be set before either button is tapped to receive the result. The listener is held in a
     * plain field and is not put in the arguments.
     */
    public void setListener(OnPrivacyPolicyDialogFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the user's choice. onAgree fires after the flag is stored, and each method runs
     * just before dismiss().
     */
    public interface OnPrivacyPolicyDialogFragmentListener {
        void onAgree();
        void onDisagree();
    }
}
