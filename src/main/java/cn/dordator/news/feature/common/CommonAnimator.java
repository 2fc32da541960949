/*
 * Switches the anonymous-post button between on and off, and the first time ever also plays a
 * fade-out tip on a label. The button's tag is the on/off flag: non-null means anonymous.
 * CommonCommentFragment.addAnonymousParams and the JSON submit path read this tag.
 */
package cn.dordator.news.feature.common;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import org.kymjs.kjframe.utils.PreferenceHelper;

public class CommonAnimator {

    public static void toggleAnonymous(TextView label, Button anonymousButton) {
        // An empty string is used only as a non-null marker. Only null versus non-null matters.
        if (anonymousButton.getTag() != null) {
            anonymousButton.setBackgroundDrawable(AppContext.getInstance().getResources().getDrawable(R.mipmap.anonymous_off));
            anonymousButton.setTag(null);
        } else {
            anonymousButton.setTag("");
            anonymousButton.setBackgroundDrawable(AppContext.getInstance().getResources().getDrawable(R.mipmap.anonymous_on));
        }

        // An empty stored value means the tip has never been shown. The value is written before
        // the animation starts, so the tip plays only once for this preference store.
        String hasShowTip = PreferenceHelper.readString(AppContext.getInstance(), "anonymous_tip", "anonymous_tip", "");

        if ("".equals(hasShowTip)) {
            PreferenceHelper.write(AppContext.getInstance(), "anonymous_tip", "anonymous_tip", "show");
            label.setVisibility(View.VISIBLE);
            AnimatorSet set = new AnimatorSet();

            // The label rises 50 px while its alpha goes from 1 to 0 over 800 ms. It ends
            // transparent, but its visibility stays VISIBLE.
            set.playTogether(ObjectAnimator.ofFloat(label, "translationY", label.getTranslationY(), label.getTranslationY() - 50.0F),
                    ObjectAnimator.ofFloat(label, "alpha", 1.0F, 0.0F)
            );

            set.setDuration(800L);

            set.start();
        }
    }

}
